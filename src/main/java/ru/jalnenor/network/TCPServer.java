package ru.jalnenor.network;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Set;

/**
 * Класс, реализующий простой TCP сервер
 */
public class TCPServer extends Thread {

	/**
	 * Интерфейс фабрики клиентов
	 */
	public interface ClientFactory {
		
		/**
		 * Создание клиента по каналу и ключу
		 * @param channel канал
		 * @param key ключ
		 * @return созданный экземпляр клиента
		 */
		TCPServerClient createClient(SocketChannel channel, SelectionKey key);
		
	}
	
	/**
	 * Базовый класс для работы с клиентами TCPServer
	 */
	public static abstract class TCPServerClient {
		
		private SocketChannel _channel;
		private SelectionKey _key;
		/**
		 * Set from any thread by close(). The server thread closes the channel on its next pass.
		 */
		private volatile boolean _closePending = false;
		
		/**
		 * Конструктор по каналу и ключу
		 * @param channel канал
		 * @param key ключ
		 */
		public TCPServerClient(SocketChannel channel, SelectionKey key) {
			_channel = channel;
			_key = key;
			// The server loop finds the client again through this attachment, so it must be set
			// before the first select.
			_key.attach(this);
		}
		
		/**
		 * Метод вызывается когда необходимо закрыть данный канал
		 */
		protected void close() {
			// Closing is deferred to the server thread to avoid closing the channel while it is in
			// use in the selector loop.
			_closePending = true;
		}
		
		private void internalClose() {
			try {
				_channel.close();
			} catch (Exception e) {
			}
			onClose();
		}
		
		/**
		 * Обработчик закрытия
		 */
		public abstract void onClose();
		
		protected SocketChannel getChannel() {
			return _channel;
		}
		
		/**
		 * Метод чтения данных из канала
		 * @throws IOException вызывается как при сбое ввода/вывода
		 */
		public abstract void read() throws IOException;
		
		/**
		 * Метод, вызывающийся когда можно осуществлять запись
		 * @throws IOException вызывается как при сбое ввода/вывода
		 */
		public abstract void send() throws IOException;
		
		/**
		 * Метод, вызываемый когда необходимо сообщить серверу о том,
		 * что необходимо выполить метод send() объекта, как можно скорее
		 */
		protected synchronized void notifyWrite() {
			// Adds write interest so send() is called on the next select.
			_key.interestOps(_key.interestOps() | SelectionKey.OP_WRITE);
		}
		
	}
	
	/**
	 * Интерфейс процедуры с экземпляром клиента
	 */
	public interface TClientProc {
		
		void execute(TCPServerClient client);
		
	}
	
	private ClientFactory _factory;
	private ServerSocketChannel _server;
	private Selector _selector;
	private LinkedList<TCPServerClient> _clients = new LinkedList<TCPServerClient>(); 
	/**
	 * Milliseconds for the select wait and for the length of one loop pass.
	 */
	private static final int IO_TIMEOUT = 10;
	
	/**
	 * Конструктор TCPServer
	 * @param factory объект фабрики клиентов
	 * @param serverAddress IP адрес на котором должен быть выполнен bind
	 * @param port TCP порт на котором должен слушать сервер 
	 * @throws IOException исключение ввода/вывода
	 */
	public TCPServer(ClientFactory factory, InetAddress serverAddress, int port) throws IOException {
		_factory = factory;
		_selector = Selector.open();
		_server = _selector.provider().openServerSocketChannel();
		try {
			if (serverAddress != null) _server.socket().bind(new InetSocketAddress(serverAddress, port));
				else _server.socket().bind(new InetSocketAddress(port));
		} catch (IOException e) {
			_server.close();
			_selector.close();
			throw e;
		}
		_server.configureBlocking(false);
		_server.register(_selector, SelectionKey.OP_ACCEPT);
	}
	
	@Override
	public void run() {
		
		while (!isInterrupted()) try {
			
			long start = System.currentTimeMillis();
						
			// Обработка клиентов
			if (_selector.select(IO_TIMEOUT) > 0) {
				Set<SelectionKey> keys = _selector.selectedKeys();
				for (SelectionKey key: keys) {
					// Dispatch is chosen by the interest set, not by readyOps. A client registered
					// for read and write therefore has read() and send() called whenever its key
					// is selected.
					switch (key.interestOps()) {
					case SelectionKey.OP_READ:
						TCPServerClient client = (TCPServerClient) key.attachment();
						try {
							client.read();
						} catch (IOException e) {
							client._closePending = true;
						}
						break;
					case SelectionKey.OP_WRITE:
						client = (TCPServerClient) key.attachment();
						try {
							client.send();
						} catch (IOException e) {
							client._closePending = true;
						}
						break;
					case SelectionKey.OP_READ|SelectionKey.OP_WRITE:
						client = (TCPServerClient) key.attachment();
						try {
							client.read();
							client.send();
						} catch (IOException e) {
							client._closePending = true;
						}
						break;
					case SelectionKey.OP_ACCEPT:
						SocketChannel sc = null;
						// A connection lost before its setup ends is dropped; the server goes on.
						try {
							sc = ((ServerSocketChannel)key.channel()).accept();
							// Has no effect on reads through the non-blocking channel.
							sc.socket().setSoTimeout(500);
							sc.configureBlocking(false);
							// Registered for both read and write, so every new client starts in the
							// read-and-write dispatch branch.
							SelectionKey skey = sc.register(_selector, SelectionKey.OP_READ|SelectionKey.OP_WRITE);
							client = _factory.createClient(sc, skey);
							synchronized (_clients) {
								_clients.add(client);
							}
						} catch (IOException e) {
							if (sc != null) try {
								sc.close();
							} catch (IOException e2) {
							}
						}
					}
				}
				// Selected keys must be removed by hand, or they would be processed again on the
				// next select.
				keys.clear();
			}
			
			// Проверка на закрытие клиентов
			synchronized (_clients) {
				Iterator<TCPServerClient> i = _clients.iterator();
				while (i.hasNext()) {
					TCPServerClient client = i.next();
					if (client._closePending) {
						client.internalClose();
						i.remove();
					}
				}
			}
			
			// Sleeps for whatever remains of the 10 ms pass, at least 1 ms. For example, a 4 ms
			// pass sleeps 6 ms.
			start = IO_TIMEOUT - (System.currentTimeMillis() - start);
			if (start < 1) start = 1;
			try {
				Thread.sleep(start);
			} catch (InterruptedException e) {
				break;
			}
			
		} catch (IOException e) {
			break;
		}

		// Clients still in the list are closed, and their onClose is called.
		synchronized (_clients) {
			for (TCPServerClient client : _clients)
				client.internalClose();
			_clients.clear();
		}
		
		try {
			_server.close();
			_selector.close();
		} catch (IOException e) {
		}
		
	}
	
	/**
	 * Выполнение процедуры для каждого подключенного клиента
	 * @param proc экземпляр процедуры с клиентом
	 */
	public void forEachClient(TClientProc proc) {
		synchronized (_clients) {
			Iterator<TCPServerClient> i = _clients.iterator();
			while (i.hasNext()) {
				TCPServerClient client = i.next();
				proc.execute(client);
			}
		}
	}
	
}

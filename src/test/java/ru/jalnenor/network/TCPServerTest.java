package ru.jalnenor.network;

import static org.junit.Assert.assertEquals;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.channels.SelectionKey;
import java.nio.channels.SocketChannel;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

public class TCPServerTest {
    /** Sends back each byte it reads, plus one, then closes on a zero byte. */
    static class Echo extends TCPServer.TCPServerClient {
        final ByteBuffer pending = ByteBuffer.allocate(64);
        final CountDownLatch closed;

        Echo(SocketChannel channel, SelectionKey key, CountDownLatch closed) {
            super(channel, key);
            this.closed = closed;
        }

        @Override
        public void read() throws IOException {
            ByteBuffer in = ByteBuffer.allocate(64);
            if (getChannel().read(in) < 0) {
                close();
                return;
            }
            in.flip();
            while (in.hasRemaining()) {
                byte b = in.get();
                if (b == 0) {
                    close();
                } else {
                    pending.put((byte) (b + 1));
                }
            }
        }

        @Override
        public void send() throws IOException {
            pending.flip();
            getChannel().write(pending);
            pending.compact();
        }

        @Override
        public void onClose() {
            closed.countDown();
        }
    }

    @Test
    public void servesClientsOnAFreeLocalPort() throws Exception {
        int port;
        try (ServerSocket probe = new ServerSocket(0)) {
            port = probe.getLocalPort();
        }
        final CountDownLatch closed = new CountDownLatch(1);
        TCPServer server = new TCPServer(new TCPServer.ClientFactory() {
            @Override
            public TCPServer.TCPServerClient createClient(SocketChannel channel, SelectionKey key) {
                return new Echo(channel, key, closed);
            }
        }, InetAddress.getLoopbackAddress(), port);
        server.start();
        try (Socket s = new Socket(InetAddress.getLoopbackAddress(), port)) {
            s.setSoTimeout(5000);
            OutputStream out = s.getOutputStream();
            InputStream in = s.getInputStream();
            out.write(new byte[] {1, 41});
            assertEquals(2, in.read());
            assertEquals(42, in.read());
            final int[] count = {0};
            server.forEachClient(new TCPServer.TClientProc() {
                @Override
                public void execute(TCPServer.TCPServerClient client) {
                    count[0]++;
                }
            });
            assertEquals(1, count[0]);
            out.write(0);
            assertEquals(true, closed.await(5, TimeUnit.SECONDS));
            assertEquals(-1, in.read());
        } finally {
            server.interrupt();
            server.join(5000);
        }
    }
}

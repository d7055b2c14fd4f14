package ru.jalnenor;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.nio.charset.Charset;

/**
 * HTTP-сервер приложения поверх fi.iki.elonen.NanoHTTPD: наследник отвечает на каждый запрос
 * в {@link #serve(IHTTPSession)}, получая тело запроса и признак вызова с этого же устройства.
 */
public abstract class NanoHTTPD extends fi.iki.elonen.NanoHTTPD
{
	/**
	 * Запрос к серверу.
	 */
	public interface IHTTPSession
	{
		/** Поток тела запроса, уже полностью полученного */
		InputStream getInputStream();

		/** true, если запрос пришел с адреса loopback (этого устройства) */
		boolean isLocalCall();
	}

	/**
	 * Ответ сервера: текст в UTF-8.
	 */
	public static class Response extends fi.iki.elonen.NanoHTTPD.Response
	{
		public Response(Status status, String mimeType, String text)
		{
			// The length comes from the bytes, not the characters, so non-ASCII text gets its full
			// Content-Length.
			this(status, mimeType, text.getBytes(Charset.forName("UTF-8")));
		}

		private Response(Status status, String mimeType, byte[] data)
		{
			super(status, mimeType, new ByteArrayInputStream(data), data.length);
		}
	}

	/**
	 * @param hostname адрес для прослушивания, null - все интерфейсы
	 * @param port порт
	 */
	public NanoHTTPD(String hostname, int port)
	{
		super(hostname, port);
	}

	public abstract Response serve(IHTTPSession session);

	/**
	 * final, so every request's body is read here before the subclass's serve sees it.
	 */
	@Override
	public final fi.iki.elonen.NanoHTTPD.Response serve(final fi.iki.elonen.NanoHTTPD.IHTTPSession session)
	{
		// Тело читается целиком по Content-Length: оно может прийти позже заголовков
		String length = session.getHeaders().get("content-length");
		// No header means an empty body; a non-numeric or negative length throws out of serve.
		final byte[] body = new byte[length == null ? 0 : Integer.parseInt(length.trim())];
		try
		{
			// readFully blocks until the whole body is in; a stream that ends early gives
			// BAD_REQUEST.
			new DataInputStream(session.getInputStream()).readFully(body);
		}
		catch (IOException e)
		{
			// valueOf turns a null message into "null" instead of failing.
			return new Response(Response.Status.BAD_REQUEST, MIME_PLAINTEXT, String.valueOf(e.getMessage()));
		}
		// The body stays in memory, so each getInputStream call starts again at its first byte.
		return serve(new IHTTPSession()
		{
			@Override
			public InputStream getInputStream()
			{
				return new ByteArrayInputStream(body);
			}

			@Override
			public boolean isLocalCall()
			{
				try
				{
					// The address is text, so getByName only parses it; loopback covers 127.x.x.x
					// and ::1.
					return InetAddress.getByName(session.getRemoteIpAddress()).isLoopbackAddress();
				}
				catch (UnknownHostException e)
				{
					return false;
				}
			}
		});
	}
}

package kpn.soft.dev.kpntunnel.cores;

import android.content.Intent;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import kpn.soft.dev.kpntunnel.App;
import kpn.soft.dev.kpntunnel.util.Logger;

// The local HTTP proxy that the SSH session connects through: CONNECT host:port, then a relay both ways
class TunnelThread extends Thread
{
	private final String tag = "HTTP Proxy";
	private final SocketService service;
	private final List<Closeable> openSockets = Collections.synchronizedList(new ArrayList<Closeable>());
	private ServerSocket listener = null;

	TunnelThread(SocketService socketService)
	{
		service = socketService;
	}

	@Override
	public void run()
	{
		try
		{
			listener = new ServerSocket(App.getProxyPort(), 50, InetAddress.getByName("127.0.0.1"));
			openSockets.add(listener);
			Logger.log(tag, "Listening to 127.0.0.1:" + App.getProxyPort());
			service.startService(new Intent(service, SSHTunnelService.class));
			while (true)
			{
				final Socket client = listener.accept();
				new Thread(() -> serve(client)).start();
			}
		}
		catch (IOException e)
		{
			if (listener == null || !listener.isClosed())
				Logger.log(tag, e.getMessage());
		}
	}

	private void serve(Socket client)
	{
		openSockets.add(client);
		try
		{
			InputStream in = client.getInputStream();
			OutputStream out = client.getOutputStream();
			StringBuilder head = new StringBuilder();
			int b;
			while (!head.toString().endsWith("\r\n\r\n") && (b = in.read()) != -1)
				head.append((char) b);

			String[] request = head.toString().split("\\s+");
			int colon = request.length > 1 ? request[1].lastIndexOf(':') : -1;
			if (!request[0].equals("CONNECT") || colon < 1)
			{
				Logger.log(tag, "Bad request: " + head.toString().trim());
				out.write("HTTP/1.0 400 Bad Request\r\n\r\n".getBytes());
				return;
			}

			Socket server = new Socket();
			openSockets.add(server);
			try
			{
				server.connect(new InetSocketAddress(request[1].substring(0, colon), Integer.parseInt(request[1].substring(colon + 1))),
						App.getConnectionTimeout() * 1000);
			}
			catch (Exception e)
			{
				close(server);
				Logger.log(tag, "Cannot reach " + request[1] + ": " + e.getMessage());
				out.write("HTTP/1.0 502 Bad Gateway\r\n\r\n".getBytes());
				return;
			}
			out.write("HTTP/1.0 200 Connection established\r\n\r\n".getBytes());
			new Thread(() -> relay(server, client)).start();
			relay(client, server);
		}
		catch (IOException e)
		{
		}
		finally
		{
			close(client);
		}
	}

	private void relay(Socket from, Socket to)
	{
		try
		{
			byte[] buffer = new byte[8192];
			int count;
			while ((count = from.getInputStream().read(buffer)) != -1)
				to.getOutputStream().write(buffer, 0, count);
		}
		catch (IOException e)
		{
		}
		close(from);
		close(to);
	}

	private void close(Closeable socket)
	{
		openSockets.remove(socket);
		try
		{
			socket.close();
		}
		catch (IOException e)
		{
		}
	}

	void terminate()
	{
		for (Closeable socket : openSockets.toArray(new Closeable[0]))
			close(socket);
	}
}

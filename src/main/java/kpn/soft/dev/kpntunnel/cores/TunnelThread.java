/*
 * Accepts only CONNECT requests on a loopback port, opens the requested TCP connection and relays
 * bytes both ways. After the bind it starts the SSH tunnel service, and each client is served on
 * its own thread. Every listener and socket goes into a shared list, so terminate can close them
 * all. This ends the accept loop and every relay.
 */
package kpn.soft.dev.kpntunnel.cores;

import android.content.Intent;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import kpn.soft.dev.kpntunnel.App;
import kpn.soft.dev.kpntunnel.util.Logger;

// The local HTTP proxy that the SSH session connects through
class TunnelThread extends Thread
{
	private final String tag = "HTTP Proxy";
	private final SocketService service;
	/**
	 * Synchronized because serving and relay threads add and remove entries at the same time.
	 */
	private final List<Closeable> openSockets = Collections.synchronizedList(new ArrayList<Closeable>());

	TunnelThread(SocketService socketService)
	{
		service = socketService;
	}

	@Override
	public void run()
	{
		try
		{
			ServerSocket listener = new ServerSocket(App.getProxyPort(), 50, InetAddress.getByName("127.0.0.1"));
			openSockets.add(listener);
			Logger.log(tag, "Listening to 127.0.0.1:" + App.getProxyPort());
			// Started only after the bind succeeds, so the proxy is already listening when the
			// tunnel connects.
			service.startService(new Intent(service, SSHTunnelService.class));
			while (true)
			{
				Socket client = listener.accept();
				openSockets.add(client);
				new Thread(() -> serve(client)).start();
			}
		}
		catch (IOException e)
		{
			Logger.log(tag, e.getMessage());
		}
	}

	private void serve(Socket client)
	{
		Socket server = new Socket();
		openSockets.add(server);
		// The reply moves forward as each stage passes, so a failure reports the stage reached:
		// 400 for a malformed request, 502 when the target is unreachable.
		String reply = "400 Bad Request";
		try
		{
			InputStream in = client.getInputStream();
			String head = "";
			int b;
			// Reads one byte at a time so nothing past the blank line is consumed. Each byte
			// becomes one char.
			while (!head.endsWith("\r\n\r\n") && (b = in.read()) != -1)
				head += (char) b;
			String[] request = head.split("\\s+");
			// "CONNECT example.org:443 HTTP/1.1" gives colon 11, host example.org and port 443. A
			// missing host, as in "CONNECT :22", gives colon 0 and a 400.
			int colon = request.length > 1 ? request[1].lastIndexOf(':') : -1;
			if (!request[0].equals("CONNECT") || colon < 1)
				throw new IllegalArgumentException(head.trim());
			reply = "502 Bad Gateway";
			server.connect(new InetSocketAddress(request[1].substring(0, colon), Integer.parseInt(request[1].substring(colon + 1))),
					App.getConnectionTimeout() * 1000);
			reply = "200 Connection established";
		}
		catch (Exception e)
		{
			Logger.log(tag, reply + ": " + e.getMessage());
		}
		try
		{
			// Sent whether or not the connect succeeded. Write errors are ignored.
			client.getOutputStream().write(("HTTP/1.0 " + reply + "\r\n\r\n").getBytes());
		}
		catch (IOException e)
		{
		}
		if (server.isConnected())
			new Thread(() -> relay(server, client)).start();
		// Each relay closes both sockets when its copy ends, which also stops the relay running
		// the other way.
		relay(client, server);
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
		// Walks a copy of the list, because close removes entries from it.
		for (Closeable socket : openSockets.toArray(new Closeable[0]))
			close(socket);
	}
}

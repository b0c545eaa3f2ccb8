/*
 * Serves udpgw clients on a loopback TCP port. Framed packets from each client are sent out as UDP
 * datagrams, and replies come back framed the same way. A client gets one UDP socket per
 * connection id, each with its own receive thread writing to the client's shared output stream.
 * terminate closes the listener, which ends the accept loop without logging.
 */
package kpn.soft.dev.kpntunnel.cores;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import kpn.soft.dev.kpntunnel.App;
import kpn.soft.dev.kpntunnel.util.Logger;

// udpgw packets: length and connection id little-endian, flags, IPv4 address, port, datagram
class UdpGatewayThread extends Thread
{
	private final String tag = "UDPGW";
	private ServerSocket listener = null;

	@Override
	public void run()
	{
		String port = App.getUdpgwPort();
		// With no udpgw port set, no gateway runs.
		if (port.equals(""))
		{
			Logger.log(tag, "No udpgw port set");
			return;
		}
		try
		{
			listener = new ServerSocket(Integer.parseInt(port), 50, InetAddress.getByName("127.0.0.1"));
			Logger.log(tag, "UDP gateway listening to 127.0.0.1:" + port);
			while (true)
			{
				final Socket client = listener.accept();
				new Thread(() -> serve(client)).start();
			}
		}
		catch (IOException e)
		{
			// A listener closed by terminate is the normal way out, so it is not logged.
			if (listener == null || !listener.isClosed())
				Logger.log(tag, e.getMessage());
		}
	}

	private void serve(Socket client)
	{
		Map<Integer, DatagramSocket> connections = new HashMap<Integer, DatagramSocket>();
		try (Socket tcp = client)
		{
			DataInputStream in = new DataInputStream(tcp.getInputStream());
			OutputStream out = tcp.getOutputStream();
			while (true)
			{
				// For example, length bytes 11, 0 mean an 11-byte packet follows.
				byte[] packet = new byte[in.readUnsignedByte() | in.readUnsignedByte() << 8];
				in.readFully(packet);
				if ((packet[0] & 1) != 0 || packet.length < 9) // keep-alive
					continue;

				// For the frame 11,0, 0, 7,0, 127,0,0,1, port, 'h','i' this gives id 7 to
				// 127.0.0.1. The last two bytes are sent as the datagram.
				int id = (packet[1] & 0xff) | (packet[2] & 0xff) << 8;
				DatagramSocket socket = connections.get(id);
				if (socket == null)
				{
					final DatagramSocket udp = new DatagramSocket();
					connections.put(id, udp);
					new Thread(() -> receive(udp, id, out)).start();
					socket = udp;
				}
				InetAddress address = InetAddress.getByAddress(Arrays.copyOfRange(packet, 3, 7));
				// The port is big-endian, unlike the length and the id.
				int port = (packet[7] & 0xff) << 8 | (packet[8] & 0xff);
				socket.send(new DatagramPacket(packet, 9, packet.length - 9, address, port));
			}
		}
		catch (IOException e)
		{
		}
		// Reached when the client ends or fails. Closing the UDP sockets makes their receive
		// threads stop.
		for (DatagramSocket socket : connections.values())
			socket.close();
	}

	private void receive(DatagramSocket socket, int id, OutputStream out)
	{
		byte[] buffer = new byte[65535];
		try
		{
			while (true)
			{
				// The datagram lands at offset 11, which leaves room in front for the 2-byte
				// length and the 9-byte header.
				DatagramPacket reply = new DatagramPacket(buffer, 11, buffer.length - 11);
				socket.receive(reply);
				// A 2-byte reply gives length 11 and 13 bytes written, the same layout as an
				// incoming frame.
				int length = 9 + reply.getLength();
				byte[] header = { (byte) length, (byte) (length >> 8), 0, (byte) id, (byte) (id >> 8) };
				System.arraycopy(header, 0, buffer, 0, 5);
				System.arraycopy(reply.getAddress().getAddress(), 0, buffer, 5, 4);
				buffer[9] = (byte) (reply.getPort() >> 8);
				buffer[10] = (byte) reply.getPort();
				// Receive threads for different ids share this stream, so whole frames are written
				// under its lock.
				synchronized (out)
				{
					out.write(buffer, 0, 2 + length);
				}
			}
		}
		catch (IOException e)
		{
		}
	}

	void terminate()
	{
		try
		{
			if (listener != null)
				listener.close();
		}
		catch (IOException e)
		{
		}
	}
}

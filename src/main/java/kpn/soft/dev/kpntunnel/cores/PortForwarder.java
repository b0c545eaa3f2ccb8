/*
 * Opens local port forwards over an existing SSH connection, taken from a text list of
 * local-port:host:remote-port entries, and later closes them all.
 */
package kpn.soft.dev.kpntunnel.cores;

import com.trilead.ssh2.Connection;
import com.trilead.ssh2.LocalPortForwarder;

import java.util.ArrayList;
import java.util.List;

import kpn.soft.dev.kpntunnel.util.Logger;

class PortForwarder extends Thread
{
	private final Connection connection;
	private final String forwards;
	private final List<LocalPortForwarder> forwarders = new ArrayList<LocalPortForwarder>();

	PortForwarder(Connection sshConnection, String portForwarding)
	{
		connection = sshConnection;
		forwards = portForwarding;
	}

	@Override
	public synchronized void run()
	{
		for (String entry : forwards.trim().split("[,\\s]+"))
		{
			String[] parts = entry.split(":");
			try
			{
				forwarders.add(connection.createLocalPortForwarder(Integer.parseInt(parts[0]), parts[1], Integer.parseInt(parts[2])));
				Logger.log("Port Forward", "127.0.0.1:" + entry);
			}
			catch (Exception e)
			{
				Logger.log("Port Forward", "Skipped " + entry + ": " + e.getMessage());
			}
		}
	}

	/**
	 * Synchronized with run, so close waits until every forwarder has been added.
	 */
	synchronized void close()
	{
		for (LocalPortForwarder forwarder : forwarders)
			forwarder.close();
	}
}

/*
 * Resolves the SSH host setting and keeps only the first IPv4 result, in lookup order. IPv6-only
 * answers count as failures.
 */
package kpn.soft.dev.kpntunnel.cores;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.UnknownHostException;

import kpn.soft.dev.kpntunnel.App;
import kpn.soft.dev.kpntunnel.util.Logger;

class ServerIpResolver
{
	// the SSH host's IPv4 address as text, or null after logging why
	static String resolve()
	{
		try
		{
			for (InetAddress address : InetAddress.getAllByName(App.getSshHost()))
			{
				if (address instanceof Inet4Address)
					return address.getHostAddress();
			}
			throw new UnknownHostException("no IPv4 address");
		}
		catch (Exception e)
		{
			Logger.log("VPN Service", "Cannot resolve the SSH host: " + e.getMessage());
		}
		return null;
	}
}

/*
 * Returns fixed tunnel interface addresses; local IP and gateway share one /24 subnet.
 */
package kpn.soft.dev.kpntunnel.cores;

class TunAddress
{
	String getLocalIp()
	{
		return "198.18.0.1";
	}

	String getGateway()
	{
		return "198.18.0.2";
	}

	int getPrefixLength()
	{
		return 24;
	}
}

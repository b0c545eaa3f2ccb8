package kpn.soft.dev.kpntunnel.cores;

// The tun's own /24, in the benchmarking range (198.18.0.0/15) that no LAN uses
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

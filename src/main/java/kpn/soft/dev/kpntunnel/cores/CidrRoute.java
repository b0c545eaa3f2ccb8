/*
 * Holds an IPv4 network as a 32-bit value in a long, together with its prefix length.
 */
package kpn.soft.dev.kpntunnel.cores;

class CidrRoute
{
	final long network;
	final int prefixLength;

	CidrRoute(String address, int prefix)
	{
		long value = 0;
		for (String part : address.split("\\."))
			value = value << 8 | Integer.parseInt(part);
		prefixLength = prefix;
		network = value & mask(prefix);
	}

	CidrRoute(long networkAddress, int prefix)
	{
		network = networkAddress;
		prefixLength = prefix;
	}

	static long mask(int prefix)
	{
		// Prefix 0 shifts every bit out and gives 0. Prefix 32 keeps 0xffffffff.
		return (0xffffffffL << (32 - prefix)) & 0xffffffffL;
	}
}

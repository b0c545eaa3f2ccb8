/*
 * Pairs a network with whether it is routed, and tests whether one block holds another.
 */
package kpn.soft.dev.kpntunnel.cores;

class RouteEntry
{
	final CidrRoute route;
	final boolean included;
	public int prefixLength;

	RouteEntry(CidrRoute cidrRoute, boolean include)
	{
		route = cidrRoute;
		included = include;
		prefixLength = cidrRoute.prefixLength;
	}

	boolean contains(RouteEntry other)
	{
		return prefixLength <= other.prefixLength && (other.route.network & CidrRoute.mask(prefixLength)) == route.network;
	}

	String getAddress()
	{
		long address = route.network;
		// The top octet needs no mask, since the network never goes past 32 bits.
		return (address >> 24) + "." + (address >> 16 & 0xff) + "." + (address >> 8 & 0xff) + "." + (address & 0xff);
	}
}

/*
 * Gathers included and excluded networks and turns them into included blocks that do not overlap.
 * It starts from the whole address space, treated as excluded.
 */
package kpn.soft.dev.kpntunnel.cores;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

// The more specific entry wins where included and excluded networks overlap
class RouteTable
{
	private final List<RouteEntry> entries = new ArrayList<RouteEntry>();

	void add(CidrRoute route, boolean included)
	{
		entries.add(new RouteEntry(route, included));
	}

	Collection<RouteEntry> getRoutes()
	{
		List<RouteEntry> routes = new ArrayList<RouteEntry>();
		collect(new RouteEntry(new CidrRoute(0, 0), false), routes);
		return routes;
	}

	private void collect(RouteEntry block, List<RouteEntry> routes)
	{
		boolean included = block.included;
		for (RouteEntry entry : entries)
		{
			if (entry.prefixLength == block.prefixLength && entry.route.network == block.route.network)
				included = entry.included;
		}
		for (RouteEntry entry : entries)
		{
			if (entry.prefixLength > block.prefixLength && block.contains(entry) && entry.included != included)
			{
				long half = 1L << (31 - block.prefixLength);
				collect(new RouteEntry(new CidrRoute(block.route.network, block.prefixLength + 1), included), routes);
				collect(new RouteEntry(new CidrRoute(block.route.network | half, block.prefixLength + 1), included), routes);
				return;
			}
		}

		if (included)
			routes.add(new RouteEntry(block.route, true));
	}
}

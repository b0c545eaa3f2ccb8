/*
 * Receives the integer status codes sent through StatusNotifier.
 */
package kpn.soft.dev.kpntunnel.cores;

public interface TunnelCallback
{
	void onStatusChanged(int statusCode);
}

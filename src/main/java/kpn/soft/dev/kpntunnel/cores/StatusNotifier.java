/*
 * Forwards status codes to one shared callback. Each new instance replaces that callback, and
 * codes sent before any callback is set are dropped.
 */
package kpn.soft.dev.kpntunnel.cores;

class StatusNotifier
{
	private static TunnelCallback callback = null;

	StatusNotifier(TunnelCallback tunnelCallback)
	{
		callback = tunnelCallback;
	}

	static void notifyStatus(int statusCode)
	{
		if (callback != null)
			callback.onStatusChanged(statusCode);
	}
}

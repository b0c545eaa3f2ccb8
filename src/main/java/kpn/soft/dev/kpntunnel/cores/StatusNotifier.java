package kpn.soft.dev.kpntunnel.cores;

// Hands each status code to the registered TunnelCallback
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

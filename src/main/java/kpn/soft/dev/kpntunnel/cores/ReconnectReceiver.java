/*
 * Turns any broadcast it receives into a reconnect request on the tunnel service.
 */
package kpn.soft.dev.kpntunnel.cores;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

class ReconnectReceiver extends BroadcastReceiver
{
	private final SSHTunnelService service;

	ReconnectReceiver(SSHTunnelService tunnelService)
	{
		service = tunnelService;
	}

	@Override
	public void onReceive(Context context, Intent intent)
	{
		// Set before disconnect is called, so the flag is already visible while the disconnect
		// runs.
		service.reconnectPending = true;
		service.disconnect();
	}
}

/*
 * Makes one connection attempt on its own thread. It connects, authenticates, starts the SOCKS
 * forwarder and the port forwards, then picks global proxy, VPN service or plain SOCKS mode. Any
 * failed step ends in status 2 and a disconnect.
 */
package kpn.soft.dev.kpntunnel.cores;

import android.content.Intent;

import kpn.soft.dev.kpntunnel.App;

class ConnectThread extends Thread
{
	private final SSHTunnelService service;

	ConnectThread(SSHTunnelService tunnelService)
	{
		service = tunnelService;
	}

	@Override
	public void run()
	{
		if (service.connect())
		{
			// Set as soon as the transport is up, so the failure path below runs with it already
			// true.
			service.connected = true;
			if (service.authenticate() && service.startSocksForwarder())
			{
				service.socksForwarderActive = true;
				service.startPortForwarder();
				service.reconnectPending = true;
				if (App.isGlobalProxyEnabled())
				{
					// Status 4 if the root proxy really started, 3 if not.
					service.globalProxyActive = service.startGlobalProxy();
					StatusNotifier.notifyStatus(service.globalProxyActive ? 4 : 3);
				}
				else if (App.isVpnServiceEnabled())
					service.startService(new Intent(service, Tun2SocksService.class));
				else
					StatusNotifier.notifyStatus(3);
				return;
			}
		}
		StatusNotifier.notifyStatus(2);
		service.disconnect();
	}
}

/*
 * Message code 0 stops the VPN service from the SSH tunnel service's context. Other codes are
 * ignored.
 */
package kpn.soft.dev.kpntunnel.cores;

import android.content.Intent;
import android.os.Handler;
import android.os.Message;

class TunnelHandler extends Handler
{
	private final SSHTunnelService service;

	TunnelHandler(SSHTunnelService tunnelService)
	{
		service = tunnelService;
	}

	@Override
	public void handleMessage(Message msg)
	{
		if (msg.what == 0)
			service.stopService(new Intent(service, Tun2SocksService.class));
	}
}

/*
 * Message code 0 stops the SSH tunnel service from the socket service's context. Other codes are
 * ignored.
 */
package kpn.soft.dev.kpntunnel.cores;

import android.content.Intent;
import android.os.Handler;
import android.os.Message;

class ServiceHandler extends Handler
{
	private final SocketService service;

	ServiceHandler(SocketService socketService)
	{
		service = socketService;
	}

	@Override
	public void handleMessage(Message msg)
	{
		if (msg.what == 0)
			service.stopService(new Intent(service, SSHTunnelService.class));
	}
}

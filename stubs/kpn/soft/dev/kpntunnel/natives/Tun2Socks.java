// Stand-in for the tun2socks native library, which can't be had here: Start logs what it is given
// and blocks until Stop(); it forwards nothing.
package kpn.soft.dev.kpntunnel.natives;

import android.os.ParcelFileDescriptor;
import android.util.Log;

import java.util.concurrent.Semaphore;

public class Tun2Socks
{
	private static final Semaphore stop = new Semaphore(0);

	public static void Start(ParcelFileDescriptor vpnInterface, int mtu, String gateway, String netmask, String socksServer,
			String udpgwServer, String transparentDns, boolean transparentDnsEnabled)
	{
		Log.i("Tun2Socks", "socks " + socksServer + ", udpgw " + udpgwServer + ", dns " + transparentDns);
		stop.drainPermits();
		stop.acquireUninterruptibly();
	}

	public static void Stop() { stop.release(); }
}

/*
 * A VPN service that starts a worker thread on each start command. On destroy it stops the native
 * tun2socks and closes the VPN interface. A weak static reference to the live instance answers
 * isRunning without keeping the service alive. Helper methods put this app on the disallowed list
 * and copy the active network's DNS servers into a builder.
 */
package kpn.soft.dev.kpntunnel.cores;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.net.VpnService;
import android.os.ParcelFileDescriptor;

import java.lang.ref.WeakReference;
import java.net.InetAddress;

import kpn.soft.dev.kpntunnel.natives.Tun2Socks;
import kpn.soft.dev.kpntunnel.util.Logger;

public class Tun2SocksService extends VpnService
{
	/**
	 * Cleared in onDestroy, and also dropped by isRunning once the instance has been collected.
	 */
	private static WeakReference instance = null;

	ParcelFileDescriptor vpnInterface = null;

	public static boolean isRunning()
	{
		if (instance != null)
		{
			if (instance.get() == null)
				instance = null;
			else
				return true;
		}

		return false;
	}

	void applyAppFilter(Builder builder)
	{
		try
		{
			// Keeps this app's own traffic, its SSH connection included, outside the VPN.
			builder.addDisallowedApplication(getPackageName());
		}
		catch (PackageManager.NameNotFoundException e)
		{
			Logger.log("VPN Service", e.getMessage());
		}
	}

	void addSystemDnsServers(Builder builder)
	{
		ConnectivityManager manager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
		// A null result adds no DNS servers here.
		LinkProperties properties = manager.getLinkProperties(manager.getActiveNetwork());
		if (properties != null)
		{
			for (InetAddress dns : properties.getDnsServers())
				builder.addDnsServer(dns);
		}
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		instance = new WeakReference<Tun2SocksService>(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		new VpnThread(this).start();
		// START_STICKY asks the system to recreate the service if it is killed.
		return START_STICKY;
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();
		Tun2Socks.Stop();
		try
		{
			// Errors from closing are ignored, so the instance is still cleared.
			if (vpnInterface != null)
				vpnInterface.close();
		}
		catch (Exception e)
		{
		}
		instance = null;
	}
}

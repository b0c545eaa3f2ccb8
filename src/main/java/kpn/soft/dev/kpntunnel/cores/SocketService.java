/*
 * Keeps a tunnel thread running inside a foreground service, with an optional UDP gateway thread
 * and an optional partial wake lock. onCreate builds the tunnel thread, starts the gateway and
 * takes the wake lock. onStartCommand starts the tunnel thread and posts the notification, and
 * onDestroy releases the lock and terminates both threads. A static weak reference backs
 * isRunning.
 */
package kpn.soft.dev.kpntunnel.cores;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;

import java.lang.ref.WeakReference;
import java.util.Locale;

import kpn.soft.dev.kpntunnel.App;
import kpn.soft.dev.kpntunnel.R;
import kpn.soft.dev.kpntunnel.natives.KPNCore;
import kpn.soft.dev.kpntunnel.util.AppUtils;
import kpn.soft.dev.kpntunnel.util.BuildInfo;
import kpn.soft.dev.kpntunnel.util.Logger;

public class SocketService extends Service
{
	private static WeakReference instance = null;

	/**
	 * Created once in onCreate and started in onStartCommand, because a Java Thread can be started
	 * only once.
	 */
	private TunnelThread coreThread;
	private UdpGatewayThread udpGatewayThread;
	private PowerManager.WakeLock wakeLock = null;

	@SuppressLint("HandlerLeak")
	Handler handler = new ServiceHandler(this);

	/**
	 * A collected service resets the field and reports false, the same as in SSHTunnelService.
	 */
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

	private void registerInstance()
	{
		instance = new WeakReference<SocketService>(this);
	}

	private void clearInstance()
	{
		instance = null;
	}

	private void startForegroundNotification()
	{
		NotificationCompat.Builder builder = new NotificationCompat.Builder(this);
		builder.setSmallIcon(R.drawable.ic_launcher_notification);
		String core = String.format("%s %s", KPNCore.parseValidate(BuildInfo.PRIMARY_TOKEN),
				KPNCore.parseValidate(BuildInfo.SECONDARY_TOKEN));

		builder.setContentTitle("BRAND VPN");
		builder.setContentText("Running in Foreground");

		builder.setOngoing(true);
		builder.setAutoCancel(false);

		builder.setContentIntent(AppUtils.getMainPendingIntent(this));

		Notification notification = builder.build();
		// This id differs from the one SSHTunnelService uses, so the two foreground notifications
		// do not replace each other.
		startForeground(391995, notification);
	}

	@Override
	public IBinder onBind(Intent intent)
	{
		return null;
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		registerInstance();
		Locale.setDefault(new Locale("en"));

		coreThread = new TunnelThread(this);

		if (App.isUdpGatewayEnabled())
		{
			udpGatewayThread = new UdpGatewayThread();
			udpGatewayThread.start();
		}

		if (App.isWakeLockEnabled())
		{
			// The lock object is created on first need and reused. Acquiring it without a timeout
			// keeps the CPU awake until it is released in onDestroy.
			if (wakeLock == null)
			{
				PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
				wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "BRAND VPN");
			}

			wakeLock.acquire();
			Logger.log("Wakelock", "Wakelock acquired");
		}
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();
		handler.sendEmptyMessage(0);
		
		// The lock is released only if held, because releasing an unheld wake lock throws.
		if (wakeLock != null && wakeLock.isHeld())
		{
			wakeLock.release();
			Logger.log("Wakelock", "Wakelock released");
		}

		// Stays null when the gateway setting was off at creation.
		if(udpGatewayThread != null)
			udpGatewayThread.terminate();
		
		if (coreThread != null)
			coreThread.terminate();

		stopForeground(true);
		clearInstance();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		super.onStartCommand(intent, flags, startId);
		coreThread.start();
		startForegroundNotification();
		return START_STICKY;
	}
}

/*
 * Helpers for the API level check, the main screen's pending intent and masking a host in log
 * text.
 */
package kpn.soft.dev.kpntunnel.util;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import kpn.soft.dev.kpntunnel.MainActivity;

public class AppUtils
{
	/**
	 * Per-app VPN exclusion needs API level 21 or later.
	 */
	public static final boolean appFilterSupported = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;

	public static PendingIntent getMainPendingIntent(Context context)
	{
		return PendingIntent.getActivity(context, 0, new Intent(context, MainActivity.class), 0);
	}

	// the host masked, the port kept
	public static String maskHost(String hostPort)
	{
		int colon = hostPort.lastIndexOf(':');
		return hostPort.substring(0, colon).replaceAll(".", "*") + hostPort.substring(colon);
	}
}

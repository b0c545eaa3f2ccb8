/*
 * Reads the values kept by the settings screen and passes them to the rest of the program through
 * static getters. Each getter reads one preference key. onCreate loads the defaults from the same
 * settings resource before it opens the shared preferences, so every getter works only after the
 * application object exists. Numeric settings are stored as text and parsed on each read.
 */
package kpn.soft.dev.kpntunnel;

import android.app.Application;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class App extends Application
{
	/**
	 * Set once in onCreate, and every getter below dereferences it.
	 */
	private static SharedPreferences preferences;

	@Override
	public void onCreate()
	{
		super.onCreate();
		// false applies the resource defaults only if they were never applied before, so values
		// the user changed are kept.
		PreferenceManager.setDefaultValues(this, R.xml.settings, false);
		preferences = PreferenceManager.getDefaultSharedPreferences(this);
	}

	/**
	 * A missing key gives an empty string.
	 */
	private static String getString(String key) { return preferences.getString(key, ""); }
	/**
	 * Parses the stored text, so "22" gives 22. An empty or non-numeric value throws
	 * NumberFormatException to the caller.
	 */
	private static int getInt(String key) { return Integer.parseInt(getString(key)); }
	/**
	 * A missing key reads as false.
	 */
	private static boolean getBoolean(String key) { return preferences.getBoolean(key, false); }

	public static boolean isReconnectSoundEnabled() { return getBoolean("reconnect_sound"); }
	public static int getConnectionTimeout() { return getInt("connection_timeout"); }
	public static String getSshHost() { return getString("ssh_host"); }
	public static int getSshPort() { return getInt("ssh_port"); }
	public static String getSshUsername() { return getString("ssh_username"); }
	public static String getSshPassword() { return getString("ssh_password"); }
	public static int getProxyPort() { return getInt("proxy_port"); }
	public static int getSocksPort() { return getInt("socks_port"); }
	public static String getPortForwarding() { return getString("port_forwarding"); }
	public static boolean isCompressionEnabled() { return getBoolean("compression"); }
	public static boolean isHideLogEnabled() { return getBoolean("hide_log"); }
	public static boolean isDnsForwardEnabled() { return getBoolean("dns_forward"); }
	public static boolean isCustomDnsEnabled() { return getBoolean("custom_dns"); }
	public static String getPrimaryDns() { return getString("primary_dns"); }
	public static String getSecondaryDns() { return getString("secondary_dns"); }
	public static boolean isUdpGatewayEnabled() { return getBoolean("udp_gateway"); }
	public static String getUdpgwPort() { return getString("udpgw_port"); }
	public static boolean isWakeLockEnabled() { return getBoolean("wake_lock"); }
	public static boolean isGlobalProxyEnabled() { return getBoolean("global_proxy"); }
	public static boolean isVpnServiceEnabled() { return getBoolean("vpn_service"); }
}

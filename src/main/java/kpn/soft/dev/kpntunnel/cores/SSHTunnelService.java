/*
 * Runs an SSH session inside an Android foreground service and offers it as a local SOCKS proxy,
 * with optional root-level traffic redirection. onStartCommand starts a ConnectThread. connect,
 * authenticate, startSocksForwarder, startPortForwarder and startGlobalProxy each report success
 * as a boolean instead of throwing. Status codes reach the notification through onStatusChanged,
 * and the connected states add a Reconnect action backed by a broadcast receiver. When the link
 * drops, connectionLost tears down and restarts the connect thread if reconnectPending is set;
 * onDestroy clears that flag before the same teardown.
 */
package kpn.soft.dev.kpntunnel.cores;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.RingtoneManager;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;

import com.trilead.ssh2.ConnectionMonitor;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import kpn.soft.dev.kpntunnel.App;
import kpn.soft.dev.kpntunnel.R;
import kpn.soft.dev.kpntunnel.util.AppUtils;
import kpn.soft.dev.kpntunnel.util.Logger;
import kpn.soft.dev.kpntunnel.util.RootShell;

public class SSHTunnelService extends Service implements ConnectionMonitor, com.trilead.ssh2.ServerHostKeyVerifier, com.trilead.ssh2.InteractiveCallback, TunnelCallback
{
	/**
	 * Holds the service weakly so the static field does not keep a destroyed service alive;
	 * isRunning treats a collected referent as not running.
	 */
	private static WeakReference instance = null;

	private com.trilead.ssh2.Connection connection = null;
	private NotificationCompat.Builder notificationBuilder;
	private PortForwarder forwarder;
	private final String tag = "BRAND VPN";

	/**
	 * Within this class these flags are only ever cleared. disconnect and stopGlobalProxy act only
	 * when they are true, so whatever sets them decides what gets closed.
	 */
	boolean connected = false;
	boolean globalProxyActive = false;
	private com.trilead.ssh2.DynamicPortForwarder socksForwarder = null;
	boolean reconnectPending = false;
	private BroadcastReceiver reconnectReceiver = null;
	private Thread connectThread = null;
	boolean socksForwarderActive = false;

	@SuppressLint("HandlerLeak")
	Handler handler = new TunnelHandler(this);

	private void showNotification(String status, boolean allowReconnect)
	{
		// Clearing earlier actions keeps repeated calls from stacking several Reconnect buttons on
		// one notification.
		notificationBuilder.mActions.clear();
		notificationBuilder.setContentText(status);
		notificationBuilder.setTicker(status);
		notificationBuilder.setOngoing(true);
		// The sound is reset on every call, so only a reconnect-capable state with the sound
		// option on makes a noise.
		notificationBuilder.setSound(null);
		notificationBuilder.setAutoCancel(false);
		if (allowReconnect)
		{
			IntentFilter filter = new IntentFilter();
			filter.addAction("RECONNECT_SSHTUNNEL");
			// The receiver from an earlier connected state is dropped before a new one is
			// registered, so one tap reaches a single receiver.
			if (reconnectReceiver != null)
				unregisterReceiver(reconnectReceiver);
			reconnectReceiver = new ReconnectReceiver(this);
			this.registerReceiver(reconnectReceiver, filter);
			notificationBuilder.addAction(R.drawable.ic_reconnect_notification, "Reconnect", PendingIntent.getBroadcast(this, 391997,
					new Intent("RECONNECT_SSHTUNNEL"), PendingIntent.FLAG_ONE_SHOT));
			if (App.isReconnectSoundEnabled())
			{
				notificationBuilder.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
			}
		}
		Notification notification = notificationBuilder.build();
		// The same id on every call updates the one foreground notification in place.
		startForeground(391996, notification);
	}

	public static boolean isRunning()
	{
		// A collected referent also resets the field to null, so later calls return false at once.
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
		instance = new WeakReference<SSHTunnelService>(this);
	}

	private void clearInstance()
	{
		instance = null;
	}

	private void reconnect()
	{
		// Clearing the flag before starting the thread means a second call, or a second
		// lost-connection event, starts no extra thread until the flag is set again.
		if (reconnectPending)
		{
			reconnectPending = false;
			StatusNotifier.notifyStatus(1);
			Logger.log(tag, "Reconnecting BRAND VPN Core");
			startConnectThread();
		}
	}

	final boolean connect()
	{
		try
		{
			// The setting is in seconds: for example, 15 becomes 15000 ms, used as both the
			// connect timeout and the key-exchange timeout below.
			int ctimeout = App.getConnectionTimeout() * 1000;
			connection = new com.trilead.ssh2.Connection(App.getSshHost(), App.getSshPort());
			// Every SSH connection goes through an HTTP proxy on the loopback address at the
			// configured proxy port.
			connection.setProxyData(new com.trilead.ssh2.HTTPProxyData("127.0.0.1", App.getProxyPort()));
			connection.addConnectionMonitor(this);
			if (App.isCompressionEnabled())
			{
				connection.setCompression(true);
				Logger.log(tag, "BRAND VPN compression enabled");
			}

			// Passing this as the verifier sends host key checks to verifyServerHostKey.
			connection.connect(this, ctimeout, ctimeout);
			return true;
		}
		catch (Exception ex)
		{
			String message = ex.getMessage();
			// With hidden logs on, the exception text is replaced by a fixed message, so details
			// in it stay out of the log.
			if (App.isHideLogEnabled())
				message = "There was problem during connect to ssh server";

			Logger.log(tag, message);
		}
		return false;
	}

	final boolean authenticate()
	{
		try
		{
			int authAttempt = 0;
			// At most two rounds run. Each round tries none, then password, then
			// keyboard-interactive, and breaks at the first success. For example, a server that
			// rejects the password in both rounds ends the loop after two passes and logs the
			// invalid-account message.
			while (!connection.isAuthenticationComplete() && authAttempt < 2)
			{
				authAttempt++;
				if (connection.authenticateWithNone(App.getSshUsername()))
				{
					Logger.log(tag, "Authenticate with none");
					break;
				}

				// Password and keyboard-interactive are tried only when the server lists that
				// method for the user.
				if (connection.isAuthMethodAvailable(App.getSshUsername(), "password"))
				{
					if (connection.authenticateWithPassword(App.getSshUsername(), App.getSshPassword()))
					{
						Logger.log(tag, "Authenticate with password");
						break;
					}
				}

				if (connection.isAuthMethodAvailable(App.getSshUsername(), "keyboard-interactive"))
				{
					// Keyboard-interactive prompts are answered by replyToChallenge.
					if (connection.authenticateWithKeyboardInteractive(App.getSshUsername(), this))
					{
						Logger.log(tag, "Authenticate with keyboard-interactive");
						break;
					}
				}
			}

			if (connection.isAuthenticationComplete())
				return true;
			else
				Logger.log(tag, "Invalid Account or Expired User");

		}
		catch (Exception ex)
		{
			String message = ex.getMessage();
			if (App.isHideLogEnabled())
				message = "There was problem during authenticate to ssh server";

			Logger.log(tag, message);
		}

		return false;
	}

	final boolean startSocksForwarder()
	{
		try
		{
			// Needs an authenticated connection. The forwarder listens on the SOCKS port and opens
			// each requested connection over the SSH session.
			socksForwarder = connection.createDynamicPortForwarder(App.getSocksPort());
			Logger.log(tag, "Socks forwarder listening to 127.0.0.1:" + App.getSocksPort());
			return true;
		}
		catch (Exception ex)
		{
			Logger.log(tag, ex.getMessage());
		}

		return false;
	}

	private void cleanup()
	{
		// The field is nulled so that a later cleanup or showNotification does not unregister the
		// same receiver twice.
		if (reconnectReceiver != null)
		{
			this.unregisterReceiver(reconnectReceiver);
			reconnectReceiver = null;
		}

		if (Tun2SocksService.isRunning())
		{
			handler.sendEmptyMessage(0);
		}

		this.stopGlobalProxy();
	}

	final void disconnect()
	{
		// Teardown goes from the forwarders to the session and then the connect thread.
		if (forwarder != null)
		{
			forwarder.close();
			forwarder = null;
		}

		if (socksForwarderActive)
		{
			socksForwarderActive = false;
			// Close failures are swallowed so the later steps still run and the fields are still
			// nulled.
			try
			{
				socksForwarder.close();
			}
			catch (Exception ex)
			{
			}
			socksForwarder = null;
		}

		if (connected)
		{
			connected = false;
			try
			{
				connection.close();
			}
			catch (Exception ex)
			{
			}
			connection = null;
		}

		if (connectThread != null)
		{
			// Interrupting only asks the thread to stop; the field is dropped at once so a later
			// startConnectThread stores a new one.
			connectThread.interrupt();
			connectThread = null;
		}
	}

	final void startPortForwarder()
	{
		String dynamicForward = App.getPortForwarding();
		// An empty setting means no extra forwarding; any other value goes to PortForwarder
		// unchanged.
		if (!dynamicForward.equals(""))
		{
			forwarder = new PortForwarder(connection, dynamicForward);
			forwarder.start();
		}
	}

	private void startConnectThread()
	{
		// A new thread object is made on each call, since a Java Thread can be started only once.
		connectThread = new ConnectThread(this);
		connectThread.start();
	}

	// wraps a value in single quotes so the root shell takes it as one argument
	private static String shellQuote(String value)
	{
		// Each embedded quote closes the quoted run, adds an escaped quote and reopens the run.
		// For example, it's becomes 'it'\''s', and a null value becomes 'null'.
		return "'" + String.valueOf(value).replace("'", "'\\''") + "'";
	}

	final boolean startGlobalProxy()
	{
		RootShell shell = new RootShell();
		List commands = new ArrayList();
		// When root is refused, no command runs and false is returned.
		if (shell.requestRoot(true))
		{
			// start pdnsd for DNS forwarding
			if (App.isDnsForwardEnabled())
			{
				String bootFile = "/data/data/com.example.brandvpn/files/pdnsd.sh start ";
				// Only the App-supplied addresses go through shellQuote; the fallbacks are fixed
				// literals.
				String primaryDNS = (App.isCustomDnsEnabled() ? shellQuote(App.getPrimaryDns()) : "8.8.8.8");
				String secondaryDNS = (App.isCustomDnsEnabled() ? shellQuote(App.getSecondaryDns()) : "8.8.4.4");
				commands.add(bootFile + "127.0.0.1 " + primaryDNS + " " + secondaryDNS);
			}

			// boot redsocks
			commands.add("/data/data/com.example.brandvpn/files/redsocks.sh start " + App.getSocksPort());

			// redirect traffic with iptables
			commands.add("iptables -t nat -A OUTPUT -d 127.0.0.1 -j RETURN");
			// Appended rules are checked in order. Loopback traffic and TCP to port 53 return
			// untouched before the catch-all below sends every other outgoing TCP connection to
			// local port 8394.
			commands.add("iptables -t nat -A OUTPUT -p tcp --dport 53 -j RETURN");
			commands.add("iptables -t nat -A OUTPUT -p tcp -j REDIRECT --to-ports 8394");

			// UDP port 53 is redirected only when DNS forwarding is on, matching the pdnsd start
			// above.
			if (App.isDnsForwardEnabled())
				commands.add("iptables -t nat -A OUTPUT -p udp --dport 53 -j REDIRECT --to-ports 8395");

			shell.addCommands(commands);

			// This method never sets globalProxyActive; on failure the shell is terminated and
			// false is returned.
			if (shell.execute())
			{
				Logger.log("Global Proxy", "Global proxy started");
				return true;
			}

			shell.terminate();
			Logger.log("Global Proxy", "Failed start global proxy");

		}
		else
			Logger.log("Global Proxy", "Global proxy need root access");

		return false;
	}

	private void stopGlobalProxy()
	{
		if (globalProxyActive)
		{
			globalProxyActive = false;

			RootShell shell = new RootShell();
			List commands = new ArrayList();
			// -F flushes every rule in the nat OUTPUT chain, including rules that startGlobalProxy
			// did not add.
			commands.add("iptables -t nat -F OUTPUT");
			commands.add("/data/data/com.example.brandvpn/files/redsocks.sh stop");
			if (App.isDnsForwardEnabled())
				commands.add("/data/data/com.example.brandvpn/files/pdnsd.sh stop");
			shell.addCommands(commands);
			// The result is not checked, so the stop message is logged whatever the outcome.
			shell.runQuietly();

			Logger.log("Global Proxy", "Global proxy stopped");
		}
	}

	// ///////////////////////////////
	// Implementation of TunnelCallback
	// ///////////////////////////////
	@Override
	public void onStatusChanged(int statusCode)
	{
		// Codes 3 to 5 are the only states that offer Reconnect. Any code outside 0 to 5 leaves
		// the notification unchanged.
		if (statusCode == 0)
		{
			showNotification("Connecting", false);
		}
		else if (statusCode == 1)
		{
			showNotification("Reconnecting", false);
		}
		else if (statusCode == 2)
		{
			showNotification("Connection Lost", false);
		}
		else if (statusCode == 3)
		{
			showNotification("Connected (Socks5)", true);
		}
		else if (statusCode == 4)
		{
			showNotification("Connected (Global Proxy)", true);
		}
		else if (statusCode == 5)
		{
			showNotification("Connected (VPN Service)", true);
		}
	}

	@Override
	public void connectionLost(Throwable cause)
	{
		Logger.log(tag, cause.getMessage());

		// onStatusChanged shows code 2 as Connection Lost.
		StatusNotifier.notifyStatus(2);

		try
		{
			// The pause comes before teardown, and an interrupt during it is ignored.
			Thread.sleep(1000);
		}
		catch (Exception ex)
		{
			// ignore
		}

		// Receivers and the global proxy are always torn down here, but the session is closed and
		// rebuilt only when a reconnect is pending.
		cleanup();

		if (reconnectPending)
		{
			disconnect();
			reconnect();
		}
	}

	@Override
	public boolean verifyServerHostKey(String host, int port, String serverKeyAlgorithm, byte[] serverHostKey)
	{
		// Accept any host key, only log it
		String hostPort = host + ":" + port;
		String message = "";

		// With hidden logs on, only the host:port part is masked; the algorithm and fingerprint
		// are logged either way.
		if (App.isHideLogEnabled())
			message = "Hostname: " + AppUtils.maskHost(hostPort) + "\nKey Algorithm: "
					+ serverKeyAlgorithm + "\nFingger Print: " + com.trilead.ssh2.KnownHosts.createHexFingerprint(serverKeyAlgorithm, serverHostKey);
		else
			message = "Hostname: " + hostPort + "\nKey Algorithm: "
					+ serverKeyAlgorithm + "\nFingger Print: " + com.trilead.ssh2.KnownHosts.createHexFingerprint(serverKeyAlgorithm, serverHostKey);

		Logger.log(tag, message);
		return true;
	}

	@Override
	public String[] replyToChallenge(String name, String instruction, int numPrompts, String[] prompt, boolean[] echo)
	{
		// A prompt whose text contains "password" in any letter case gets the stored password, and
		// every other slot stays null. Zero prompts give an empty array.
		String[] responses = new String[numPrompts];
		for (int i = 0; i < numPrompts; i++)
		{
			if (prompt[i].toLowerCase().contains("password"))
			{
				responses[i] = App.getSshPassword();
			}
		}

		return responses;
	}

	// ///////////////////////////////
	// Implementation of Service
	// ///////////////////////////////
	@Override
	public IBinder onBind(Intent intent)
	{
		// Returning null means clients cannot bind; the service is only started.
		return null;
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		registerInstance();
		Locale.setDefault(new Locale("en"));

		// The builder is kept and reused by every showNotification call, so it has to exist before
		// any status is shown.
		notificationBuilder = new NotificationCompat.Builder(this);
		notificationBuilder.setSmallIcon(R.drawable.ic_ssh_notification);
		notificationBuilder.setContentTitle(getString(R.string.title_activity_sshtunnel));
		notificationBuilder.setContentIntent(AppUtils.getMainPendingIntent(this));

		new StatusNotifier(this);
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();

		// Cleared before cleanup and disconnect so that reconnect does nothing once destruction
		// has begun.
		reconnectPending = false;
		cleanup();
		disconnect();
		clearInstance();

		stopForeground(true);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		super.onStartCommand(intent, flags, startId);

		// Code 0 is shown as Connecting.
		StatusNotifier.notifyStatus(0);
		Logger.log(tag, "Starting BRAND VPN Core");

		startConnectThread();

		// START_STICKY asks the system to recreate the service after it is killed, which calls
		// onStartCommand again and starts another connect thread.
		return START_STICKY;
	}
}

/*
 * Drives the app under Robolectric against an embedded SSH server that accepts the password
 * "secret" and allows any forwarding. Each test writes settings, presses Start and builds the
 * services whose starts were recorded. It then waits for foreground notification texts, presses
 * Stop and checks that services and resources are released. A shadow builder records what the VPN
 * path configures.
 */
package kpn.soft.dev.kpntunnel;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.*;
import android.net.VpnService;
import android.os.*;
import android.preference.*;
import android.view.ViewGroup;
import android.widget.TextView;
import java.io.IOException;
import java.net.*;
import java.nio.file.*;
import java.util.*;
import java.util.function.BooleanSupplier;
import kpn.soft.dev.kpntunnel.cores.*;
import kpn.soft.dev.kpntunnel.util.*;
import kpn.soft.dev.kpntunnel.views.BrandLogView;
import org.apache.sshd.server.*;
import org.apache.sshd.server.forward.*;
import org.apache.sshd.server.keyprovider.*;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.*;
import org.robolectric.shadows.*;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppTest.ShadowBuilder.class)
public class AppTest {
    // The device's part of the VPN interface
    @Implements(VpnService.Builder.class)
    public static class ShadowBuilder {
        /**
         * Never cleared, so the VPN test reads the calls from their start.
         */
        static final List<String> calls = new ArrayList<>();

        @Implementation protected VpnService.Builder addAddress(String address, int prefix) { calls.add("tun " + address + "/" + prefix); return null; }
        @Implementation protected VpnService.Builder addRoute(String address, int prefix) { calls.add(address + "/" + prefix); return null; }
        @Implementation protected VpnService.Builder addDnsServer(String address) { calls.add("dns " + address); return null; }
        @Implementation protected VpnService.Builder addDisallowedApplication(String name) { calls.add("not " + name); return null; }
        /**
         * Returns one end of a new pipe, so the VPN path gets a real descriptor.
         */
        @Implementation protected ParcelFileDescriptor establish() throws IOException { return ParcelFileDescriptor.createPipe()[0]; }
    }

    static SshServer sshd;
    final Application app = RuntimeEnvironment.getApplication();
    final SharedPreferences.Editor settings = PreferenceManager.getDefaultSharedPreferences(app).edit();
    ViewGroup layout;
    ServiceController<SocketService> socket;
    ServiceController<SSHTunnelService> ssh;

    @Before
    public void setUp() throws Exception {
        // Started once and shared by every test in the class.
        if (sshd == null) {
            sshd = SshServer.setUpDefaultServer();
            sshd.setHost("127.0.0.1");
            sshd.setKeyPairProvider(new SimpleGeneratorHostKeyProvider(Files.createTempDirectory("ssh").resolve("key")));
            sshd.setPasswordAuthenticator((user, password, session) -> password.equals("secret"));
            sshd.setForwardingFilter(AcceptAllForwardingFilter.INSTANCE);
            sshd.start();
        }
        // Each test gets new free ports for the HTTP proxy and SOCKS listener. Nothing is
        // committed until start.
        settings.putString("ssh_host", "127.0.0.1").putString("ssh_port", "" + sshd.getPort()).putString("ssh_username", "user")
                .putString("ssh_password", "secret").putString("proxy_port", "" + port()).putString("socks_port", "" + port());
    }

    /**
     * Binds port 0 to get a free port, then releases it at once.
     */
    static int port() throws IOException {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    /**
     * Polls up to 400 times at 50 ms apart, about 20 seconds, idling the main looper each time so
     * posted work runs. The test fails past that limit.
     */
    static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; !done.getAsBoolean(); i++) {
            assertTrue(i < 400);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
    }

    /**
     * Counts log entries containing the text, across all tags.
     */
    static long logged(String text) {
        return ShadowLog.getLogs().stream().filter(item -> item.msg.contains(text)).count();
    }

    Intent started() throws InterruptedException {
        Intent[] intent = new Intent[1];
        // Waits for the next service start the shadow application records.
        await(() -> (intent[0] = shadowOf(app).getNextStartedService()) != null);
        return intent[0];
    }

    void stopped(String service) {
        assertTrue(shadowOf(app).getNextStoppedService().getComponent().getClassName().endsWith(service));
    }

    String open() {
        // The content view's child is the LinearLayout built in onCreate. Its child 2 is the
        // ScrollView around the log view.
        layout = (ViewGroup) ((ViewGroup) Robolectric.setupActivity(MainActivity.class).findViewById(android.R.id.content)).getChildAt(0);
        shadowOf(Looper.getMainLooper()).idle();
        return ((TextView) ((ViewGroup) layout.getChildAt(2)).getChildAt(0)).getText() + "";
    }

    void start() throws Exception {
        settings.commit();
        open();
        layout.getChildAt(0).performClick();
        // Robolectric records service starts without running them, so each one is built by hand in
        // the order the app asks. SocketService comes first, then SSHTunnelService, whose start
        // the HTTP proxy thread requests.
        socket = Robolectric.buildService(SocketService.class, started()).create().startCommand(0, 1);
        ssh = Robolectric.buildService(SSHTunnelService.class, started()).create().startCommand(0, 1);
    }

    Notification waitFor(String status) throws InterruptedException {
        // Status is read from the text of the last foreground notification.
        await(() -> status.equals(shadowOf(ssh.get()).getLastForegroundNotification().extras.getString("android.text")));
        return shadowOf(ssh.get()).getLastForegroundNotification();
    }

    void stop() throws InterruptedException {
        // Expects the stop of SSHTunnelService only after SocketService is destroyed.
        layout.getChildAt(0).performClick();
        stopped("SocketService");
        socket.destroy();
        shadowOf(Looper.getMainLooper()).idle();
        stopped("SSHTunnelService");
        ssh.destroy();
        shadowOf(Looper.getMainLooper()).idle();
        Thread.sleep(1500); // the dropped session's connectionLost ends
    }

    static String banner(boolean socks, int port) throws IOException {
        // Connects directly or through the tunnel's SOCKS port and reads four bytes. An SSH
        // server's greeting starts with "SSH-".
        Socket socket = socks ? new Socket(new Proxy(Proxy.Type.SOCKS, new InetSocketAddress("127.0.0.1", App.getSocksPort()))) : new Socket();
        socket.connect(new InetSocketAddress("127.0.0.1", port));
        return new String(socket.getInputStream().readNBytes(4));
    }

    @Test
    public void startShowsLogHeaderAndStartButton() {
        new BrandLogView(Robolectric.setupActivity(MainActivity.class)).resetLog();
        String header = "+ BRAND VPN +\r\nVersion: TOKEN-VERSION (Build TOKEN-BUILD)\r\nBRAND VPN Developers\r\n\r\n";
        assertEquals(header, open());
        assertEquals("Start", ((TextView) layout.getChildAt(0)).getText() + "");
        // 500 lines of about 18 characters each go well past 5000, so the view must drop older
        // entries and keep the header and the newest line.
        for (int i = 0; i < 500; i++)
            Logger.log("tag", "entry " + i);
        String text = open();
        assertTrue(text.length() < 5000 && text.endsWith("entry 499\r\n\r\n") && text.matches("\\Q" + header + "\\E(tag: entry \\d+\r\n\r\n)+"));
        ((BrandLogView) ((ViewGroup) layout.getChildAt(2)).getChildAt(0)).resetLog();
        assertEquals(header, open());
    }

    @Test
    public void settingsScreenSetsWhatAppReads() {
        PreferenceScreen screen = Robolectric.setupActivity(SettingsActivity.class).getPreferenceScreen();
        ((EditTextPreference) screen.findPreference("socks_port")).setText("2222");
        ((CheckBoxPreference) screen.findPreference("vpn_service")).setChecked(true);
        // setUp's values are never committed here, so ssh_port reads its default of 22. Edits made
        // through the widgets must show through App's getters.
        assertTrue(screen.getPreferenceCount() == 20 && App.getSocksPort() == 2222 && App.isVpnServiceEnabled() && App.getSshPort() == 22);
    }

    @Test
    public void passwordCipherDecryptsOnlyWithItsKey() throws Exception {
        String encrypted = new PasswordCipher("key").encrypt("secret");
        assertEquals("secret", new PasswordCipher("key").decrypt(encrypted));
        // A round trip works with the same key, and a different key fails in padding.
        assertThrows(javax.crypto.BadPaddingException.class, () -> new PasswordCipher("other").decrypt(encrypted));
    }

    @Test
    public void tunnelServesSocksPortForwardsAndUdpAndConnectsAgain() throws Exception {
        int forward = port();
        // The "bad" entry checks that a malformed forward is skipped while the valid one still
        // opens.
        settings.putBoolean("compression", true).putBoolean("wake_lock", true).putString("port_forwarding", forward + ":127.0.0.1:" + sshd.getPort() + ", bad")
                .putBoolean("udp_gateway", true).putString("udpgw_port", "" + port());
        start();
        assertEquals("Running in Foreground", shadowOf(socket.get()).getLastForegroundNotification().extras.getString("android.text"));
        waitFor("Connecting");
        waitFor("Connected (Socks5)");
        // Each expected line must be logged exactly once.
        for (String line : new String[] {"Fingger Print", "with password", "Skipped bad", "listening to 127.0.0.1:" + App.getSocksPort()})
            assertEquals(line, 1, logged(line));
        // One banner goes through the SOCKS proxy and one through the local forward, and both
        // reach the SSH server.
        assertEquals("SSH-SSH-", banner(true, sshd.getPort()) + banner(false, forward));
        try (var server = new DatagramSocket(0, InetAddress.getLoopbackAddress()); var client = new Socket("127.0.0.1", Integer.parseInt(App.getUdpgwPort()))) {
            byte[] frame = {11, 0, 0, 7, 0, 127, 0, 0, 1, (byte) (server.getLocalPort() >> 8), (byte) server.getLocalPort(), 'h', 'i'};
            client.getOutputStream().write(frame);
            var packet = new DatagramPacket(new byte[9], 9);
            server.receive(packet);
            assertEquals("hi", new String(packet.getData(), 0, packet.getLength()));
            // Answers with the frame's last two bytes, "hi", so the framed reply must match the
            // sent frame byte for byte.
            server.send(new DatagramPacket(frame, 11, 2, packet.getSocketAddress()));
            assertArrayEquals(frame, client.getInputStream().readNBytes(13));
        }

        // Dropping the session on the server side must lead to Connection Lost and then an
        // automatic reconnect.
        sshd.getActiveSessions().get(0).close(true);
        waitFor("Connection Lost");
        var reconnect = waitFor("Connected (Socks5)").actions[0];
        assertEquals("Reconnect", reconnect.title);
        // Firing the notification's Reconnect action must log a second "Reconnecting" and connect
        // again.
        reconnect.actionIntent.send();
        await(() -> logged("Reconnecting") == 2);
        waitFor("Connected (Socks5)");
        stop();
        // After stop the tunnel service is gone and the wake lock is released.
        assertFalse(SSHTunnelService.isRunning() || ShadowPowerManager.getLatestWakeLock().isHeld());
        assertTrue(shadowOf(socket.get()).isForegroundStopped() && shadowOf(ssh.get()).isForegroundStopped());
    }

    @Test
    public void failedConnectEndsInConnectionLost() throws Exception {
        // An empty host makes the HTTP proxy reject the CONNECT line, and a wrong password fails
        // authentication. With hide_log on, the host appears only masked and the plain address
        // never appears.
        for (String host : new String[] {"", "127.0.0.1"}) {
            settings.putString("ssh_host", host).putString("ssh_password", "wrong").putBoolean("hide_log", true);
            start();
            waitFor("Connection Lost");
            stop();
        }
        assertEquals(3, logged("400 Bad Request: CONNECT :") + logged("Invalid Account or Expired User") + logged("Hostname: *********:"));
        assertEquals(0, logged("127.0.0.1:" + sshd.getPort()));
    }

    @Test
    public void vpnModeRoutesAllButLanThroughTun2Socks() throws Exception {
        // A null prepare result means consent is already held, so no dialog is involved.
        ShadowVpnService.setPrepareResult(null);
        settings.putBoolean("vpn_service", true).putBoolean("dns_forward", true).putBoolean("custom_dns", true).putString("primary_dns", "10.0.0.53");
        start();
        var vpn = Robolectric.buildService(Tun2SocksService.class, started()).create().startCommand(0, 1);
        waitFor("Connected (VPN Service)");
        await(() -> logged("socks 127.0.0.1:" + App.getSocksPort() + ", udpgw 127.0.0.1:7300, dns 198.18.0.1:8395") == 1);
        var calls = ShadowBuilder.calls;
        assertEquals("[tun 198.18.0.1/24, not com.example.brandvpn, dns 10.0.0.53, dns 8.8.4.4, 0.0.0.0/5, 8.0.0.0/7, 10.0.0.53/32]", calls.subList(0, 7) + "");
        assertTrue(calls.size() == 64 && calls.contains("127.0.0.2/31") && !calls.contains("224.0.0.0/3"));
        stop();
        stopped("Tun2SocksService");
        vpn.destroy();
        // Destroying the VPN service must log the native stop exactly once.
        await(() -> logged("Tun2Socks stoped") == 1);
    }

    @Test
    public void globalProxyRunsItsCommandsAsRootAndUndoesThemOnStop() throws Exception {
        // The commands run as root are expected to appear in the file named by SU_LOG.
        Path commands = Path.of(System.getenv("SU_LOG"));
        Files.deleteIfExists(commands);
        settings.putBoolean("global_proxy", true).putBoolean("dns_forward", true).putBoolean("custom_dns", true).putString("secondary_dns", "it's");
        start();
        waitFor("Connected (Global Proxy)");
        // The secondary DNS "it's" must reach the shell single-quoted, with its apostrophe written
        // as '\''.
        assertTrue(Files.readString(commands).matches("(?s).*pdnsd.sh start 127.0.0.1 '8.8.8.8' 'it'\\\\''s'\n.*redsocks.sh start " + App.getSocksPort()
                + "\n.*-p tcp -j REDIRECT --to-ports 8394\n.*-p udp --dport 53 -j REDIRECT --to-ports 8395\n"));
        Files.delete(commands);
        stop();
        // Stop flushes the NAT OUTPUT chain, then stops both helpers in reverse order of their
        // start.
        assertTrue(Files.readString(commands).matches("iptables -t nat -F OUTPUT\n.*redsocks.sh stop\n.*pdnsd.sh stop\n"));

        // While the .refuse file exists, root is expected to be refused. The tunnel then falls
        // back to Socks5 and logs the root message once.
        Path refuse = Files.write(Path.of(commands + ".refuse"), new byte[0]);
        start();
        waitFor("Connected (Socks5)");
        Files.delete(refuse);
        assertEquals(1, logged("Global proxy need root access"));
        stop();
    }
}

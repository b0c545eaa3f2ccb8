package kpn.soft.dev.kpntunnel;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.*;
import android.net.VpnService;
import android.os.*;
import android.preference.PreferenceManager;
import android.view.*;
import java.io.*;
import java.net.*;
import java.nio.file.*;
import java.util.*;
import java.util.function.BooleanSupplier;
import kpn.soft.dev.kpntunnel.cores.*;
import org.apache.sshd.server.SshServer;
import org.apache.sshd.server.forward.AcceptAllForwardingFilter;
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.*;
import org.robolectric.shadows.*;

// Runs the app as a user does (settings, Start, Stop) against an SSH server and an echo server on 127.0.0.1
@RunWith(RobolectricTestRunner.class)
@Config(shadows = TunnelTest.ShadowBuilder.class)
public class TunnelTest {
    // The device's part of the VPN interface: records what the app asks of it
    @Implements(VpnService.Builder.class)
    public static class ShadowBuilder {
        static final List<String> calls = new ArrayList<>();
        @RealObject VpnService.Builder builder;

        VpnService.Builder record(String call) {
            calls.add(call);
            return builder;
        }

        @Implementation protected VpnService.Builder addAddress(String address, int prefix) { return record("tun " + address + "/" + prefix); }
        @Implementation protected VpnService.Builder addRoute(String address, int prefix) { return record(address + "/" + prefix); }
        @Implementation protected VpnService.Builder addDnsServer(String address) { return record("dns " + address); }
        @Implementation protected VpnService.Builder addDisallowedApplication(String name) { return record("not " + name); }
        @Implementation protected ParcelFileDescriptor establish() throws IOException { return ParcelFileDescriptor.createPipe()[0]; }
    }

    static SshServer sshd;
    static ServerSocket echo;
    final Application app = RuntimeEnvironment.getApplication();
    final SharedPreferences.Editor settings = PreferenceManager.getDefaultSharedPreferences(app).edit();
    View button;
    ServiceController<SocketService> socket;
    ServiceController<SSHTunnelService> ssh;

    @Before
    public void setUp() throws Exception {
        if (sshd == null) {
            sshd = SshServer.setUpDefaultServer();
            sshd.setHost("127.0.0.1");
            sshd.setKeyPairProvider(new SimpleGeneratorHostKeyProvider(Files.createTempDirectory("ssh").resolve("key")));
            sshd.setPasswordAuthenticator((user, password, session) -> password.equals("secret"));
            sshd.setForwardingFilter(AcceptAllForwardingFilter.INSTANCE);
            sshd.start();
            echo = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
            new Thread(() -> {
                while (true) try (Socket client = echo.accept()) {
                    client.getOutputStream().write(client.getInputStream().readNBytes(4));
                } catch (IOException e) {
                }
            }).start();
        }
        settings.putString("ssh_host", "127.0.0.1").putString("ssh_port", "" + sshd.getPort()).putString("ssh_username", "user")
                .putString("ssh_password", "secret").putString("proxy_port", "" + port()).putString("socks_port", "" + port());
    }

    static int port() throws IOException {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; !done.getAsBoolean(); i++) {
            assertTrue(i < 400);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
    }

    static long logged(String text) {
        return ShadowLog.getLogs().stream().filter(item -> item.msg.contains(text)).count();
    }

    Intent started() throws InterruptedException {
        Intent[] intent = new Intent[1];
        await(() -> (intent[0] = shadowOf(app).getNextStartedService()) != null);
        return intent[0];
    }

    String stopped() {
        return shadowOf(app).getNextStoppedService().getComponent().getClassName();
    }

    void start() throws Exception {
        settings.commit();
        button = ((ViewGroup) Robolectric.setupActivity(MainActivity.class).findViewById(android.R.id.content)).getChildAt(0);
        (button = ((ViewGroup) button).getChildAt(0)).performClick();
        socket = Robolectric.buildService(SocketService.class, started()).create().startCommand(0, 1);
        ssh = Robolectric.buildService(SSHTunnelService.class, started()).create().startCommand(0, 1);
    }

    Notification notification() {
        return shadowOf(ssh.get()).getLastForegroundNotification();
    }

    void waitFor(String status) throws InterruptedException {
        await(() -> status.equals(notification().extras.getString(Notification.EXTRA_TEXT)));
    }

    void stop() {
        button.performClick();
        assertTrue(stopped().endsWith("SocketService"));
        socket.destroy();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(stopped().endsWith("SSHTunnelService"));
        ssh.destroy();
        shadowOf(Looper.getMainLooper()).idle();
    }

    static String echo(Socket socket, int port) throws IOException {
        socket.connect(new InetSocketAddress("127.0.0.1", port));
        socket.getOutputStream().write("ping".getBytes());
        return new String(socket.getInputStream().readNBytes(4));
    }

    String socksEcho() throws IOException {
        return echo(new Socket(new Proxy(Proxy.Type.SOCKS, new InetSocketAddress("127.0.0.1", App.getSocksPort()))), echo.getLocalPort());
    }

    @Test
    public void tunnelServesSocksAndPortForwardsAndConnectsAgain() throws Exception {
        int forward = port();
        settings.putBoolean("compression", true).putBoolean("wake_lock", true).putString("port_forwarding", forward + ":127.0.0.1:" + echo.getLocalPort() + ", bad");
        start();
        assertEquals("Running in Foreground", shadowOf(socket.get()).getLastForegroundNotification().extras.getString(Notification.EXTRA_TEXT));
        waitFor("Connecting");
        waitFor("Connected (Socks5)");
        assertEquals("Reconnect", notification().actions[0].title);
        for (String line : new String[] {"Fingger Print", "with password", "compression enabled", "Skipped bad", "listening to 127.0.0.1:" + App.getSocksPort()})
            assertEquals(line, 1, logged(line));
        assertEquals("ping", socksEcho());
        assertEquals("ping", echo(new Socket(), forward));

        sshd.getActiveSessions().get(0).close(true);
        waitFor("Connection Lost");
        waitFor("Connected (Socks5)");
        notification().actions[0].actionIntent.send();
        await(() -> logged("Reconnecting") == 2);
        waitFor("Connected (Socks5)");
        assertEquals("ping", socksEcho());

        stop();
        assertFalse(SocketService.isRunning() || SSHTunnelService.isRunning() || ShadowPowerManager.getLatestWakeLock().isHeld());
        assertTrue(shadowOf(socket.get()).isForegroundStopped() && shadowOf(ssh.get()).isForegroundStopped());
    }

    @Test
    public void failedConnectEndsInConnectionLost() throws Exception {
        settings.putString("ssh_host", "");
        start();
        waitFor("Connection Lost");
        assertEquals(1, logged("Bad request"));
        stop();
        settings.putString("ssh_host", "127.0.0.1").putString("ssh_password", "wrong").putBoolean("hide_log", true);
        start();
        waitFor("Connection Lost");
        assertEquals(2, logged("Invalid Account or Expired User") + logged("Hostname: *********:"));
        assertEquals(0, logged("127.0.0.1:" + sshd.getPort()));
        stop();
    }

    @Test
    public void udpGatewayRelaysFramedDatagrams() throws Exception {
        settings.putBoolean("udp_gateway", true).putString("udpgw_port", "" + port()).commit();
        var service = Robolectric.buildService(SocketService.class).create();
        await(() -> logged("UDP gateway listening") == 1);
        try (var server = new DatagramSocket(0, InetAddress.getLoopbackAddress()); var client = new Socket("127.0.0.1", Integer.parseInt(App.getUdpgwPort()))) {
            byte[] frame = {11, 0, 0, 7, 0, 127, 0, 0, 1, (byte) (server.getLocalPort() >> 8), (byte) server.getLocalPort(), 'h', 'i'};
            client.getOutputStream().write(frame);
            var packet = new DatagramPacket(new byte[9], 9);
            server.receive(packet);
            assertEquals("hi", new String(packet.getData(), 0, packet.getLength()));
            server.send(new DatagramPacket("ok".getBytes(), 2, packet.getSocketAddress()));
            frame[11] = 'o';
            frame[12] = 'k';
            assertArrayEquals(frame, client.getInputStream().readNBytes(13));
        }
        service.destroy();
    }

    @Test
    public void vpnModeRoutesAllButLanThroughTun2Socks() throws Exception {
        ShadowVpnService.setPrepareResult(null);
        settings.putBoolean("vpn_service", true).putBoolean("dns_forward", true);
        start();
        var vpn = Robolectric.buildService(Tun2SocksService.class, started()).create().startCommand(0, 1);
        waitFor("Connected (VPN Service)");
        await(() -> logged("socks 127.0.0.1:" + App.getSocksPort() + ", udpgw 127.0.0.1:7300, dns 198.18.0.1:8395") == 1);
        var calls = ShadowBuilder.calls;
        assertEquals("[tun 198.18.0.1/24, not com.example.brandvpn, dns 8.8.8.8, dns 8.8.4.4, 0.0.0.0/5, 8.0.0.0/7]", calls.subList(0, 6).toString());
        assertTrue(calls.containsAll(List.of("11.0.0.0/8", "127.0.0.0/32", "127.0.0.2/31", "172.0.0.0/12", "172.32.0.0/11", "192.169.0.0/16", "193.0.0.0/8")));
        assertEquals(63, calls.size());
        assertFalse(calls.contains("224.0.0.0/3"));
        stop();
        assertTrue(stopped().endsWith("Tun2SocksService"));
        vpn.destroy();
        await(() -> logged("Tun2Socks stoped") == 1);
    }

    @Test
    public void globalProxyRunsItsCommandsAsRootAndUndoesThemOnStop() throws Exception {
        Path commands = Path.of(System.getenv("SU_LOG")), refuse = Path.of(commands + ".refuse");
        Files.deleteIfExists(commands);
        settings.putBoolean("global_proxy", true).putBoolean("dns_forward", true).putBoolean("custom_dns", true).putString("secondary_dns", "it's");
        start();
        waitFor("Connected (Global Proxy)");
        String log = Files.readString(commands);
        assertTrue(log, log.contains("pdnsd.sh start 127.0.0.1 '8.8.8.8' 'it'\\''s'\n") && log.contains("redsocks.sh start " + App.getSocksPort() + "\n"));
        assertTrue(log, log.endsWith("-p tcp -j REDIRECT --to-ports 8394\niptables -t nat -A OUTPUT -p udp --dport 53 -j REDIRECT --to-ports 8395\n"));
        Files.delete(commands);
        stop();
        assertTrue(Files.readString(commands).matches("iptables -t nat -F OUTPUT\n.*redsocks.sh stop\n.*pdnsd.sh stop\n"));

        Files.write(refuse, new byte[0]);
        start();
        waitFor("Connected (Socks5)");
        Files.delete(refuse);
        assertEquals(1, logged("Global proxy need root access"));
        stop();
    }
}

/*
 * Exercises the differential-correction path end to end. It starts a receiver emulator per test
 * behind shadowed Bluetooth classes and checks several things: the caster's source table as
 * HpcDiffManager parses it, setRover's refusals, an NTRIP login with GGA uplink and RTCM relay, a
 * UDP login that takes and releases the Wi-Fi multicast lock, and the cloud link type. The helpers
 * connectReceiver, link and startAsSetRoverDoes reproduce the steps setRover and connectServer
 * take, in their order. rtcmRelayed then checks that every frame reached the receiver in order.
 * HpcDiffManager, DeviceManager and CommManager are shared singletons, so tearDown stops and
 * resets all of them.
 */
package com.meldara.communication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Looper;

import com.meldara.communication.listener.IDataListener;
import com.meldara.communication.object.CorsNode;
import com.meldara.communication.object.DiffServerInfo;
import com.meldara.communication.object.EnumCommResult;
import com.meldara.communication.object.EnumConnectStatus;
import com.meldara.communication.object.EnumDeviceType;
import com.meldara.stubs.NtripCasterStub;
import com.meldara.stubs.ReceiverEmulator;
import com.meldara.stubs.ShadowEmulatedBluetoothDevice;
import com.meldara.stubs.ShadowEmulatedBluetoothSocket;
import com.meldara.stubs.ZhdUdpServerStub;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.ByteArrayOutputStream;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

/**
 * The correction link (issue 9): source table, setRover's expiry gate, and the CORS and maker UDP
 * links run as setRover joins them, against the caster and UDP server stand-ins and the emulated
 * receiver.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowEmulatedBluetoothDevice.class, ShadowEmulatedBluetoothSocket.class})
public class CorrectionLinkTest {
    // 31.2304° is 31° plus 0.2304 × 60 = 13.824 minutes, which is why RECEIVER_LAT reads
    // 3113.82400.
    private static final double LAT = 31.2304, LON = 121.4737;
    /** LAT as the receiver's GGA writes it. */
    private static final String RECEIVER_LAT = "3113.82400,N";
    // Two STR records; the parser takes the mount point from the second field, the GNSS from the
    // seventh, the latitude from the tenth and the bit rate from the last.
    private static final String TABLE =
            "STR;RTCM32;Shanghai;RTCM 3.2;1004(1),1012(1);2;GPS+GLO;SHCORS;CHN;31.23;121.47;1;1;sNTRIP;none;B;N;9600;\r\n"
                    + "STR;CMR;Pudong;CMR;0;2;GPS;SHCORS;CHN;31.20;121.50;0;0;sNTRIP;none;B;N;4800;\r\n";

    private Application app;
    private ReceiverEmulator emulator;
    private NtripCasterStub caster;
    private ZhdUdpServerStub udpServer;
    /** The 253-byte frame (payload 247) is one the worker holds back and joins to the next. */
    private final List<byte[]> rtcm = Arrays.asList(NtripCasterStub.frame(payload(19, 1)),
            NtripCasterStub.frame(payload(247, 4)), NtripCasterStub.frame(payload(37, 2)),
            NtripCasterStub.frame(payload(55, 3)));

    @Before
    public void setUp() {
        // Each test gets a fresh emulator whose serial the UDP test reuses for its login.
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        emulator = new ReceiverEmulator("18100123", LAT, LON, 12.5);
        emulator.start();
    }

    @After
    public void tearDown() {
        // Both managers are process-wide, so each test ends with the link stopped and the receiver
        // disconnected.
        HpcDiffManager.getInstance().stop();
        DeviceManager.getInstance().disconnect();
        emulator.stop();
        // Only some tests create a caster or a UDP server, so each may be null.
        if (caster != null) {
            caster.close();
        }
        if (udpServer != null) {
            udpServer.close();
        }
        CommManager.setConnectStatus(EnumConnectStatus.NO_CONNECT);
    }

    @Test
    public void sourceTableFromTheCasterBecomesCorsNodesAndAHostWithoutCasterGivesNull() throws Exception {
        // caster and network records, as tables carry them, are no mount points
        caster = new NtripCasterStub("CAS;127.0.0.1;2101;SHCORS;Example;0;CHN;31.23;121.47;\r\n"
                + "NET;SHCORS;Example;B;N;none;none;none;\r\n" + TABLE, "surveyor", "s3cret").start();
        // The CAS and NET lines are skipped, so only the two STR records become nodes, in table
        // order.
        ArrayList<CorsNode> nodes = HpcDiffManager.getInstance().getSourceNode(caster.host(), caster.port(), 5000);
        assertEquals(2, nodes.size());
        assertEquals("RTCM32", nodes.get(0).MountPoint);
        assertEquals("GPS+GLO", nodes.get(0).GNSS);
        // The latitude is stored in radians.
        assertEquals(Math.toRadians(31.23), nodes.get(0).B, 1e-12);
        assertEquals("9600", nodes.get(0).BitRate);
        assertEquals("CMR", nodes.get(1).MountPoint);

        // Binding port 0 and closing the socket at once leaves a port nothing listens on, so the
        // connection is refused and getSourceNode gives null.
        int closed;
        try (ServerSocket s = new ServerSocket(0)) {
            closed = s.getLocalPort();
        }
        assertNull(HpcDiffManager.getInstance().getSourceNode("127.0.0.1", closed, 2000));
    }

    @Test
    public void setRoverRefusesWithoutReceiverAndTheExpiredReceiver() throws Exception {
        DiffServerInfo cors = new DiffServerInfo("127.0.0.1", 2101, "surveyor", "s3cret", "RTCM32");
        // With no receiver connected, setRover refuses before any network work.
        assertEquals(EnumCommResult.DEVICE_NO_CONNECT,
                HpcDiffManager.getInstance().setRover(app, cors, 1, new Handler(Looper.getMainLooper())));
        connectReceiver();
        assertTrue(DeviceManager.getInstance().isOverday());
        // The emulated receiver is past its end date, so setRover refuses, and neither the status
        // nor isConnected() shows a link afterwards.
        assertEquals(EnumCommResult.DEVICE_OVERDUE,
                HpcDiffManager.getInstance().setRover(app, cors, 1, new Handler(Looper.getMainLooper())));
        assertEquals(EnumConnectStatus.NO_CONNECT, HpcDiffManager.getInstance().getConnectStatus());
        assertFalse(HpcDiffManager.getInstance().isConnected());
    }

    @Test
    public void corsLinkLogsInSendsGgaUpRelaysRtcmToTheReceiverAndStops() throws Exception {
        connectReceiver();
        // The caster sends a frame every 100 ms, which spreads the relay over several reads.
        caster = new NtripCasterStub(TABLE, "surveyor", "s3cret").frameIntervalMs(100).start();
        // The four frames go out back to back as one stream.
        caster.rtcm(new java.io.ByteArrayInputStream(concat(rtcm)));
        DiffTransmission link = link(caster.port(), SocketConnection.ConnectionType.TCP);
        link.setCredentials("surveyor:s3cret");
        link.setMountPoint("RTCM32");
        assertTrue(link.login());
        // The first request line names the mount point.
        assertEquals("GET /RTCM32 HTTP/1.1", caster.requests().get(0));
        // the receiver's GGA sentences, counted as they reach the link's listener
        final AtomicInteger received = new AtomicInteger();
        // Counts every data callback, whether or not it goes up to the caster.
        final IDataListener counter = data -> received.incrementAndGet();
        // Registered as a start listener, the counter begins counting at the same moment the
        // link's own GGA listener is added.
        link.addStartListener(() -> CommManager.addDataListener(counter));
        startAsSetRoverDoes(link, 2);

        // with threshold 2 every second one goes up
        assertTrue(waitFor(() -> caster.ggaLines().size() >= 2 && caster.ggaLines().size() == received.get() / 2, 6000));
        assertTrue(caster.ggaLines().get(0).startsWith("$GPGGA,"));
        assertTrue(caster.ggaLines().get(0).contains(RECEIVER_LAT));
        // The counter was added by hand, so it is removed by hand; stop only removes the link's
        // own listener.
        CommManager.removeDataListener(counter);

        assertTrue(waitFor(this::rtcmRelayed, 5000));

        HpcDiffManager.getInstance().stop();
        assertFalse(HpcDiffManager.getInstance().isConnected());
        assertEquals(EnumConnectStatus.NO_CONNECT, HpcDiffManager.getInstance().getConnectStatus());
        // Stopping the manager also closes the link's socket.
        assertFalse(link.isOpen());
    }

    @Test
    public void aFailingWorkerEndsTheRunAndDropsTheLogin() throws Exception {
        caster = new NtripCasterStub(TABLE, "surveyor", "s3cret").raw(true).start();
        caster.rtcm(new java.io.ByteArrayInputStream(concat(rtcm)));
        DiffTransmission link = link(caster.port(), SocketConnection.ConnectionType.TCP);
        List<NetDiffComm.ConnState> states = new CopyOnWriteArrayList<>();
        link.addStateListener(states::add);
        link.setMountPoint("#007");
        // The login succeeds even though no receiver has been set on the link.
        assertTrue(link.login());
        // no receiver is set, so forwarding the first frame fails in the worker
        link.start();
        // The worker stops running by itself once forwarding fails.
        assertTrue(waitFor(() -> !link.isRunning(), 5000));
        // The last state reported must no longer be logged in.
        assertNotEquals(NetDiffComm.ConnState.LOG_IN, states.get(states.size() - 1));
        link.stop();
    }

    @Test
    public void corsLoginWithAWrongPasswordFails() throws Exception {
        caster = new NtripCasterStub(TABLE, "surveyor", "s3cret").start();
        DiffTransmission link = link(caster.port(), SocketConnection.ConnectionType.TCP);
        // The right user with a wrong password must make login() return false.
        link.setCredentials("surveyor:guess");
        link.setMountPoint("RTCM32");
        assertFalse(link.login());
        // open() succeeded in link(), so the socket is closed here.
        link.close();
    }

    @Test
    public void udpLinkLogsInWithTheGroupsRelaysRtcmAndReleasesTheMulticastLock() throws Exception {
        connectReceiver();
        // on Wi-Fi the UDP login takes the multicast lock
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        // The server expects the receiver's serial, user group 10005 and work group 3, which match
        // the config below.
        udpServer = new ZhdUdpServerStub(18100123L, 10005, 3).rtcm(rtcm).start();
        DiffTransmission link = link(udpServer.port(), SocketConnection.ConnectionType.UDP);
        // as connectServer: serial, user group (version) and work group (channel) of the entry
        DiffServerConfig config = new DiffServerConfig();
        // Stored with leading zeros; the server compares it with 10005.
        config.setVersion("0010005");
        config.setChannel(3);
        // The login info is the numeric serial and the version joined by a colon.
        link.setLoginInfo(ByteUtil.parseLong("18100123") + ":" + config.getVersion());
        link.setMountPointAlias(config.getChannelText());
        assertTrue(link.login());
        assertTrue(udpServer.logins() > 0);
        // A successful UDP login on Wi-Fi holds exactly one multicast lock.
        assertEquals(1, shadowOf(wifi).getActiveLockCount());
        startAsSetRoverDoes(link, 1);

        // The receiver's own GGA must reach the server's uplink within 3 s.
        assertTrue(waitFor(() -> udpServer.uplink().stream().anyMatch(l -> l.contains(RECEIVER_LAT)), 3000));
        assertTrue(waitFor(this::rtcmRelayed, 5000));

        HpcDiffManager.getInstance().stop();
        // Stopping the manager releases the lock the login took.
        assertEquals(0, shadowOf(wifi).getActiveLockCount());
    }

    @Test
    public void cloudLinkStaysBehindTheSdkAccountCheck() {
        DiffTransmission link = new DiffTransmission(app, "127.0.0.1", 8001, SocketConnection.ConnectionType.QIANXUN);
        link.setMountPoint("RTCM32_GGB");
        // Without a cloud account, neither open nor login succeeds on this link type.
        assertFalse(link.open());
        assertFalse(link.login());
    }

    private void connectReceiver() throws InterruptedException {
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:55");
        ((ShadowBluetoothDevice) Shadow.extract(device)).setName("QBOX8-EMU");
        // connect runs on the test thread here, and a single idle afterwards delivers its posted
        // callbacks.
        assertTrue(DeviceManager.getInstance().connect(app, EnumDeviceType.QBOX8, device, new Handler(Looper.getMainLooper())));
        shadowOf(Looper.getMainLooper()).idle();
        // the data path begins behind the end-date check: its hold-back is lifted by hand
        CommManager.getGps().setSuppressOutput(false);
        // the receiver's GGA gives the fix that forwarding (and setRover) wait for
        DeviceManager.getInstance().requestGGA(1);
        // requestGGA(1) asks the receiver for GGA output, and the fix it gives is what the wait
        // checks for.
        assertTrue(waitFor(() -> DeviceManager.getInstance().isPosition(), 5000));
    }

    /** The link as connectServer builds and opens it. */
    private DiffTransmission link(int port, SocketConnection.ConnectionType type) {
        // Every link used here is opened straight away, and the test fails if opening fails.
        DiffTransmission link = new DiffTransmission(app, "127.0.0.1", port, type);
        assertTrue(link.open());
        return link;
    }

    /** The rest of setRover's joins: threshold, GGA listener while running, the receiver, start. */
    private void startAsSetRoverDoes(final DiffTransmission link, int threshold) {
        // Only every threshold-th GGA sentence goes up, so 1 sends them all.
        link.setFilterThreshold(threshold);
        // The static connection is what HpcDiffManager stops and reports on, so it must be set for
        // stop() and isConnected() to see this link.
        CommManager.connection = link;
        link.addStartListener(new LinkConnectedCallback() {
            @Override
            public void onConnected() {
                // The link's GGA listener is attached only while the link runs and detached again
                // when it stops.
                CommManager.addDataListener(link.dataListener);
            }
        });
        link.addStopListener(new LinkDisconnectedCallback() {
            @Override
            public void onDisconnected() {
                CommManager.removeDataListener(link.dataListener);
            }
        });
        // Sets the receiver that relayed RTCM is written to.
        link.setGps(CommManager.getGps());
        link.start();
        // isConnected() follows this status, so it is set before the assertion.
        CommManager.setNetConnectStatus(EnumConnectStatus.CONNECTED);
        assertTrue(HpcDiffManager.getInstance().isConnected());
    }

    /**
     * Whether every RTCM frame reached the receiver whole and in order: in $$GI frames (first
     * parameter byte 2) when the receiver takes them, else raw on its port.
     */
    private boolean rtcmRelayed() {
        ByteArrayOutputStream gi = new ByteArrayOutputStream();
        for (byte[] p : emulator.receivedPayloads("GI")) {
            // Each $$GI payload starts with one parameter byte, which is skipped so the RTCM bytes
            // join up.
            gi.write(p, 1, p.length - 1);
        }
        // Falls back to the raw port bytes when no $$GI frame arrived.
        byte[] got = gi.size() > 0 ? gi.toByteArray() : emulator.receivedBytes();
        int from = 0;
        for (byte[] f : rtcm) {
            // Each search starts where the previous frame ended, which enforces order; frames
            // joined into one write are still found because their bytes stay contiguous.
            from = indexOf(got, f, from);
            if (from < 0) {
                return false;
            }
            from += f.length;
        }
        return true;
    }

    private static int indexOf(byte[] data, byte[] part, int from) {
        for (int i = from; i + part.length <= data.length; i++) {
            // Compares a copy of each window, which is simple but allocates on every offset.
            if (Arrays.equals(Arrays.copyOfRange(data, i, i + part.length), part)) {
                return i;
            }
        }
        return -1;
    }

    private static boolean waitFor(BooleanSupplier condition, long timeoutMs) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMs;
        // The condition is checked first, so one that already holds returns without sleeping.
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                return false;
            }
            Thread.sleep(20);
        }
        return true;
    }

    private static byte[] payload(int length, int seed) {
        byte[] p = new byte[length];
        for (int i = 0; i < length; i++) {
            // Each seed gives a different repeating pattern, wrapped into a byte, so the frames
            // can be told apart in the relayed stream.
            p[i] = (byte) (seed * 31 + i * 7);
        }
        return p;
    }

    private static byte[] concat(List<byte[]> parts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] p : parts) {
            out.write(p, 0, p.length);
        }
        return out.toByteArray();
    }
}

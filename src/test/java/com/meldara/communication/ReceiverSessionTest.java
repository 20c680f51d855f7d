/*
 * Drives DeviceManager through whole receiver sessions: connecting over the emulated Bluetooth
 * serial link or through the phone's own location provider, identity and end-date checks, output
 * requests, settings reads and writes, polling, and link loss. The emulator runs in the background
 * and records every line, frame and payload it receives. Each test therefore checks both what
 * reached the emulator and what DeviceManager and the listeners report. DeviceManager, CommManager
 * and ListenerManager hold process-wide state, so setUp registers the status listener and tearDown
 * disconnects, clears every listener and forces NO_CONNECT before the next test. Blocking calls
 * run on worker threads while waitFor pumps the main looper.
 */
package com.meldara.communication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;

import com.meldara.communication.listener.IConnectStatusListener;
import com.meldara.communication.listener.IPositionListener;
import com.meldara.communication.listener.IPowerListener;
import com.meldara.communication.listener.ISatelliteListener;
import com.meldara.communication.listener.ISignalListener;
import com.meldara.communication.object.BubbleBias;
import com.meldara.communication.object.DiffServerInfo;
import com.meldara.communication.object.EnumCommResult;
import com.meldara.communication.object.EnumConnectStatus;
import com.meldara.communication.object.EnumDeviceType;
import com.meldara.communication.object.EnumGGAStatus;
import com.meldara.communication.object.GpsPoint;
import com.meldara.communication.object.Satellite;
import com.meldara.communication.object.UserInfo;
import com.meldara.communication.object.DataLinKMode;
import com.meldara.stubs.NmeaSentences;
import com.meldara.stubs.ReceiverEmulator;
import com.meldara.stubs.ShadowEmulatedBluetoothDevice;
import com.meldara.stubs.ShadowEmulatedBluetoothSocket;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothDevice;

import java.io.File;
import java.nio.file.Files;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

/**
 * Receiver sessions through DeviceManager, against the SPP receiver emulator and the phone's
 * location shadow.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowEmulatedBluetoothDevice.class, ShadowEmulatedBluetoothSocket.class})
public class ReceiverSessionTest {
    // Position the emulator reports and the NMEA sentences carry. GpsPoint keeps B and L in
    // radians, so the checks convert back with Math.toDegrees before comparing at 1e-6.
    private static final double LAT = 31.2304, LON = 121.4737, HEIGHT = 12.5;

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private Application app;
    private ReceiverEmulator emulator;
    private final DeviceManager dm = DeviceManager.getInstance();
    // Copy-on-write because status callbacks can arrive on worker threads while the test thread
    // reads the list.
    private final List<EnumConnectStatus> statuses = new CopyOnWriteArrayList<>();
    private final IConnectStatusListener statusListener = statuses::add;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Without this grant the Bluetooth calls under test would fail their permission check.
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        // The id given here is what getDeviceId and the operator log must show later.
        emulator = new ReceiverEmulator("18100123", LAT, LON, HEIGHT);
        emulator.start();
        ListenerManager.addDeviceConnectStatusListener(statusListener);
    }

    @After
    public void tearDown() {
        // Disconnecting before the emulator stops ends the session on purpose, not as a dropped
        // link that could start a reconnect.
        dm.disconnect();
        emulator.stop();
        ListenerManager.clearDeviceConnectStatusListeners();
        ListenerManager.clearPositionListener();
        ListenerManager.clearSatelliteListener();
        ListenerManager.clearDevicePowerListener();
        ListenerManager.clearDeviceSignalListener();
        ListenerManager.clearBubbleListener();
        // The connect status lives in static state and would carry into the next test unless it is
        // forced back here.
        CommManager.setConnectStatus(EnumConnectStatus.NO_CONNECT);
    }

    // Every call returns the same emulated device, named so that the shadowed socket reaches the
    // emulator.
    private BluetoothDevice receiver() {
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:55");
        ((ShadowBluetoothDevice) Shadow.extract(device)).setName("QBOX8-EMU");
        return device;
    }

    /** Connects off the main thread, as an app does, while the main looper runs here. */
    private boolean connect(EnumDeviceType type) throws InterruptedException {
        AtomicBoolean ok = new AtomicBoolean(false);
        // The handler is on the main looper, so callbacks that connect posts only run when waitFor
        // idles it.
        Thread connecting = new Thread(() -> ok.set(dm.connect(app, type, receiver(), new Handler(Looper.getMainLooper()))));
        connecting.start();
        // If the thread is still running at the deadline, ok is still false and the connect counts
        // as failed.
        waitFor(() -> !connecting.isAlive(), 20000);
        return ok.get();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds, at most timeoutMs. */
    private static boolean waitFor(BooleanSupplier condition, long timeoutMs) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMs;
        while (System.currentTimeMillis() < end) {
            // Idling before each check lets posted callbacks run first. The final idle and check
            // after the deadline lets a condition met at the last moment still count.
            idle();
            if (condition.getAsBoolean()) {
                return true;
            }
            Thread.sleep(20);
        }
        idle();
        return condition.getAsBoolean();
    }

    @Test
    public void connectReadsIdentityAndEndDateThenSuppressesOutputOfTheExpiredReceiver() throws Exception {
        List<GpsPoint> positions = new CopyOnWriteArrayList<>();
        ListenerManager.addPositionListener((IPositionListener) positions::add);

        assertTrue(connect(EnumDeviceType.QBOX8));
        assertEquals(EnumConnectStatus.CONNECTED, dm.getConnectStatus());
        assertTrue(statuses.contains(EnumConnectStatus.CONNECTED));
        assertEquals("18100123", dm.getDeviceId());
        Calendar end = Calendar.getInstance();
        end.setTime(dm.getExpiredDate());
        assertEquals(2021, end.get(Calendar.YEAR));
        assertEquals(Calendar.JUNE, end.get(Calendar.MONTH));
        // The end date the emulator reports lies in the past, so the receiver counts as expired.
        assertTrue(dm.isOverday());
        assertEquals("7.3", dm.getOemDataVersion());
        // the receiver streams GGA, yet nothing reaches the listeners or the queries while it is expired
        assertTrue(waitFor(() -> emulator.receivedLines().contains("log gpggalong ontime 1"), 2000));
        // Pumps the looper for 1.5 s, so any GGA that got through would already have been
        // delivered before the checks below.
        waitFor(() -> false, 1500);
        assertTrue(positions.isEmpty());
        assertNull(dm.getPosition());
        assertNull(dm.getSatellites());
        assertFalse(dm.isPosition());

        dm.disconnect();
        idle();
        assertEquals(EnumConnectStatus.NO_CONNECT, dm.getConnectStatus());
        // The last status must be NO_CONNECT, not merely one of them, so a late reconnect would
        // fail this check.
        assertEquals(EnumConnectStatus.NO_CONNECT, statuses.get(statuses.size() - 1));
    }

    @Test
    public void cancelConnectStopsTheVerification() throws Exception {
        // Starts as true, so a false value afterwards proves that connect returned false rather
        // than never finishing.
        AtomicBoolean result = new AtomicBoolean(true);
        Thread connecting = new Thread(() -> result.set(
                dm.connect(app, EnumDeviceType.QBOX8, receiver(), new Handler(Looper.getMainLooper()))));
        connecting.start();
        // An SV frame at the emulator shows that verification is under way, which is the point
        // where cancelling must stop it.
        assertTrue(waitFor(() -> emulator.receivedFrames().contains("SV"), 5000));
        dm.cancelConnect();
        connecting.join(10000);
        idle();
        assertFalse(result.get());
        assertEquals(EnumConnectStatus.NO_CONNECT, dm.getConnectStatus());
        assertFalse(statuses.contains(EnumConnectStatus.CONNECTED));
    }

    @Test
    public void systemGnssSendsPositionAndSatellitesToListeners() throws Exception {
        List<GpsPoint> positions = new CopyOnWriteArrayList<>();
        List<ConcurrentHashMap<Integer, Satellite>> satellites = new CopyOnWriteArrayList<>();
        ListenerManager.addPositionListener((IPositionListener) positions::add);
        ListenerManager.addSatelliteListener((ISatelliteListener) satellites::add);

        // With no device given, connect uses the phone's location provider, which the
        // LocationManager shadow feeds below.
        assertTrue(dm.connect(app));
        idle();
        assertTrue(statuses.contains(EnumConnectStatus.CONNECTED));
        LocationManager lm = app.getSystemService(LocationManager.class);
        long now = System.currentTimeMillis();
        // The GSV set comes as one block of CRLF-ended sentences, and each one is simulated as its
        // own NMEA message.
        for (String gsv : NmeaSentences.gsv().split("\r\n")) {
            shadowOf(lm).simulateNmeaMessage(gsv, now);
        }
        shadowOf(lm).simulateNmeaMessage(NmeaSentences.gga(LAT, LON, HEIGHT, 1, new Date(now)), now);

        assertTrue(waitFor(() -> !positions.isEmpty() && !satellites.isEmpty(), 2000));
        assertEquals(LAT, Math.toDegrees(positions.get(0).B), 1e-6);
        assertEquals(LON, Math.toDegrees(positions.get(0).L), 1e-6);
        // Eight is the satellite count in the GSV set from NmeaSentences.
        assertEquals(8, satellites.get(0).size());
        // Only the external receiver carries an end date, so the phone source is not expired.
        assertFalse(dm.isOverday());

        dm.disconnect();
        // Disconnecting resets the device type, so a later session must detect it again.
        assertEquals(EnumDeviceType.UNKNOWN, dm.getDeviceType());
    }

    @Test
    public void registRefusesTheCodeAsTheReceiverAnswers() throws Exception {
        assertTrue(connect(EnumDeviceType.QBOX8));
        // The emulator refuses the code. REGIST_CODE_ERROR passes through, the Wx frame shows the
        // code was sent, and the receiver stays expired.
        assertEquals(EnumCommResult.REGIST_CODE_ERROR, dm.regist("123456789012345678901234"));
        assertTrue(emulator.receivedFrames().contains("Wx"));
        assertTrue(dm.isOverday());
    }

    @Test
    public void outputRequestsReachTheReceiver() throws Exception {
        assertTrue(connect(EnumDeviceType.QBOX8));
        // Connecting itself requests ZDA as "1.0", while requestGGA(2) and requestGSV(5) below
        // write their intervals as 2 and 5 with no decimals.
        assertTrue(emulator.receivedLines().contains("log gpzda ontime 1.0"));
        dm.requestGGA(2);
        dm.requestGSV(5);
        assertTrue(waitFor(() -> emulator.receivedLines().contains("log gpggalong ontime 2")
                && emulator.receivedLines().contains("log gpgsv ontime 5"), 2000));
    }

    @Test
    public void bubbleRequestsReachTheReceiverAndCalibrationIsAnswered() throws Exception {
        List<BubbleBias> bubbles = new CopyOnWriteArrayList<>();
        ListenerManager.addBubbleListener(bubbles::add);
        assertTrue(connect(EnumDeviceType.QBOX8));
        // behind the end-date check: the hold-back is lifted by hand
        CommManager.getGps().setSuppressOutput(false);
        dm.requestBubbleData();
        assertTrue(waitFor(() -> emulator.receivedPayloads("KB").size() == 1, 2000));
        assertEquals(1, emulator.receivedPayloads("KB").get(0)[0]);
        // A non-null position shows that lifting the hold-back lets GGA through as well as bubble
        // data.
        assertTrue(waitFor(() -> !bubbles.isEmpty() && dm.getPosition() != null, 3000));
        // The emulator gives tilt in degrees, 0.5 and -0.3, and BubbleBias carries it in radians.
        assertEquals(Math.toRadians(0.5), bubbles.get(0).X, 1e-9);
        assertEquals(Math.toRadians(-0.3), bubbles.get(0).Y, 1e-9);
        assertEquals(LAT, Math.toDegrees(dm.getPosition().B), 1e-6);
        assertEquals(0, dm.bubbleCalibrate());
        dm.stopBubbleData();
        // The calibration and the stop bring the KB count to three, and the third carries 0.
        assertTrue(waitFor(() -> emulator.receivedPayloads("KB").size() == 3, 2000));
        assertEquals(0, emulator.receivedPayloads("KB").get(2)[0]);
    }

    @Test
    public void commanderReadsTheReceiverSettings() throws Exception {
        assertTrue(connect(EnumDeviceType.QBOX8));
        assertEquals(DataLinKMode.GPRS, dm.getDataLinKMode());
        DiffServerInfo cors = dm.wsh_getCorsPref();
        assertNotNull(cors);
        assertEquals("RTCM32", cors.getMountPoint());
        assertEquals("127.0.0.1", cors.getAddress());
        DiffServerConfig settings = CommManager.getGps().getReceiver().getStatus();
        // A set holding the settings must find their clone, so DiffServerConfig's equals and
        // hashCode must agree for a copy.
        assertTrue(new HashSet<>(Collections.singleton(settings)).contains(settings.clone()));
        assertEquals(EnumGGAStatus.GGASTATUSOPEN, dm.getDeviceGGAStatus());
        // Writing 0 turns the receiver's GGA output off, which reads back as GGASTATUSCLOSE.
        assertTrue(dm.setDeviceGGA((byte) 0));
        assertEquals(EnumGGAStatus.GGASTATUSCLOSE, dm.getDeviceGGAStatus());
    }

    @Test
    public void dataLinkWithShortCredentialsOnAnExtendedFrameIsWrittenBack() throws Exception {
        assertTrue(connect(EnumDeviceType.QBOX8));
        ZhdGpsProtocol rx = CommManager.getGps().getReceiver();
        // Set by hand, so that readDataLink and writeDataLink run with the GS third command code
        // on a locked rover record.
        rx.getRoverInfo().setLocked(true);
        rx.getRoverInfo().getStatus().thirdCode = CommandCodes.ThirdCommand.GS_COMMAND.getCode();
        for (double version : new double[]{8.0, 5.1}) { // the compat frames, then the series A ones
            rx.getRoverInfo().setFirmwareVersion(version);
            AtomicBoolean ok = new AtomicBoolean(false);
            // Both calls wait for receiver replies, so they run off the main thread while waitFor
            // pumps the looper. writeDataLink only runs if the read succeeded.
            Thread link = new Thread(() -> ok.set(rx.readDataLink() && rx.writeDataLink()));
            link.start();
            waitFor(() -> !link.isAlive(), 20000);
            assertTrue(ok.get());
        }
        // Checks the write from the last pass, at firmware 5.1: a 190-byte payload with the short
        // credential "rover" in bytes 59 to 63.
        byte[] written = emulator.receivedPayloads("GC").get(emulator.receivedPayloads("GC").size() - 1);
        assertEquals(190, written.length);
        assertEquals("rover", new String(written, 59, 5, "US-ASCII"));
    }

    @Test
    public void powerAndSignalPollingReachTheirListeners() throws Exception {
        // -1 is never a real reading, so the wait cannot pass before the first poll arrives.
        AtomicInteger power = new AtomicInteger(-1);
        AtomicInteger signal = new AtomicInteger(-1);
        ListenerManager.addDevicePowerListener((IPowerListener) power::set);
        ListenerManager.addDeviceSignalListener((ISignalListener) signal::set);
        emulator.setPower(54);
        emulator.setSignal(17);
        // Connecting as QBOX8_U starts the polling, which the emulator answers with 54 and 17.
        assertTrue(connect(EnumDeviceType.QBOX8_U));
        assertTrue(waitFor(() -> power.get() == 54 && signal.get() == 17, 3000));
    }

    @Test
    public void trackCacheAndUserTableCommandsReachTheReceiver() throws Exception {
        assertTrue(connect(EnumDeviceType.QBOX8_U));
        assertTrue(dm.upLoadTrack(5));
        assertTrue(dm.cleanCache());
        // SR payloads come in call order: upLoadTrack(5) sends 3, 1, 5, and cleanCache sends 3 as
        // its second byte.
        List<byte[]> sr = emulator.receivedPayloads("SR");
        assertEquals(3, sr.get(0)[0]);
        assertEquals(1, sr.get(0)[1]);
        assertEquals(5, sr.get(0)[2]);
        assertEquals(3, sr.get(1)[1]);

        assertTrue(dm.addUser(new UserInfo("alice", "a1")));
        assertTrue(dm.addUser(new UserInfo("bob", "b2")));
        assertTrue(dm.addUser(new UserInfo("carol", "c3")));
        // Deleting by name removes the middle entry. The list keeps the other two in the order
        // they were added, with their passwords.
        assertTrue(dm.deleteUser("bob"));
        List<UserInfo> users = dm.getUserList();
        assertEquals(2, users.size());
        assertEquals("alice", users.get(0).getUsername());
        assertEquals("a1", users.get(0).getPassword());
        assertEquals("carol", users.get(1).getUsername());
    }

    @Test
    public void initLogWritesTheOperatorLog() throws Exception {
        File dir = tmp.newFolder("logs");
        // initLog must come before connect, so that the device check is written to the file.
        dm.initLog(app, dir);
        assertTrue(connect(EnumDeviceType.QBOX8));
        File log = new File(dir, "zhd_comm_operator.txt");
        assertTrue(log.exists());
        assertTrue(new String(Files.readAllBytes(log.toPath()), "UTF-8").contains("device checked : 18100123"));
    }

    @Test
    public void lostLinkReconnects() throws Exception {
        assertTrue(connect(EnumDeviceType.QBOX8));
        // The emulator cuts the link but accepts a new one, so the session passes through
        // RECONNECTING and back to CONNECTED.
        emulator.dropLink();
        assertTrue(waitFor(() -> statuses.contains(EnumConnectStatus.RECONNECTING), 3000));
        assertTrue(waitFor(() -> dm.getConnectStatus() == EnumConnectStatus.CONNECTED, 5000));
        assertTrue(dm.isConnected());
    }

    @Test
    public void unreachableReceiverFailsTheConnect() throws Exception {
        // With the emulator stopped before connecting, the socket has nothing to reach.
        emulator.stop();
        assertFalse(connect(EnumDeviceType.QBOX8));
        assertEquals(EnumConnectStatus.NO_CONNECT, dm.getConnectStatus());
        assertFalse(dm.isConnected());
    }

    @Test
    public void refusedReconnectEndsTheSession() throws Exception {
        assertTrue(connect(EnumDeviceType.QBOX8));
        // With true, the emulator also refuses the reconnect, so the session must give up and
        // reset the device type.
        emulator.dropLink(true);
        assertTrue(waitFor(() -> statuses.contains(EnumConnectStatus.RECONNECTING), 3000));
        assertTrue(waitFor(() -> dm.getConnectStatus() == EnumConnectStatus.NO_CONNECT && !dm.isConnected(), 5000));
        assertEquals(EnumDeviceType.UNKNOWN, dm.getDeviceType());
    }
}

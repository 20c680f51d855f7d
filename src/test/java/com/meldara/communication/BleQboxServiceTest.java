/*
 * Connects a QBOX5 over BLE through DeviceManager in setUp, then binds ServiceBleComm again as an
 * app would, which reaches the instance the library already started. The tests then drive the
 * emulated device through DeviceManager queries, through service methods, and through the
 * BleConnection port. Blocking library calls go through offMain, and polling goes through waitFor,
 * so the test thread keeps idling Robolectric's paused main looper while it waits. Status and GGA
 * listeners registered in setUp collect callbacks. tearDown disconnects, unbinds, stops the
 * emulator and resets every static listener list and the shared connect status, because
 * DeviceManager, ListenerManager and CommManager keep state across tests.
 */
package com.meldara.communication;

import static org.junit.Assert.assertArrayEquals;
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
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import com.meldara.communication.listener.IConnectStatusListener;
import com.meldara.communication.listener.IDataListener;
import com.meldara.communication.listener.INmeaListener;
import com.meldara.communication.listener.IReconnectListener;
import com.meldara.communication.object.EnumConnectStatus;
import com.meldara.communication.object.EnumDeviceType;
import com.meldara.communication.object.FileInfo;
import com.meldara.communication.object.GpsPoint;
import com.meldara.stubs.BleQboxEmulator;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothDevice;

import java.nio.charset.StandardCharsets;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/**
 * BLE Qbox sessions: DeviceManager binds ServiceBleComm (a real bound service) for a QBOX5 and
 * drives the emulated Qbox through it.
 */
@RunWith(RobolectricTestRunner.class)
public class BleQboxServiceTest {
    /**
     * The emulator reports this fixed position, and the output test checks the decoded position
     * against LAT and LON to 1e-6 degrees.
     */
    private static final double LAT = 31.2304, LON = 121.4737, HEIGHT = 12.5;
    /**
     * The emulator reports this serial, and dm.getDeviceId() must return it unchanged.
     */
    private static final String SERIAL = "52100077";

    private Application app;
    private BleQboxEmulator emulator;
    /**
     * DeviceManager is a process-wide singleton, so anything a test leaves connected would carry
     * into the next test unless tearDown resets it.
     */
    private final DeviceManager dm = DeviceManager.getInstance();
    /**
     * Callbacks append here while the test thread reads, so a copy-on-write list keeps iteration
     * from seeing concurrent modification.
     */
    private final List<EnumConnectStatus> statuses = new CopyOnWriteArrayList<>();
    private final IConnectStatusListener statusListener = statuses::add;
    private final List<byte[]> gga = new CopyOnWriteArrayList<>();
    /**
     * The test keeps its own binding so that tearDown can unbind it; it stays null if setUp fails
     * before bound().
     */
    private ServiceConnection binding;
    private ServiceBleComm service;

    @Before
    public void setUp() throws Exception {
        // With this property Robolectric creates the real ServiceBleComm on bindService and hands
        // out its binder, and it must be set before connect binds the service.
        System.setProperty("robolectric.bindRealServices", "true");
        app = RuntimeEnvironment.getApplication();
        // BLE calls on recent Android levels need BLUETOOTH_CONNECT, so the shadow application is
        // granted it up front.
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:66");
        ((ShadowBluetoothDevice) Shadow.extract(device)).setName("QBOX5-EMU");
        // The emulator is started before connect so that the GATT link has something answering on
        // the device's address.
        emulator = new BleQboxEmulator(device, SERIAL, false, LAT, LON, HEIGHT);
        emulator.start();
        // Both listeners are registered before connect so that the CONNECTED status and every GGA
        // sentence from the first one on are captured.
        ListenerManager.addDeviceConnectStatusListener(statusListener);
        ListenerManager.addGGAListener((IDataListener) gga::add);
        // connect blocks until the session is open, so it runs off the main thread while the
        // looper keeps being idled, and it must report success.
        assertTrue(offMain(() -> dm.connect(app, EnumDeviceType.QBOX5, device, new Handler(Looper.getMainLooper()))));
        // Binds a second client to the already running service, so later calls act on the same
        // session that dm opened.
        service = bound();
    }

    @After
    public void tearDown() throws Exception {
        // disconnect is also a blocking call, so it goes through offMain like connect did.
        offMain(() -> {
            dm.disconnect();
            return null;
        });
        if (binding != null) {
            app.unbindService(binding);
        }
        // The unbind and disconnect callbacks posted to the main looper run before the emulator
        // goes away.
        idle();
        emulator.stop();
        ListenerManager.clearDeviceConnectStatusListeners();
        ListenerManager.clearNmeaListeners();
        ListenerManager.clearDataListener();
        ListenerManager.clearGGAListener();
        ListenerManager.clearDeviceReconnectListener();
        // The connect status is static in CommManager, so it is forced back to NO_CONNECT for the
        // next test.
        CommManager.setConnectStatus(EnumConnectStatus.NO_CONNECT);
        System.clearProperty("robolectric.bindRealServices");
    }

    /** The service the library bound, as an app binding it reaches it. */
    private ServiceBleComm bound() {
        // A one-element array lets the anonymous connection hand its result out, since captured
        // locals must be effectively final.
        final ServiceBleComm[] s = new ServiceBleComm[1];
        binding = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder binder) {
                // The binder is the service's own MyBinder, so casting it gives direct access to
                // the running instance.
                s[0] = ((ServiceBleComm.MyBinder) binder).getService();
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
            }
        };
        // BIND_AUTO_CREATE is harmless here because the service already exists; bindService must
        // still report success.
        assertTrue(app.bindService(new Intent(app, ServiceBleComm.class), binding, Context.BIND_AUTO_CREATE));
        // Robolectric delivers onServiceConnected through the main looper, so nothing lands in
        // s[0] until it is idled.
        idle();
        assertNotNull(s[0]);
        return s[0];
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs a blocking call on another thread while the main looper runs, as on a device. */
    private static <T> T offMain(Callable<T> call) throws Exception {
        // A FutureTask carries both the return value and any exception from the worker thread back
        // to get().
        FutureTask<T> task = new FutureTask<>(call);
        new Thread(task, "ble-test-call").start();
        // This 40 s cap bounds the loop; if the call is still running afterwards, get() below
        // throws a TimeoutException instead of hanging the test.
        long end = System.currentTimeMillis() + 40000;
        while (!task.isDone() && System.currentTimeMillis() < end) {
            idle();
            Thread.sleep(10);
        }
        // One more idle runs anything the call posted just before it finished.
        idle();
        // The one-second wait only matters when the 40 s cap ran out; exceptions thrown by the
        // call come back wrapped in ExecutionException.
        return task.get(1, TimeUnit.SECONDS);
    }

    private static boolean waitFor(BooleanSupplier condition) throws InterruptedException {
        // The default is a 5 s timeout for conditions that need no longer wait.
        return waitFor(condition, 5000);
    }

    private static boolean waitFor(BooleanSupplier condition, long timeoutMs) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMs;
        while (System.currentTimeMillis() < end) {
            // Idling before each check delivers main-looper callbacks, which may be what makes the
            // condition true.
            idle();
            if (condition.getAsBoolean()) {
                return true;
            }
            Thread.sleep(20);
        }
        // Returns false on timeout, so callers can assert a condition both ways, including that
        // something did not happen within a window.
        return false;
    }

    private GpsPoint point() {
        // Reads the fix straight from the service's data analyzer, which has it even while the
        // output hold-back keeps dm.getPosition() null, so tests can wait for a fix before lifting
        // it.
        return (GpsPoint) service.getDataAnalyzer().getResult().getGpsPoint().value;
    }

    @Test
    public void openReadsIdentityAndPastEndDateAndTheDeviceIsOverday() throws Exception {
        assertEquals(EnumConnectStatus.CONNECTED, dm.getConnectStatus());
        assertTrue(statuses.contains(EnumConnectStatus.CONNECTED));
        assertTrue(dm.isOnline());
        assertEquals(SERIAL, dm.getDeviceId());
        // These values are the versions the emulator reports, and they are compared as doubles
        // within 1e-6.
        assertEquals(1.2, dm.getFirmwareVersion(), 1e-6);
        assertEquals(2.0, dm.getHardwareVersion(), 1e-6);
        // The power level is changed after connect, and getPowerRate asks the device again, so the
        // call is blocking and must see 64.
        emulator.setPower(64);
        assertEquals(64, (int) offMain(dm::getPowerRate));
        Calendar end = Calendar.getInstance();
        end.setTime(dm.getExpiredDate());
        assertEquals(2021, end.get(Calendar.YEAR));
        assertEquals(Calendar.JUNE, end.get(Calendar.MONTH));
        assertEquals(30, end.get(Calendar.DAY_OF_MONTH));
        // The emulator's GPS date lies after its end date, and that ordering is what makes
        // isOverday() true.
        assertTrue(dm.getGpsDate().after(dm.getExpiredDate()));
        assertTrue(dm.isOverday());
    }

    @Test
    public void outputIsHeldBackUntilTheCheckIsLiftedThenReachesTheQueriesAndListeners() throws Exception {
        // NMEA lines and raw data frames are collected separately from the GGA list set up in
        // setUp.
        List<String> nmea = new CopyOnWriteArrayList<>();
        List<byte[]> data = new CopyOnWriteArrayList<>();
        ListenerManager.addNmeaListener((INmeaListener) nmea::add);
        ListenerManager.addDataListener((IDataListener) data::add);
        // The receiver is past its end date: from the start nothing of its output reaches the app.
        assertTrue(waitFor(() -> point().isPositioned()));
        assertTrue(dm.isOverday());
        assertNull(dm.getPosition());
        assertNull(dm.getSatellites());
        assertTrue(gga.isEmpty() && nmea.isEmpty() && data.isEmpty());

        // behind the end-date check: the hold-back is lifted by hand
        CommManager.getGps().setSuppressOutput(false);
        // Waits for both the device-level fix and a GGA line on the NMEA listener, which shows the
        // hold-back is gone on both paths.
        assertTrue(waitFor(() -> dm.isPosition() && nmea.stream().anyMatch(l -> l.startsWith("$GPGGA"))));
        GpsPoint p = dm.getPosition();
        // B and L are held in radians and converted back to degrees for the comparison.
        assertEquals(LAT, Math.toDegrees(p.B), 1e-6);
        assertEquals(LON, Math.toDegrees(p.L), 1e-6);
        assertEquals(0.021, p.HRms, 1e-6);
        // The emulator tracks eight satellites, and the full set may arrive over several
        // sentences, hence the wait.
        assertTrue(waitFor(() -> dm.getSatellites() != null && dm.getSatellites().size() == 8));
        // 17 is a lookup key rather than a position, since only eight entries are held.
        assertEquals(71, dm.getSatellites().get(17).Elevation);
        // Each line reaches listeners with its CRLF terminator intact.
        assertTrue(nmea.stream().allMatch(l -> l.endsWith("\r\n")));
        assertTrue(nmea.stream().anyMatch(l -> l.startsWith("$GNZDA")));
        // The data listener also gets the device's own "$$V" frames as raw ASCII bytes, not just
        // NMEA.
        assertTrue(waitFor(() -> data.stream().anyMatch(d -> new String(d, StandardCharsets.US_ASCII).startsWith("$$V"))));
    }

    @Test
    public void lostGattLinkReconnectsAndTheSessionGoesOn() throws Exception {
        List<Boolean> results = new CopyOnWriteArrayList<>();
        ListenerManager.addDeviceReconnectListener(new IReconnectListener() {
            @Override
            public void onStart() {
            }

            @Override
            public void onResult(boolean ret) {
                results.add(ret);
            }
        });
        // The connection count is taken first so the assertion below can prove a fresh GATT
        // connection was made.
        int connections = emulator.connections();
        emulator.dropLink();
        // the drop comes with an error status and closes the link at once
        assertFalse(CommManager.getGps().getPort().isOpen());
        // The status listener must see RECONNECTING within 10 s.
        assertTrue(waitFor(() -> statuses.contains(EnumConnectStatus.RECONNECTING), 10000));
        // Reconnecting may take several attempts, so the result is given up to 30 s.
        assertTrue(waitFor(() -> !results.isEmpty(), 30000));
        assertTrue(results.get(0));
        assertTrue(emulator.connections() > connections);
        assertEquals(EnumConnectStatus.CONNECTED, dm.getConnectStatus());
    }

    @Test
    public void writeRegistCodeIsRefused() throws Exception {
        String code = "123456789012345678901234";
        // A code of the wrong length is refused without checking what the device got.
        assertFalse(offMain(() -> service.writeRegistCode("12345")));
        assertFalse(offMain(() -> service.writeRegistCode(code)));
        // frames() and payloads() share one index, so the position of the first "Wx" frame picks
        // its payload.
        int at = emulator.frames().indexOf("Wx");
        assertTrue(at >= 0);
        // The full 24-character code went out as ASCII even though the call reported failure.
        assertArrayEquals(code.getBytes(StandardCharsets.US_ASCII), emulator.payloads().get(at));
        // A refused code leaves the end-date state as it was.
        assertTrue(dm.isOverday());
    }

    @Test
    public void powerOffSendsTheCommand() throws Exception {
        // powerOff returns the bytes it sent, which start with the "$$SG" command.
        byte[] sent = offMain(() -> service.powerOff());
        assertEquals("$$SG", new String(sent, 0, 4, StandardCharsets.US_ASCII));
        // The emulator must see the SG command exactly three times, and the wait covers sends that
        // follow the return.
        assertTrue(waitFor(() -> Collections.frequency(emulator.frames(), "SG") == 3));
    }

    @Test
    public void staticFileCommandsAreAnswered() throws Exception {
        emulator.addFile("0077A001.STH", Date.from(java.time.Instant.parse("2024-03-05T23:31:47Z")), 12345);
        // The only file at this point is the one added above, so the list must hold exactly one.
        List<FileInfo> files = offMain(() -> service.getStaticFiles(0, 8));
        assertEquals(1, files.size());
        assertEquals("0077A001.STH", files.get(0).getName());
        assertEquals(12345, files.get(0).getSize());
        // the list shows the time 8 h on, carried into the next day, and seconds in steps of two
        assertEquals(6, files.get(0).getTime().getDate());
        assertEquals(7, files.get(0).getTime().getHours());
        assertEquals(31, files.get(0).getTime().getMinutes());
        assertEquals(46, files.get(0).getTime().getSeconds());

        // A result byte of 0 is what a successful start returns.
        assertEquals(Byte.valueOf((byte) 0), offMain(() -> service.startStatic("TEST01")));
        assertNotNull(offMain(() -> service.refreshStatic()));
        assertTrue(offMain(() -> service.stopStatic()));
        // Stopping the session leaves its file on the device, so the list holds two.
        assertEquals(2, offMain(() -> service.getStaticFiles(0, 8)).size());
        assertTrue(offMain(() -> service.deleteStaticFile(new String[]{"TEST01"})));
        // After deleting TEST01 only the file added first remains.
        files = offMain(() -> service.getStaticFiles(0, 8));
        assertEquals(1, files.size());
        assertEquals("0077A001.STH", files.get(0).getName());
    }

    @Test
    public void sendCorsDataWritesTheCorrections() throws Exception {
        byte[] rtcm = {(byte) 0xD3, 0x00, 0x04, 0x3E, (byte) 0xD0, 0x00, 0x01, 0x11, 0x22, 0x33};
        // The corrections are sent only once the analyzer has a fix.
        assertTrue(waitFor(() -> point().isPositioned()));
        service.sendCorsData(rtcm);
        // The ten bytes must reach the emulator as one contiguous run, outside its command frames.
        assertTrue(waitFor(() -> indexOf(emulator.otherBytes(), rtcm) >= 0));
    }

    @Test
    public void closeEndsTheLinkAndItsWatch() throws Exception {
        int connections = emulator.connections();
        offMain(() -> {
            dm.disconnect();
            return null;
        });
        // After disconnect the status and isOnline() change at once, with no wait.
        assertEquals(EnumConnectStatus.NO_CONNECT, dm.getConnectStatus());
        assertFalse(dm.isOnline());
        // The frame count is taken right after disconnect, so any later heartbeat frame would
        // raise it.
        int frames = emulator.frames().size();
        // The link watch (every 5 s) and the heartbeat stay stopped: no reconnect, no $$SV.
        assertFalse(waitFor(() -> emulator.connections() > connections || emulator.frames().size() > frames, 6000));
    }

    @Test
    public void writesWhileOneIsPendingAreSentAfterItsConfirmation() throws Exception {
        // Works on the port directly, below the service, to exercise its write queue.
        BleConnection comm = (BleConnection) CommManager.getGps().getPort();
        // The emulator withholds write confirmations from here on, so the first write stays
        // pending.
        emulator.holdWrites();
        comm.writeBytes("first".getBytes(StandardCharsets.US_ASCII));
        // written while the first is pending: the twelfth forces a send, which the stack refuses
        for (int k = 0; k < 12; k++) {
            comm.writeBytes(String.format("next%02d", k).getBytes(StandardCharsets.US_ASCII));
        }
        // Releases the held confirmations one at a time until none are left, each one letting a
        // queued write go out.
        while (emulator.confirmWrite()) {
        }
        // All twelve queued writes must arrive, including any the stack refused while the first
        // write was pending.
        for (int k = 0; k < 12; k++) {
            byte[] part = String.format("next%02d", k).getBytes(StandardCharsets.US_ASCII);
            assertTrue(waitFor(() -> indexOf(emulator.otherBytes(), part) >= 0));
        }
    }

    /** Live threads of the service: its link watch and heartbeat. */
    private static int serviceThreads() {
        // Counts threads whose stack is inside run() of a nested class of ServiceBleComm, which
        // matches the '$' in nested class names; break counts each thread only once.
        int n = 0;
        for (StackTraceElement[] stack : Thread.getAllStackTraces().values()) {
            for (StackTraceElement s : stack) {
                if (s.getClassName().startsWith(ServiceBleComm.class.getName() + "$") && s.getMethodName().equals("run")) {
                    n++;
                    break;
                }
            }
        }
        return n;
    }

    @Test
    public void unbindEndsTheLinkWatchAndHeartbeat() throws Exception {
        // one never initialised has no link to release
        assertFalse(Robolectric.setupService(ServiceBleComm.class).onUnbind(new Intent(app, ServiceBleComm.class)));
        // A baseline taken before unbinding proves that no reconnect happens afterwards.
        int connections = emulator.connections();
        // as when its last client unbinds
        service.onUnbind(new Intent(app, ServiceBleComm.class));
        // The 7 s allows a thread to notice the stop on its next periodic wake-up.
        assertTrue(waitFor(() -> serviceThreads() == 0, 7000));
        // Unbinding must not start a new GATT connection.
        assertEquals(connections, emulator.connections());
    }

    @Test
    public void openAfterCancelKeepsOneLinkWatchAndOneHeartbeat() throws Exception {
        // Cancelling and reopening on the same instance must not leave the old watch and heartbeat
        // running next to the new ones.
        service.cancelConnect();
        assertTrue(offMain(service::open));
        // Exactly two, one link watch and one heartbeat; a leftover pair would make it four.
        assertTrue(waitFor(() -> serviceThreads() == 2, 7000));
    }

    private static int indexOf(byte[] all, byte[] part) {
        // Brute-force search that returns the first offset where part occurs, or -1; an empty part
        // matches at 0.
        for (int i = 0; i + part.length <= all.length; i++) {
            boolean same = true;
            for (int k = 0; k < part.length && same; k++) {
                same = all[i + k] == part[k];
            }
            if (same) {
                return i;
            }
        }
        return -1;
    }
}

/*
 * Runs a scripted receiver session and prints what a host app would see at each step. A
 * ReceiverEmulator is started, and print-only status, position and satellite listeners are
 * registered with ListenerManager. The DeviceManager singleton then connects the emulated
 * Bluetooth receiver on a worker thread, while the test thread keeps idling the main looper so
 * messages posted to the main Handler are handled. After the device facts are read and one output
 * request is sent, the session switches to the phone's own GNSS, pushes GSV and GGA sentences
 * through the LocationManager shadow, and disconnects. Queued main-looper work runs only inside
 * idle(), so each idle() call marks where listener output can appear.
 */
package com.meldara.examples;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;

import com.meldara.communication.DeviceManager;
import com.meldara.communication.ListenerManager;
import com.meldara.communication.listener.IConnectStatusListener;
import com.meldara.communication.listener.IPositionListener;
import com.meldara.communication.listener.ISatelliteListener;
import com.meldara.communication.object.EnumConnectStatus;
import com.meldara.communication.object.EnumDeviceType;
import com.meldara.communication.object.GpsPoint;
import com.meldara.communication.object.Satellite;
import com.meldara.stubs.NmeaSentences;
import com.meldara.stubs.ReceiverEmulator;
import com.meldara.stubs.ShadowEmulatedBluetoothDevice;
import com.meldara.stubs.ShadowEmulatedBluetoothSocket;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothDevice;

import java.util.Date;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * A receiver session, run under Robolectric (examples/run.sh): connects the emulated Bluetooth
 * receiver, prints what it reports, sends one output request, then connects the phone's own GNSS,
 * feeds two NMEA fixes through the location shadow and prints what the listeners receive.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowEmulatedBluetoothDevice.class, ShadowEmulatedBluetoothSocket.class})
public class ReceiverSessionExample {

    @Test
    public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The permission is granted before any Bluetooth call in the session.
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        // The emulator is started before the connect attempt, which reaches it through the
        // shadowed device and socket named in @Config.
        ReceiverEmulator receiver = new ReceiverEmulator("18100123", 31.2304, 121.4737, 12.5);
        receiver.start();

        ListenerManager.addDeviceConnectStatusListener(new IConnectStatusListener() {
            @Override
            public void onChanged(EnumConnectStatus status) {
                System.out.println("status listener: " + status);
            }
        });
        ListenerManager.addPositionListener(new IPositionListener() {
            @Override
            public void onReceived(GpsPoint p) {
                // B and L go through Math.toDegrees, so the listener gets them in radians: 0.54507
                // rad prints as about 31.2304. H is printed as it comes.
                System.out.printf("position listener: lat %.6f lon %.6f h %.2f%n", Math.toDegrees(p.B), Math.toDegrees(p.L), p.H);
            }
        });
        ListenerManager.addSatelliteListener(new ISatelliteListener() {
            @Override
            public void onReceived(ConcurrentHashMap<Integer, Satellite> satellites) {
                // Prints the map's size and its Integer keys, one key per satellite entry.
                System.out.println("satellite listener: " + satellites.size() + " satellites " + satellites.keySet());
            }
        });

        DeviceManager dm = DeviceManager.getInstance();
        // The device's name is set on its Robolectric shadow before connect reads the device.
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:55");
        ((ShadowBluetoothDevice) Shadow.extract(device)).setName("QBOX8-EMU");
        // connect blocks while it verifies the receiver: an app calls it off the main thread,
        // whose looper delivers the status changes meanwhile.
        AtomicBoolean result = new AtomicBoolean(false);
        // The result comes back through an AtomicBoolean because the lambda cannot assign a local
        // of this method.
        Thread connecting = new Thread(() -> result.set(
                dm.connect(app, EnumDeviceType.QBOX8, device, new Handler(Looper.getMainLooper()))));
        connecting.start();
        // Each 20 ms pass drains the main looper, so status changes reach the listener while
        // connect is still running rather than all at the end.
        while (connecting.isAlive()) {
            idle();
            Thread.sleep(20);
        }
        // One last idle after the thread ends handles the messages it posted just before
        // finishing.
        idle();
        // Read only after isAlive() turned false, so the value the thread set is visible here.
        boolean connected = result.get();
        System.out.println("Bluetooth receiver connect: " + connected + ", status " + dm.getConnectStatus());
        System.out.println("device id: " + dm.getDeviceId());
        System.out.println("expiry date: " + dm.getExpiredDate());
        System.out.println("isOverday: " + dm.isOverday());
        // The 300 ms pause gives the request time to reach the emulator before the last line it
        // received is printed.
        dm.requestGGA(1);
        Thread.sleep(300);
        idle();
        // With nothing received, get(size - 1) on the empty list throws IndexOutOfBoundsException.
        System.out.println("receiver got: " + receiver.receivedLines().get(receiver.receivedLines().size() - 1));

        // The one-argument connect switches to the phone's own GNSS. It is printed before the
        // idle, so any status messages it posts reach the listener after this line.
        System.out.println("SYSTEM connect: " + dm.connect(app));
        idle();
        LocationManager lm = app.getSystemService(LocationManager.class);
        // Each row's three values go to NmeaSentences.gga, with the same timestamp used for that
        // row's GSV sentences.
        double[][] fixes = {{22.5431, 114.0579, 35.2}, {22.5432, 114.0581, 35.4}};
        for (double[] fix : fixes) {
            long now = System.currentTimeMillis();
            // gsv() returns several sentences joined by CRLF; each one is fed to
            // simulateNmeaMessage on its own.
            for (String gsv : NmeaSentences.gsv().split("\r\n")) {
                shadowOf(lm).simulateNmeaMessage(gsv, now);
            }
            shadowOf(lm).simulateNmeaMessage(NmeaSentences.gga(fix[0], fix[1], fix[2], 1, new Date(now)), now);
            // Idling after each fix lets its callbacks run before the next fix is fed in.
            idle();
        }
        dm.disconnect();
        // The idle lets the disconnect's status message reach the listener before the final status
        // is printed.
        idle();
        System.out.println("after disconnect: " + dm.getConnectStatus());
        receiver.stop();
    }

    // Runs the tasks waiting on the main looper, the thread that handles the Handler messages used
    // in this session.
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}

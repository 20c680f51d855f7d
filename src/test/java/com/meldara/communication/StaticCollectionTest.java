/*
 * Records static data through StaticCollectionManager on a receiver connected in setUp. It checks
 * the manager's results and the parameter bytes of the FJ, FC, FS and FD frames the emulator
 * received. Status, start, stop, file list and delete run in sequence, because each step reads the
 * state the previous one left in the emulator. tearDown clears CommManager's static collection
 * status, its backup and the connect status, because the manager is a singleton and would carry
 * them into the next test.
 */
package com.meldara.communication;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.os.Handler;
import android.os.Looper;

import com.meldara.communication.object.EnumCommResult;
import com.meldara.communication.object.EnumConnectStatus;
import com.meldara.communication.object.EnumDeviceType;
import com.meldara.communication.object.FileInfo;
import com.meldara.stubs.ReceiverEmulator;
import com.meldara.stubs.ShadowEmulatedBluetoothDevice;
import com.meldara.stubs.ShadowEmulatedBluetoothSocket;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothDevice;

import java.util.Date;
import java.util.List;

/** Static (PPK) recording through StaticCollectionManager against the emulated receiver (issue 9). */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowEmulatedBluetoothDevice.class, ShadowEmulatedBluetoothSocket.class})
public class StaticCollectionTest {
    private ReceiverEmulator emulator;
    private final StaticCollectionManager manager = StaticCollectionManager.getInstance();

    @Before
    public void setUp() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        emulator = new ReceiverEmulator("18100123", 31.2304, 121.4737, 12.5);
        emulator.start();
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:55");
        ((ShadowBluetoothDevice) Shadow.extract(device)).setName("QBOX8-EMU");
        // Connects on the test thread, and idling afterwards runs the callbacks that the connect
        // posted to the main looper.
        assertTrue(DeviceManager.getInstance().connect(app, EnumDeviceType.QBOX8, device, new Handler(Looper.getMainLooper())));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @After
    public void tearDown() {
        DeviceManager.getInstance().disconnect();
        emulator.stop();
        CommManager.statusCollection = null;
        CommManager.statusCollectionBackup = null;
        CommManager.setConnectStatus(EnumConnectStatus.NO_CONNECT);
    }

    @Test
    public void statusStartStopFileListAndDelete() {
        // a file left by an earlier recording, started 2024-03-05 10:31:46 UTC (receiver time)
        emulator.addFile("PRE00001.STH", new Date(1709634706000L), 8192);
        assertEquals(EnumCommResult.OK, manager.requestStatus());
        assertFalse(manager.getStatus().isRecording());

        // The same call with a hyphen in the name is refused with PARAM_WRONG, and no recording
        // starts.
        assertEquals(EnumCommResult.PARAM_WRONG, manager.startStaticCollection(5, 10, 1.0f, "ST-001", false));
        assertEquals(EnumCommResult.OK, manager.startStaticCollection(5, 10, 1.0f, "ST001", false));
        assertTrue(manager.getStatus().isRecording());
        assertEquals("ST001", manager.getStatus().getFileName());
        // interval and cutoff in $$FJ, then name (space padded) and upload interval in ms in $$FC
        assertArrayEquals(new byte[]{5, 10}, last("FJ", 2));
        // The name ST001 is padded with spaces to eight bytes, then 1.0f s is sent as 1000 ms, low
        // byte first.
        assertArrayEquals(new byte[]{'S', 'T', '0', '0', '1', ' ', ' ', ' ', (byte) 0xE8, 0x03}, last("FC", 10));

        assertEquals(EnumCommResult.OK, manager.stopStaticCollection());
        assertFalse(manager.getStatus().isRecording());
        // FS is the stop frame the emulator must have received.
        assertTrue(emulator.receivedFrames().contains("FS"));

        List<FileInfo> files = manager.requestStaticFileList();
        // The file recorded above joins the earlier one and is listed after it with the .STH
        // extension.
        assertEquals(2, files.size());
        assertEquals("PRE00001.STH", files.get(0).getName());
        // The deprecated Date constructor takes the year less 1900 and a zero-based month in local
        // time, so the listed time is compared field by field in the default zone.
        assertEquals(new Date(124, 2, 5, 10, 31, 46), files.get(0).getTime());
        assertEquals(8192, files.get(0).getSize());
        assertEquals("ST001.STH", files.get(1).getName());

        assertEquals(EnumCommResult.OK, manager.requestDeleteStaticFile(new String[]{"ST001.STH"}));
        // Deletion sends the name without its extension, padded with spaces to eight bytes.
        assertArrayEquals("ST001   ".getBytes(), last("FD", 8));
        files = manager.requestStaticFileList();
        assertEquals(1, files.size());
        assertEquals("PRE00001.STH", files.get(0).getName());
    }

    @Test
    public void statusOfALongRecordingGivesItsFullSize() {
        assertEquals(EnumCommResult.OK, manager.startStaticCollection(5, 10, 1.0f, "ST002", false));
        // At one epoch a second, 70000 s of recording gives 70001 epochs. That is above 65535, so
        // the size is only whole if its third byte is read.
        emulator.backdateRecording(70000 * 1000L); // 70001 epochs, three bytes of the size
        assertEquals(EnumCommResult.OK, manager.requestStatus());
        // Allows 2 either way for epochs added between the backdating and the status request.
        assertEquals(70001, manager.getStatus().getFileSize(), 2);
    }

    /** The parameters of the last frame of a type with the given length. */
    private byte[] last(String type, int length) {
        // The last match wins, so a later frame hides earlier ones. Frames of the same type with
        // other lengths are skipped, so they don't interfere.
        byte[] found = null;
        for (byte[] p : emulator.receivedPayloads(type)) {
            if (p.length == length) {
                found = p;
            }
        }
        assertNotNull(type, found);
        return found;
    }
}

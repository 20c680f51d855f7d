package com.meldara.stubs;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBluetoothDevice;

import java.io.IOException;
import java.util.UUID;

/**
 * Stand-in part of the SPP receiver emulator: Robolectric's device shadow, whose insecure RFCOMM
 * sockets connect to the running {@link ReceiverEmulator} (or fail when none is reachable).
 */
@Implements(BluetoothDevice.class)
public class ShadowEmulatedBluetoothDevice extends ShadowBluetoothDevice {

    @Implementation
    protected BluetoothSocket createInsecureRfcommSocketToServiceRecord(UUID uuid) throws IOException {
        // The uuid is ignored, and reachability is decided here, so an unreachable receiver throws
        // when the socket is created. On Android, the connection is only made, and can only fail,
        // in BluetoothSocket.connect().
        return ReceiverEmulator.connect();
    }
}

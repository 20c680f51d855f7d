package com.meldara.stubs;

import android.bluetooth.BluetoothSocket;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBluetoothSocket;

import java.io.IOException;
import java.io.InputStream;

/**
 * Stand-in part of the SPP receiver emulator: Robolectric's socket shadow, whose input stream
 * fails once the emulator drops the link, as a real Bluetooth stream does.
 */
@Implements(BluetoothSocket.class)
public class ShadowEmulatedBluetoothSocket extends ShadowBluetoothSocket {
    volatile boolean dropped = false;
    private InputStream linkStream = null;

    @Implementation
    @Override
    protected synchronized InputStream getInputStream() {
        if (linkStream == null) {
            final InputStream in = super.getInputStream();
            linkStream = new InputStream() {
                private void check() throws IOException {
                    if (dropped) {
                        throw new IOException("bt socket closed, read return: -1");
                    }
                }

                @Override
                public int available() throws IOException {
                    check();
                    return in.available();
                }

                @Override
                public int read() throws IOException {
                    check();
                    return in.read();
                }

                @Override
                public int read(byte[] b, int off, int len) throws IOException {
                    check();
                    return in.read(b, off, len);
                }

                @Override
                public void close() throws IOException {
                    in.close();
                }
            };
        }
        return linkStream;
    }
}

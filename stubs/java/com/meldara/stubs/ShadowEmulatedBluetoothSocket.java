package com.meldara.stubs;

import android.bluetooth.BluetoothSocket;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBluetoothSocket;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Stand-in part of the SPP receiver emulator: Robolectric's socket shadow with streams that any
 * thread may use (the piped streams of the base shadow fail once the thread that last read or
 * wrote them ends). The input stream fails once the emulator drops the link, as a real
 * Bluetooth stream does.
 */
@Implements(BluetoothSocket.class)
public class ShadowEmulatedBluetoothSocket extends ShadowBluetoothSocket {
    volatile boolean dropped = false;
    final ByteQueue toHost = new ByteQueue();
    final ByteQueue fromHost = new ByteQueue();

    private final InputStream input = new InputStream() {
        private void check() throws IOException {
            if (dropped) {
                throw new IOException("bt socket closed, read return: -1");
            }
        }

        @Override
        public int available() throws IOException {
            check();
            return toHost.available();
        }

        @Override
        public int read() throws IOException {
            byte[] one = new byte[1];
            return read(one, 0, 1) < 0 ? -1 : one[0] & 0xff;
        }

        @Override
        public int read(byte[] b, int off, int len) throws IOException {
            check();
            return toHost.read(b, off, len);
        }

        // This only closes the queue toward the host, so later reads drain what is left and then
        // return -1. On Android, closing a Bluetooth socket's input stream closes the socket
        // itself.
        @Override
        public void close() {
            toHost.close();
        }
    };

    private final OutputStream output = new OutputStream() {
        @Override
        public void write(int b) throws IOException {
            write(new byte[]{(byte) b}, 0, 1);
        }

        @Override
        public void write(byte[] b, int off, int len) throws IOException {
            if (dropped) {
                throw new IOException("Broken pipe");
            }
            fromHost.write(b, off, len);
        }

        // This only closes the queue toward the emulator, which ends its serving loop, while the
        // input stream keeps working. On Android, closing a Bluetooth socket's output stream
        // closes the whole socket.
        @Override
        public void close() {
            fromHost.close();
        }
    };

    @Implementation
    @Override
    protected InputStream getInputStream() {
        return input;
    }

    @Implementation
    @Override
    protected OutputStream getOutputStream() {
        return output;
    }

    /** A byte pipe without thread ownership: read blocks until data or close. */
    static final class ByteQueue {
        private byte[] buf = new byte[4096];
        private int head = 0, size = 0;
        private boolean closed = false;

        synchronized void write(byte[] b, int off, int len) throws IOException {
            if (closed) {
                throw new IOException("Pipe closed");
            }
            if (size + len > buf.length) {
                byte[] bigger = new byte[Math.max(buf.length * 2, size + len)];
                for (int i = 0; i < size; i++) {
                    bigger[i] = buf[(head + i) % buf.length];
                }
                buf = bigger;
                head = 0;
            }
            for (int i = 0; i < len; i++) {
                buf[(head + size + i) % buf.length] = b[off + i];
            }
            size += len;
            notifyAll();
        }

        synchronized int available() {
            return size;
        }

        synchronized int read(byte[] b, int off, int len) throws IOException {
            while (size == 0 && !closed) {
                try {
                    wait(100);
                } catch (InterruptedException e) {
                    throw new IOException(e);
                }
            }
            if (size == 0) {
                return -1;
            }
            int n = Math.min(len, size);
            for (int i = 0; i < n; i++) {
                b[off + i] = buf[(head + i) % buf.length];
            }
            head = (head + n) % buf.length;
            size -= n;
            return n;
        }

        synchronized void close() {
            closed = true;
            notifyAll();
        }

        synchronized boolean isClosed() {
            return closed;
        }
    }
}

/*
 * Adapts a native SerialPort to the Communication contract. open always closes first, then sets
 * the shared mIsOpen from the port. read never blocks and takes only what the port reports as
 * available, while writes are serialized on the base class's mWriteLock. No streams are offered,
 * so callers must use read and write.
 */
package com.meldara.communication;

import com.meldara.code.dev.SerialPort;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * A Communication over a native serial port.
 */
class SerialConnection extends Communication {
    private final String path;
    private int baudRate;
    private SerialPort serialPort = null;

    public SerialConnection(String path, int baudRate) {
        this.path = path;
        this.baudRate = baudRate;
    }

    @Override
    public boolean open() {
        // Releases any earlier port first, so open and reconnect never leave two handles to the
        // device.
        close();
        try {
            serialPort = new SerialPort(new File(path), baudRate, 0);
            // A port that constructs but is not connected gives false while serialPort stays set.
            mIsOpen = serialPort.isConnected();
        } catch (IOException | SecurityException e) {
            CommLogger.logError(e, "SerialConnection -> open");
            serialPort = null;
            mIsOpen = false;
        }
        return mIsOpen;
    }

    @Override
    public boolean reconnect() {
        return open();
    }

    @Override
    public void close() {
        if (serialPort != null) {
            serialPort.close();
            serialPort = null;
        }
        mIsOpen = false;
    }

    @Override
    public int read(byte[] buffer, int offset, int byteCount) {
        if (serialPort == null) {
            return -2;
        }
        try {
            int canRead = serialPort.getAvailableByte();
            if (canRead > 0) {
                // e.g. with 10 bytes waiting and byteCount 4, it reads 4 and leaves 6 for the next
                // call.
                return serialPort.read(buffer, offset, Math.min(canRead, byteCount));
            }
            return 0;
        } catch (IOException e) {
            return -2;
        }
    }

    @Override
    public boolean write(byte[] byteBuffer, int offset, int byteCount) {
        synchronized (mWriteLock) {
            if (serialPort == null) {
                return false;
            }
            try {
                serialPort.write(byteBuffer, offset, byteCount);
                return true;
            } catch (IOException e) {
                return false;
            }
        }
    }

    @Override
    public InputStream getInputStream() {
        return null;
    }

    @Override
    public OutputStream getOutputStream() {
        return null;
    }

    @Override
    public String getDeviceSetting() {
        return path;
    }

    @Override
    public boolean setDeviceSetting(String setting) {
        return false;
    }
}

/*
 * Owns the reading side of one receiver link. open() opens the Communication port and, except for
 * the system GNSS, starts a daemon thread. That thread appends bytes to the shared
 * CommManager.byteBuffer and runs the protocol parser and then the BinaryProtocol writer over it.
 * Read state, data mode, the buffer and the device dates are CommManager statics shared beyond
 * this instance. Until initWriter runs, the writer and handler are null, so the loop only parses
 * and reconnects without posting. Callers needing the raw port call lockRead, do their I/O, then
 * unlockRead.
 */
package com.meldara.communication;

import android.os.Handler;

import java.util.ArrayList;
import java.util.Date;

/**
 * A receiver on one port: the GPS protocol parsing its data stream, the binary writer beside it,
 * and the background loop that reads the port for both.
 * <p>
 * The loop runs while the port is open. It reads only in Data mode; the command helpers switch
 * CommManager.syncLock to Command mode and read their replies themselves. A read error counts as
 * a lost link: the loop posts the reconnect start (300, 312, 31202, null), tries the port's
 * reconnect and posts its result as a Boolean.
 */
abstract class BaseDevice<P extends Protocol<D>, D> {
    protected Communication port;
    /**
     * Volatile because setProtocol may swap it while the loop runs; the loop copies it once per
     * pass.
     */
    protected volatile P protocol;
    protected BinaryProtocol writer;

    private Handler handler = null;
    private ConnectionType connectionType = ConnectionType.BlueTooth;
    private volatile boolean suppressOutput = false;
    private volatile boolean readLocked = false;
    /**
     * Tracked apart from port.isOpen(): open and relink set it, close and a lost link clear it.
     */
    private volatile boolean connected = false;
    private volatile boolean ppkCheckPaused = false;
    /**
     * The loop runs only while this field holds its own thread, so clearing or replacing it ends
     * the old loop.
     */
    private volatile Thread readThread = null;

    public BaseDevice(Communication port, P protocol) {
        this.port = port;
        this.protocol = protocol;
    }

    public boolean open() {
        if (!port.open()) {
            return false;
        }
        // Set only after the port opened successfully.
        connected = true;
        // The system GNSS has no stream: its NMEA arrives through AndroidComm's listeners.
        if (connectionType != ConnectionType.System) {
            startReading();
        }
        return true;
    }

    /**
     * Ends the read loop; the port stays open.
     */
    public void disconnect() {
        Thread thread = readThread;
        // Cleared first, so the loop exits at its next check. The interrupt wakes a sleep, and the
        // join waits up to 1 s. A call from the read thread itself skips the join so it does not
        // wait on itself.
        readThread = null;
        if (thread != null && thread != Thread.currentThread()) {
            thread.interrupt();
            try {
                thread.join(1000);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        // Resetting to Idle keeps a later lockRead from waiting out its 500 ms on a Reading state
        // left by a loop that stopped mid-read.
        CommManager.syncLock.state = ReadStatus.ReadState.Idle;
    }

    public boolean close() {
        // The loop is stopped before the port closes, and the buffer is cleared so the next
        // session does not parse leftover bytes.
        disconnect();
        port.close();
        connected = false;
        // Cleared under the same monitor the loop holds while parsing.
        synchronized (CommManager.byteBuffer) {
            CommManager.byteBuffer.clear();
        }
        return true;
    }

    public P getProtocol() {
        return protocol;
    }

    public void setProtocol(P protocol) {
        this.protocol = protocol;
    }

    public Communication getPort() {
        return port;
    }

    public Communication getConnection() {
        return port;
    }

    public Handler getHandler() {
        return handler;
    }

    public void initWriter(Handler handler) {
        this.handler = handler;
        // Each call builds a new writer with a fresh SettingsHolder, so nothing from the previous
        // writer is carried over.
        this.writer = new BinaryProtocol(new SettingsHolder(), port, handler);
    }

    public BinaryProtocol getWriter() {
        return writer;
    }

    public ConnectionType getConnectionType() {
        return connectionType;
    }

    public void setConnectionType(ConnectionType connectionType) {
        this.connectionType = connectionType;
    }

    /**
     * The writer parses the binary frames (bubble, status, device info) whenever it reads; its
     * heading is decoded only while RTK is enabled (base mode, or a rover once set) and active.
     */
    public void setRtkEnabled(boolean rtkEnabled, boolean rtkActive) {
        if (writer != null) {
            // Heading decoding needs both flags: (true, false) turns it off. With no writer yet
            // the call does nothing.
            writer.setDirectionEnabled(rtkEnabled && rtkActive);
        }
    }

    /**
     * While set, parsed data is kept from the listeners.
     */
    public void setSuppressOutput(boolean suppressOutput) {
        this.suppressOutput = suppressOutput;
    }

    public boolean isSuppressOutput() {
        return suppressOutput;
    }

    /**
     * Holds the read loop so a caller can read the port itself.
     */
    public void lockRead() {
        // The flag is set first so the loop starts no new read. The method then waits up to 500 ms
        // for a read in progress, and returns anyway on timeout or interrupt.
        readLocked = true;
        long start = System.currentTimeMillis();
        while (CommManager.syncLock.state == ReadStatus.ReadState.Reading && System.currentTimeMillis() - start < 500) {
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                break;
            }
        }
    }

    public void unlockRead() {
        readLocked = false;
    }

    /**
     * Starts parsing from a clean buffer in Data mode.
     */
    public void sendInitCommands() {
        // The buffer is cleared before the mode switch, so the loop's first Data pass sees only
        // new bytes.
        synchronized (CommManager.byteBuffer) {
            CommManager.byteBuffer.clear();
        }
        CommManager.syncLock.setMode(ReadStatus.DataMode.Data);
    }

    public boolean isOnline() {
        // All three must hold: a port exists, it is open, and the connected flag is set.
        return port != null && port.isOpen() && connected;
    }

    public void setConnected(boolean connected) {
        this.connected = connected;
    }

    /**
     * True when the device's end date, once read, lies before its time; a device with no end date
     * read (the epoch) is not overdue.
     */
    public boolean isOverday() {
        // The statics are copied to locals so the null checks and the comparison see the same
        // values. Example: a deviceTime one day before zdaTime gives true, and a deviceTime of 0
        // gives false.
        Date deviceTime = CommManager.deviceTime;
        Date zdaTime = CommManager.zdaTime;
        return deviceTime != null && deviceTime.getTime() != 0 && zdaTime != null && deviceTime.before(zdaTime);
    }

    public void pausePpkCheck() {
        ppkCheckPaused = true;
    }

    public void resumePpkCheck() {
        ppkCheckPaused = false;
    }

    private void startReading() {
        // Any earlier loop is ended before the new thread claims readThread, so two loops never
        // share the buffer.
        disconnect();
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                readLoop();
            }
        }, "receiver-read");
        // A daemon, so the thread does not keep the process alive.
        thread.setDaemon(true);
        readThread = thread;
        thread.start();
    }

    /** Bytes kept in the shared buffer when the parsers leave more than this behind. */
    private static final int MAX_BUFFER = 16384;

    private void readLoop() {
        byte[] buffer = new byte[4096];
        ValueHolder<ArrayList<Byte>> data = new ValueHolder<ArrayList<Byte>>(CommManager.byteBuffer);
        Thread self = Thread.currentThread();
        // Compares with the thread's own identity, so a newer loop started by startReading makes
        // this one exit.
        while (readThread == self) {
            // While locked or not in Data mode, the loop sleeps 10 ms without reading.
            if (readLocked || CommManager.syncLock.getMode() != ReadStatus.DataMode.Data) {
                pause(10);
                continue;
            }
            // Marked before the possibly blocking read, so lockRead can see that a read is in
            // progress.
            CommManager.syncLock.state = ReadStatus.ReadState.Reading;
            int n = port.read(buffer, 0, buffer.length);
            // -2 is handled as a lost link. If disconnect already replaced this loop, it exits
            // without trying to reconnect.
            if (n == -2) {
                CommManager.syncLock.state = ReadStatus.ReadState.Idle;
                if (readThread != self || !relink()) {
                    break;
                }
                continue;
            }
            try {
                synchronized (CommManager.byteBuffer) {
                    // Only n bytes are appended. For 0 or a negative count other than -2 nothing
                    // is added, but the parsers still run over what is buffered.
                    for (int i = 0; i < n; i++) {
                        data.value.add(buffer[i]);
                    }
                    // Read once, so analyze and process use the same parser even if setProtocol
                    // runs meanwhile.
                    P current = protocol;
                    if (current != null) {
                        // Both parsers analyze the same buffer before either processes, and the
                        // protocol always goes first.
                        current.analyze(data);
                    }
                    if (writer != null) {
                        writer.analyze(data);
                    }
                    if (current != null) {
                        current.process();
                    }
                    if (writer != null) {
                        writer.process();
                    }
                    // Keeps only the newest 16384 bytes: with 20000 left, the oldest 3616 are
                    // dropped.
                    if (data.value.size() > MAX_BUFFER) {
                        data.value.subList(0, data.value.size() - MAX_BUFFER).clear();
                    }
                }
            } catch (Exception e) {
                // A parser exception is logged and the loop goes on; the bytes not consumed stay
                // buffered.
                CommLogger.logError(e, "BaseDevice -> read");
            } finally {
                // Always returns to Idle, so lockRead stops waiting even after an exception.
                CommManager.syncLock.state = ReadStatus.ReadState.Idle;
            }
            // Sleeps only when nothing was read, so a busy stream is read back to back.
            if (n <= 0) {
                pause(10);
            }
        }
    }

    /**
     * Reports a lost link and tries the port's reconnect; false ends the loop.
     */
    private boolean relink() {
        // Cleared before reconnecting, so isOnline reports false while the attempt runs.
        connected = false;
        if (handler != null) {
            // A null obj marks the start of the attempt; the later message with the same codes
            // carries the outcome.
            handler.obtainMessage(CommConstant.HANDLER_WHAT_COMM, 312, 31202, null).sendToTarget();
        }
        // The lost link is closed first: reconnect() keeps a port it still thinks open.
        port.close();
        // Blocks this read thread, so no data is read until reconnect returns.
        boolean reconnected = port.reconnect();
        // The flag follows the outcome: true restores isOnline, false keeps it false while the
        // loop ends.
        connected = reconnected;
        if (handler != null) {
            handler.obtainMessage(CommConstant.HANDLER_WHAT_COMM, 312, 31202, Boolean.valueOf(reconnected)).sendToTarget();
        }
        return reconnected;
    }

    private static void pause(long ms) {
        try {
            // The interrupt flag is cleared when sleep throws, so the loop ends only through the
            // readThread check.
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            // the loop checks whether it should end
        }
    }
}

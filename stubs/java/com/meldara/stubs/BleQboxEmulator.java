package com.meldara.stubs;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothStatusCodes;

import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothGatt;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Stand-in for a Qbox GNSS receiver on a BLE link, run on Robolectric's ShadowBluetoothGatt. Each
 * connectGatt to the device it is started on gets the Qbox's GATT service (notify characteristic
 * ...cb8 with its 0x2902 descriptor, write characteristic ...cba) and a connection report.
 * <p>
 * Once a second it pushes, in notifications of at most 20 bytes: its identity and end date ($$VB
 * and $$VC in turn; the end date lies in the past), and $GNZDA, GSV, $GPGGA and $GZXYZ built from
 * the position it is given and the current time. It answers the $$ frames written to it ($$, type,
 * little-endian length, payload, XOR from byte 2, CR LF) with a frame of the same header: $$SV
 * (work state, firmware), $$SD (signal 0 and the power it is given), $$Wx (every registration
 * code is rejected), $$FC (starts a static
 * recording, whose file status it then pushes each second), $$FS (stops it and files it), $$FM (the
 * file list, 32-byte entries) and $$FD (deletes the named files). $$SG (power off) stops its
 * output. Every frame and every other byte it receives is recorded.
 */
public class BleQboxEmulator {
    public static final UUID SERVICE = UUID.fromString("0783b03e-8535-b5a0-7140-a304d2495cb7");
    public static final UUID NOTIFY = UUID.fromString("0783b03e-8535-b5a0-7140-a304d2495cb8");
    public static final UUID WRITE = UUID.fromString("0783b03e-8535-b5a0-7140-a304d2495cba");
    public static final UUID CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    /** End date (year, month, day): in the past. */
    private static final int END_YEAR = 2021, END_MONTH = 6, END_DAY = 30;
    private static final int HARDWARE = 20;   // 2.0
    private static final int FIRMWARE = 120;  // 1.20

    private final BluetoothDevice device;
    private final String serial;
    private final int model;
    private final double latitude, longitude, height;

    private final LinkedBlockingQueue<byte[]> incoming = new LinkedBlockingQueue<>();
    private final List<String> frames = new ArrayList<>();
    private final List<byte[]> payloads = new ArrayList<>();
    private final ByteArrayOutputStream otherBytes = new ByteArrayOutputStream();
    private byte[] pending = new byte[0];

    private final StaticRecorder recorder;

    private volatile BluetoothGatt gatt;
    private volatile BluetoothGattCharacteristic notifier;
    private volatile long connectAt = 0;
    private volatile boolean poweredOff = false;
    private volatile boolean running = false;
    private volatile int connections = 0;
    private volatile int power = 80;      // percent
    private volatile Runnable heldWrite = null;
    private Thread thread;
    private int cycle = 0;

    /**
     * @param qbox6 whether it reports itself a QBOX6 (model byte 17) rather than a QBOX5 (16)
     */
    public BleQboxEmulator(BluetoothDevice device, String serial, boolean qbox6, double latitude, double longitude, double height) {
        this.device = device;
        this.serial = serial;
        this.model = qbox6 ? 17 : 16;
        this.latitude = latitude;
        this.longitude = longitude;
        this.height = height;
        this.recorder = new StaticRecorder(serial);
    }

    public void start() {
        ShadowBluetoothDevice shadow = Shadow.extract(device);
        shadow.setGattConnectionInterceptor(this::onNewGatt);
        running = true;
        thread = new Thread(this::run, "ble-qbox-emulator");
        thread.setDaemon(true);
        thread.start();
    }

    public void stop() {
        running = false;
        if (thread != null) {
            thread.interrupt();
            try {
                thread.join(1000);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }

    /** Types of the $$ frames received, in order. */
    public List<String> frames() {
        synchronized (frames) {
            return new ArrayList<>(frames);
        }
    }

    /** Payloads of the $$ frames received, in order. */
    public List<byte[]> payloads() {
        synchronized (frames) {
            return new ArrayList<>(payloads);
        }
    }

    /** The bytes received outside $$ frames (corrections and other output). */
    public byte[] otherBytes() {
        synchronized (otherBytes) {
            return otherBytes.toByteArray();
        }
    }

    /** The battery level reported in $$VB/$$VC and $$SD. */
    public void setPower(int percent) {
        power = percent;
    }

    /**
     * The GATT link drops, as when the receiver goes out of range: the stack reports it with the
     * status GATT_CONN_TIMEOUT (8). A reconnect gets a new link.
     */
    public void dropLink() {
        ShadowBluetoothGatt s = shadowGatt();
        BluetoothGattCallback app = s == null ? null : s.getGattCallback();
        if (app != null) {
            s.setGattCallback(new BluetoothGattCallback() {
                @Override
                public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
                    app.onConnectionStateChange(g, 8, newState);
                }
            });
            s.notifyDisconnection(device.getAddress());
            s.setGattCallback(app);
        }
    }

    /**
     * From now on the link's writes are confirmed only by {@link #confirmWrite}, as on a device
     * where the confirmation comes later; meanwhile the stack refuses any other write.
     */
    public void holdWrites() {
        ShadowBluetoothGatt s = shadowGatt();
        BluetoothGattCallback app = s.getGattCallback();
        s.setGattCallback(new BluetoothGattCallback() {
            @Override
            public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
                app.onConnectionStateChange(g, status, newState);
            }

            @Override
            public void onServicesDiscovered(BluetoothGatt g, int status) {
                app.onServicesDiscovered(g, status);
            }

            @Override
            public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic c) {
                app.onCharacteristicChanged(g, c);
            }

            @Override
            public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
                s.setWriteCharacteristicResult(BluetoothStatusCodes.ERROR_GATT_WRITE_REQUEST_BUSY);
                heldWrite = () -> {
                    s.setWriteCharacteristicResult(0);
                    app.onCharacteristicWrite(g, c, status);
                };
            }
        });
    }

    /** Confirms the held write, if any (the app may then send the next); false if none was held. */
    public boolean confirmWrite() {
        Runnable r = heldWrite;
        heldWrite = null;
        if (r == null) {
            return false;
        }
        r.run();
        return true;
    }

    /** How many GATT connections were made to it. */
    public int connections() {
        return connections;
    }

    /** Adds a static file to the receiver's list, as a finished recording leaves it. */
    public void addFile(String name, Date time, int size) {
        recorder.addFile(name, time, size);
    }

    private void onNewGatt(BluetoothGatt newGatt) {
        BluetoothGattService service = new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic notify = new BluetoothGattCharacteristic(NOTIFY,
                BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
        notify.addDescriptor(new BluetoothGattDescriptor(CCCD,
                BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
        BluetoothGattCharacteristic write = new BluetoothGattCharacteristic(WRITE,
                BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE) {
            @Override
            public boolean setValue(byte[] value) {
                // A write set up while one is held is refused by the stack and never arrives.
                if (value != null && heldWrite == null) {
                    incoming.offer(value.clone());
                }
                return super.setValue(value);
            }
        };
        service.addCharacteristic(notify);
        service.addCharacteristic(write);
        ShadowBluetoothGatt shadow = Shadow.extract(newGatt);
        shadow.addDiscoverableService(service);
        notifier = notify;
        gatt = newGatt;
        connections++;
        // Reported from the emulator thread once connectGatt has returned to its caller.
        connectAt = System.currentTimeMillis() + 200;
    }

    private ShadowBluetoothGatt shadowGatt() {
        BluetoothGatt g = gatt;
        return g == null ? null : (ShadowBluetoothGatt) Shadow.extract(g);
    }

    private boolean linked() {
        ShadowBluetoothGatt s = shadowGatt();
        return s != null && s.isConnected() && !s.isClosed();
    }

    private void run() {
        long nextPush = 0;
        while (running) {
            try {
                byte[] written = incoming.poll(20, TimeUnit.MILLISECONDS);
                if (written != null) {
                    onBytes(written);
                }
                ShadowBluetoothGatt s = shadowGatt();
                if (s != null && connectAt > 0 && System.currentTimeMillis() >= connectAt && !s.isClosed()) {
                    connectAt = 0;
                    s.notifyConnection(device.getAddress());
                    nextPush = System.currentTimeMillis() + 100;
                }
                if (linked() && !poweredOff && System.currentTimeMillis() >= nextPush) {
                    nextPush = System.currentTimeMillis() + 1000;
                    pushCycle();
                }
            } catch (InterruptedException e) {
                break;
            } catch (RuntimeException e) {
                // a link closed while sending: carry on with the next one
            }
        }
    }

    private void send(byte[] data) {
        BluetoothGatt g = gatt;
        BluetoothGattCharacteristic n = notifier;
        ShadowBluetoothGatt s = shadowGatt();
        if (g == null || n == null || s == null) {
            return;
        }
        for (int i = 0; i < data.length; i += 20) {
            BluetoothGattCallback callback = s.getGattCallback();
            if (callback == null || !linked()) {
                return;
            }
            n.setValue(Arrays.copyOfRange(data, i, Math.min(data.length, i + 20)));
            callback.onCharacteristicChanged(g, n);
        }
    }

    private void sendLine(String sentence) {
        send((sentence + "\r\n").getBytes(StandardCharsets.US_ASCII));
    }

    private void pushCycle() {
        Date now = new Date();
        send(ReceiverEmulator.frame(cycle++ % 2 == 0 ? "VB" : "VC", identity()));
        Calendar c = Calendar.getInstance(TimeZone.getTimeZone("UTC"), Locale.US);
        c.setTime(now);
        sendLine(NmeaSentences.checksummed(String.format(Locale.US, "GNZDA,%02d%02d%02d.00,%02d,%02d,%04d,00,00",
                c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE), c.get(Calendar.SECOND),
                c.get(Calendar.DAY_OF_MONTH), c.get(Calendar.MONTH) + 1, c.get(Calendar.YEAR))));
        sendLine(NmeaSentences.gsv());
        sendLine(NmeaSentences.gga(latitude, longitude, height, 1, now));
        sendLine(NmeaSentences.checksummed("GZXYZ,0.012,0.010,0.021"));
        byte[] status = recorder.runningStatus();
        if (status != null) {
            send(ReceiverEmulator.frame("FC", status));
        }
    }

    /** Identity block of $$VB/$$VC: serial, end date, connected flag, versions, model, power. */
    private byte[] identity() {
        byte[] b = new byte[48];
        byte[] s = serial.getBytes(StandardCharsets.US_ASCII);
        System.arraycopy(s, 0, b, 0, Math.min(8, s.length));
        b[8] = (byte) (END_YEAR / 100);
        b[9] = (byte) (END_YEAR % 100);
        b[10] = (byte) END_MONTH;
        b[11] = (byte) END_DAY;
        b[12] = 1;
        b[13] = (byte) HARDWARE;
        b[15] = (byte) model;
        b[16] = (byte) FIRMWARE;
        b[28] = (byte) power;
        return b;
    }

    private void onBytes(byte[] data) {
        byte[] all = new byte[pending.length + data.length];
        System.arraycopy(pending, 0, all, 0, pending.length);
        System.arraycopy(data, 0, all, pending.length, data.length);
        int i = 0;
        while (i < all.length) {
            if (all[i] == '$' && i + 1 < all.length && all[i + 1] == '$') {
                if (i + 6 > all.length) {
                    break;
                }
                int len = (all[i + 4] & 0xff) | ((all[i + 5] & 0xff) << 8);
                if (i + len + 9 > all.length) {
                    break;
                }
                byte x = 0;
                for (int k = i + 2; k < i + 6 + len; k++) {
                    x ^= all[k];
                }
                if (x == all[i + 6 + len]) {
                    onFrame(new String(all, i + 2, 2, StandardCharsets.US_ASCII), Arrays.copyOfRange(all, i + 6, i + 6 + len));
                    i += len + 9;
                    continue;
                }
            } else if (all[i] == '$' && i + 1 == all.length) {
                break;
            }
            synchronized (otherBytes) {
                otherBytes.write(all[i]);
            }
            i++;
        }
        pending = Arrays.copyOfRange(all, i, all.length);
    }

    private void onFrame(String type, byte[] params) {
        synchronized (frames) {
            frames.add(type);
            payloads.add(params);
        }
        byte[] reply;
        switch (type) {
            case "SV":                      // work state: rover, firmware version
                reply = new byte[]{3, (byte) (FIRMWARE / 10), 0};
                break;
            case "SD":                      // signal and power
                reply = new byte[]{0, (byte) power};
                break;
            case "Wx":                      // registration: every code is rejected
                reply = new byte[]{1};
                break;
            case "SG":                      // power off: no answer, output stops
                poweredOff = true;
                return;
            case "FC":                      // static recording, file list and delete
            case "FS":
            case "FM":
            case "FD":
                reply = recorder.answer(type, params);
                break;
            default:
                return;
        }
        send(ReceiverEmulator.frame(type, reply));
    }
}

package com.meldara.stubs;

import android.bluetooth.BluetoothSocket;

import org.robolectric.shadow.api.Shadow;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for an SPP (Bluetooth serial) GNSS receiver with a NovAtel board, run on Robolectric's
 * Bluetooth shadows. A connect through {@link ShadowEmulatedBluetoothDevice} gets a
 * {@link ShadowEmulatedBluetoothSocket} (Robolectric's socket shadow) whose streams this emulator
 * serves.
 * <p>
 * It answers what each command asks and nothing else:
 * <ul>
 * <li>{@code $$} frames ($$, type, little-endian length, payload, XOR from byte 2, CR LF) get a
 * frame with the same header: identity and end date ($$Vc, $$VC, $$Wr), version and work state ($$SV), status
 * ($$MS), settings blocks (read returns the block, a write with parameters overwrites it and is
 * acknowledged with 0), output switch ($$MH), GGA flag ($$RG), power ($$SD), bubble output and
 * calibration ($$KB, streaming &&KB tilt frames while on), track, login and user table ($$SR; the
 * table follows the reply as CRLF lines {@code name,password}), static recording ($$FC status or start,
 * $$FS stop, $$FM file list, $$FD delete, as {@link StaticRecorder} keeps them). Its end date lies in
 * the past, and it rejects every registration code ($$Wx answers 1). Heartbeats ($$IH) get no
 * answer.</li>
 * <li>NovAtel ASCII commands get {@code <OK}; {@code log <nmea> ontime <s>}, {@code unlog} and
 * {@code unlogall} switch the NMEA it streams (GGA, GSA, GSV, ZDA, GST, RMC, VTG, built from the
 * position it is given, with valid checksums). Binary logs are accepted but not produced.</li>
 * </ul>
 * One emulator runs at a time; {@link #dropLink()} makes the current link fail as a lost
 * Bluetooth link does, and a later connect gets a fresh link.
 */
public class ReceiverEmulator {
    private static volatile ReceiverEmulator current = null;

    private final double latitude;
    private final double longitude;
    private final double height;
    private final String serial;
    /** End date (year, month, day): in the past. */
    private final int endYear = 2021, endMonth = 6, endDay = 30;
    private final int firmware = 80;    // 8.0
    private volatile int power = 76;    // percent
    private volatile int signal = 23;
    /** User table of $$SR 2: name to password, in the order added. */
    private final Map<String, String> users = Collections.synchronizedMap(new LinkedHashMap<String, String>());
    private byte ggaFlag = 1;
    private volatile boolean bubbleOn = false;
    private final StaticRecorder recorder;

    private final Map<String, byte[]> blocks = new HashMap<>();
    private final Map<String, Integer> nmeaLogs = Collections.synchronizedMap(new LinkedHashMap<String, Integer>());
    private final List<String> lines = Collections.synchronizedList(new ArrayList<String>());
    private final List<String> frames = Collections.synchronizedList(new ArrayList<String>());
    private final List<byte[]> payloads = Collections.synchronizedList(new ArrayList<byte[]>());
    private final ByteArrayOutputStream received = new ByteArrayOutputStream();

    private volatile boolean running = false;
    private volatile boolean acceptConnections = true;
    private volatile Link link = null;
    private Thread streamer = null;

    public ReceiverEmulator(String serial, double latitude, double longitude, double height) {
        this.serial = serial;
        this.latitude = latitude;
        this.longitude = longitude;
        this.height = height;
        this.recorder = new StaticRecorder(serial);
        byte[] gc = new byte[190];
        gc[0] = 0;                                  // NTRIP caster
        gc[1] = 0;
        gc[6] = 127; gc[7] = 0; gc[8] = 0; gc[9] = 1;
        gc[10] = (byte) (2101 >> 8); gc[11] = (byte) 2101;
        put(gc, 59, "rover");
        put(gc, 89, "RTCM32");
        blocks.put("GC", gc);
        blocks.put("IB", new byte[64]);
        blocks.put("IK", new byte[33]);
    }

    private static void put(byte[] block, int at, String text) {
        byte[] b = text.getBytes(StandardCharsets.US_ASCII);
        System.arraycopy(b, 0, block, at, b.length);
    }

    public static ReceiverEmulator current() {
        return current;
    }

    public void start() {
        running = true;
        current = this;
        streamer = new Thread(new Runnable() {
            @Override
            public void run() {
                streamLoop();
            }
        }, "receiver-emulator-nmea");
        streamer.setDaemon(true);
        streamer.start();
    }

    public void stop() {
        running = false;
        if (current == this) {
            current = null;
        }
        Link l = link;
        if (l != null) {
            l.alive = false;
        }
        if (streamer != null) {
            streamer.interrupt();
        }
    }

    /** The current link fails, as when the receiver goes out of range; with refuse, reconnects fail too. */
    public void dropLink(boolean refuse) {
        acceptConnections = !refuse;
        Link l = link;
        if (l != null) {
            l.alive = false;
            l.shadow.dropped = true;
        }
    }

    public void dropLink() {
        dropLink(false);
    }

    /** The battery level reported in $$SD and $$Vc. */
    public void setPower(int percent) {
        power = percent;
    }

    /** The signal level reported in $$SD. */
    public void setSignal(int signal) {
        this.signal = signal;
    }

    /** Adds a static file to the receiver's list, as a finished recording leaves it. */
    public void addFile(String name, Date time, int size) {
        recorder.addFile(name, time, size);
    }

    /** Moves the start of the running static recording back by the given milliseconds. */
    public void backdateRecording(long ms) {
        recorder.backdate(ms);
    }

    /** ASCII command lines received, in order. */
    public List<String> receivedLines() {
        synchronized (lines) {
            return new ArrayList<>(lines);
        }
    }

    /** Types of the $$ frames received ("Vc", "MH" ...), in order. */
    public List<String> receivedFrames() {
        synchronized (frames) {
            return new ArrayList<>(frames);
        }
    }

    /** Parameters of the $$ frames of one type received, in order. */
    public List<byte[]> receivedPayloads(String type) {
        List<byte[]> out = new ArrayList<>();
        synchronized (frames) {
            for (int i = 0; i < frames.size(); i++) {
                if (frames.get(i).equals(type)) {
                    out.add(payloads.get(i).clone());
                }
            }
        }
        return out;
    }

    /** Every byte received from the host since start or the last clearReceived(). */
    public byte[] receivedBytes() {
        synchronized (received) {
            return received.toByteArray();
        }
    }

    public void clearReceived() {
        synchronized (received) {
            received.reset();
        }
        synchronized (frames) {
            frames.clear();
            payloads.clear();
        }
        lines.clear();
    }

    /** Called by the device shadow: a new RFCOMM link to this receiver. */
    static BluetoothSocket connect() throws IOException {
        ReceiverEmulator emulator = current;
        if (emulator == null || !emulator.running || !emulator.acceptConnections) {
            throw new IOException("receiver not reachable");
        }
        return emulator.newLink();
    }

    private BluetoothSocket newLink() {
        BluetoothSocket socket = Shadow.newInstanceOf(BluetoothSocket.class);
        ShadowEmulatedBluetoothSocket shadow = Shadow.extract(socket);
        final Link l = new Link(shadow);
        Link old = link;
        if (old != null) {
            old.alive = false;
        }
        link = l;
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                serve(l);
            }
        }, "receiver-emulator-link");
        t.setDaemon(true);
        t.start();
        return socket;
    }

    private static final class Link {
        final ShadowEmulatedBluetoothSocket shadow;
        volatile boolean alive = true;

        Link(ShadowEmulatedBluetoothSocket shadow) {
            this.shadow = shadow;
        }
    }

    private void send(Link l, byte[] data) {
        if (l == null || !l.alive) {
            return;
        }
        synchronized (l) {
            try {
                l.shadow.toHost.write(data, 0, data.length);
            } catch (IOException e) {
                l.alive = false;               // the host closed the link
            }
        }
    }

    private void sendText(Link l, String text) {
        send(l, (text + "\r\n").getBytes(StandardCharsets.US_ASCII));
    }

    private void serve(Link l) {
        ByteArrayOutputStream pending = new ByteArrayOutputStream();
        byte[] buf = new byte[1024];
        while (running && l.alive && !l.shadow.fromHost.isClosed()) {
            try {
                int n = l.shadow.fromHost.available();
                if (n <= 0) {
                    Thread.sleep(5);
                    continue;
                }
                n = l.shadow.fromHost.read(buf, 0, Math.min(n, buf.length));
                if (n > 0) {
                    synchronized (received) {
                        received.write(buf, 0, n);
                    }
                    pending.write(buf, 0, n);
                    byte[] rest = parse(l, pending.toByteArray());
                    pending.reset();
                    pending.write(rest, 0, rest.length);
                }
            } catch (InterruptedException e) {
                return;
            } catch (IOException e) {
                l.alive = false;
            }
        }
    }

    /** Handles every complete frame or line in data; returns the unfinished rest. */
    private byte[] parse(Link l, byte[] data) {
        int i = 0;
        while (i < data.length) {
            if (data[i] == '$' && i + 1 < data.length && data[i + 1] == '$') {
                if (i + 6 > data.length) {
                    break;
                }
                int len = (data[i + 4] & 0xff) + (data[i + 5] & 0xff) * 256;
                int total = len + 9;
                if (i + total > data.length) {
                    break;
                }
                byte[] frame = Arrays.copyOfRange(data, i, i + total);
                i += total;
                if (checksum(frame, len) == frame[len + 6]) {
                    onFrame(l, new String(frame, 2, 2, StandardCharsets.US_ASCII), Arrays.copyOfRange(frame, 6, 6 + len));
                }
            } else if (data[i] == '\r' || data[i] == '\n') {
                i++;
            } else {
                int end = i;
                while (end < data.length && data[end] != '\n' && data[end] != '\r') {
                    end++;
                }
                if (end >= data.length) {
                    break;
                }
                onLine(l, new String(data, i, end - i, StandardCharsets.US_ASCII).trim());
                i = end;
            }
        }
        return Arrays.copyOfRange(data, i, data.length);
    }

    private static byte checksum(byte[] frame, int len) {
        byte x = 0;
        for (int k = 2; k < len + 6; k++) {
            x ^= frame[k];
        }
        return x;
    }

    /** A $$ frame with the given header and payload. */
    public static byte[] frame(String type, byte[] payload) {
        byte[] f = new byte[payload.length + 9];
        f[0] = '$';
        f[1] = '$';
        f[2] = (byte) type.charAt(0);
        f[3] = (byte) type.charAt(1);
        f[4] = (byte) payload.length;
        f[5] = (byte) (payload.length >> 8);
        System.arraycopy(payload, 0, f, 6, payload.length);
        f[payload.length + 6] = checksum(f, payload.length);
        f[payload.length + 7] = '\r';
        f[payload.length + 8] = '\n';
        return f;
    }

    private void onFrame(Link l, String type, byte[] params) {
        synchronized (frames) {
            frames.add(type);
            payloads.add(params);
        }
        byte[] reply;
        switch (type) {
            case "IH":                       // heartbeat: no answer
                return;
            case "SV":                       // work state: GPRS rover, firmware version
                reply = new byte[]{3, (byte) firmware, 0};
                break;
            case "Vc":
                reply = identityBlock();
                break;
            case "VC":
                reply = new byte[12];
                put(reply, 0, serial);
                reply[8] = (byte) (endYear / 100);
                reply[9] = (byte) (endYear % 100);
                reply[10] = (byte) endMonth;
                reply[11] = (byte) endDay;
                break;
            case "Wr":                       // identity and end date, masked with 0xAA
                reply = new byte[20];
                put(reply, 1, serial.substring(0, 7));
                reply[8] = (byte) (endYear >> 8);
                reply[9] = (byte) endYear;
                reply[10] = (byte) endMonth;
                reply[11] = (byte) endDay;
                int sum = 0;
                for (int k = 1; k <= 11; k++) {
                    reply[12] ^= reply[k];
                    sum += reply[k] & 0xff;
                }
                reply[13] = (byte) (sum >> 8);
                reply[14] = (byte) sum;
                for (int k = 1; k < 20; k++) {
                    reply[k] ^= (byte) 0xAA;
                }
                break;
            case "MS":
                reply = new byte[4];
                break;
            case "MH":                       // output on/off accepted
                reply = new byte[]{0};
                break;
            case "Wx":                       // registration: every code is rejected
                reply = new byte[]{1};
                break;
            case "RG":
                if (params.length > 0 && params[0] == 2 && params.length > 1) {
                    ggaFlag = params[1];
                    reply = new byte[]{1};
                } else {
                    reply = new byte[]{ggaFlag};
                }
                break;
            case "KB":                       // bubble output: 1 on, 0 off, 2 calibrate
                if (params.length > 1) {
                    bubbleOn = params[0] == 1 || (bubbleOn && params[0] == 2);
                }
                reply = new byte[]{0};
                break;
            case "SD":                       // signal and power
                reply = new byte[]{(byte) signal, (byte) power};
                break;
            case "SR":                       // track and user commands: family, ack 1
                reply = new byte[]{params.length > 0 ? params[0] : 0, 1};
                if (params.length > 1 && params[0] == 2) {
                    String name = text(params, 2, 64);
                    if (params[1] == 1) {
                        users.put(name, text(params, 66, 64));
                    } else if (params[1] == 2) {
                        users.remove(name);
                    } else if (params[1] == 0) {
                        send(l, frame(type, reply));
                        pause(50);             // the table follows the reply
                        send(l, userTable());
                        return;
                    }
                }
                break;
            case "FC":                       // static recording, file list and delete
            case "FS":
            case "FM":
            case "FD":
                reply = recorder.answer(type, params);
                break;
            default:
                byte[] block = blocks.get(type);
                if (params.length > 0) {
                    if (block != null) {
                        System.arraycopy(params, 0, block, 0, Math.min(params.length, block.length));
                    }
                    reply = new byte[]{0};
                } else {
                    reply = block != null ? block.clone() : new byte[64];
                }
                break;
        }
        send(l, frame(type, reply));
    }

    /** The user table as $$SR 2 0 sends it: a CRLF line "name,password" a user, in the order added. */
    private byte[] userTable() {
        StringBuilder table = new StringBuilder();
        synchronized (users) {
            for (Map.Entry<String, String> u : users.entrySet()) {
                table.append(u.getKey()).append(',').append(u.getValue()).append("\r\n");
            }
        }
        return table.toString().getBytes(StandardCharsets.US_ASCII);
    }

    /** NUL-terminated text of at most max bytes from at. */
    private static String text(byte[] params, int at, int max) {
        int end = at;
        while (end < Math.min(params.length, at + max) && params[end] != 0) {
            end++;
        }
        return new String(params, at, Math.max(0, end - at), StandardCharsets.US_ASCII);
    }

    private static void pause(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    private byte[] identityBlock() {
        byte[] b = new byte[60];
        put(b, 0, serial);
        int base = 8;
        b[base] = (byte) (endYear / 100);    // end date
        b[base + 1] = (byte) (endYear % 100);
        b[base + 2] = (byte) endMonth;
        b[base + 3] = (byte) endDay;
        b[base + 7] = 12;                    // hardware version
        b[base + 8] = (byte) firmware;
        b[base + 11] = 1;                    // NovAtel board
        b[base + 17] = 1;                    // rover
        b[base + 18] = 1;                    // GPRS data link
        b[base + 22] = (byte) power;
        b[base + 31] = 7;                    // OEM data version 7.3
        b[base + 32] = 3;
        b[base + 38] = 2;                    // tilt sensor (bubble)
        b[base + 39] = 1;                    // GPS
        b[base + 41] = (byte) 0x30;          // correction input, RTK
        return b;
    }

    private void onLine(Link l, String line) {
        if (line.isEmpty()) {
            return;
        }
        lines.add(line);
        String[] words = line.toLowerCase().split("\\s+");
        // Only this one command word gets an error. Every other unknown command is acknowledged
        // with <OK, unlike a NovAtel board, which rejects any command name it does not know.
        if (words[0].equals("abcdefghijklmn")) {
            sendText(l, "<ERROR:Invalid Command Name");
            return;
        }
        if (words[0].equals("unlogall")) {
            nmeaLogs.clear();
        } else if (words[0].equals("unlog") && words.length > 1) {
            nmeaLogs.remove(nmeaName(words[words.length - 1]));
        } else if (words[0].equals("log")) {
            int at = words.length > 2 && words[1].startsWith("com") ? 2 : 1;
            String name = nmeaName(words[at]);
            if (name != null) {
                int period = 1;
                // Only the ontime trigger sets a period, rounded to whole seconds with a minimum
                // of 1 (ontime 0.2 rounds to 0 and becomes 1). Any other trigger, once included,
                // streams every second from then on, whereas a NovAtel board outputs a log given
                // once a single time.
                if (words.length > at + 2 && words[at + 1].equals("ontime")) {
                    try {
                        period = Math.max(1, (int) Math.round(Double.parseDouble(words[at + 2])));
                    } catch (NumberFormatException e) {
                        period = 1;
                    }
                }
                nmeaLogs.put(name, period);
            }
        }
        sendText(l, "<OK");
    }

    private static String nmeaName(String log) {
        switch (log) {
            case "gpgga":
            case "gpggalong":
                return "GGA";
            case "gpgsa":
                return "GSA";
            case "gpgsv":
                return "GSV";
            case "gpzda":
                return "ZDA";
            case "gpgst":
                return "GST";
            case "gprmc":
                return "RMC";
            case "gpvtg":
                return "VTG";
            default:
                return null;
        }
    }

    private void streamLoop() {
        long second = 0;
        while (running) {
            Link l = link;
            if (l != null && l.alive) {
                Date now = new Date();
                StringBuilder out = new StringBuilder();
                synchronized (nmeaLogs) {
                    for (Map.Entry<String, Integer> e : nmeaLogs.entrySet()) {
                        if (second % e.getValue() != 0) {
                            continue;
                        }
                        out.append(sentence(e.getKey(), now)).append("\r\n");
                    }
                }
                if (out.length() > 0) {
                    send(l, out.toString().getBytes(StandardCharsets.US_ASCII));
                }
                if (bubbleOn) {
                    send(l, bubbleFrame());
                }
            }
            second++;
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    /** Tilt frame: x 0.50 degrees, y -0.30 degrees (hundredths, big-endian, sign byte first). */
    private static byte[] bubbleFrame() {
        byte[] f = frame("KB", new byte[]{0, 0, 50, 1, 0, 30, 0, 0, 0, 0});
        f[0] = '&';
        f[1] = '&';
        return f;
    }

    private String sentence(String name, Date now) {
        switch (name) {
            case "GGA":
                return NmeaSentences.gga(latitude, longitude, height, 1, now);
            case "GSA":
                return NmeaSentences.gsa();
            case "GSV":
                return NmeaSentences.gsv();
            case "ZDA":
                return NmeaSentences.zda(now);
            case "GST":
                return NmeaSentences.gst(now);
            case "RMC":
                return NmeaSentences.rmc(latitude, longitude, now);
            default:
                return NmeaSentences.vtg();
        }
    }
}

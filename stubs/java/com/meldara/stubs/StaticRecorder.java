package com.meldara.stubs;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Static (PPK) recording state of an emulated receiver, shared by {@link ReceiverEmulator} and
 * {@link BleQboxEmulator}: it answers the payloads of the $$F* frames. $$FC without parameters
 * asks the file status; with a name (8 bytes, space padded; 0xFF or blank for the default name)
 * it starts a recording. $$FS stops it and files it, $$FM lists the files (count, little-endian
 * start index; 32-byte directory entries) and $$FD deletes the named files (8 bytes each).
 */
public class StaticRecorder {
    private final String serial;
    private final List<byte[]> files = new ArrayList<>();   // 32-byte entries
    private String recording = null;
    private long recordingStart;

    public StaticRecorder(String serial) {
        this.serial = serial;
    }

    /** Adds a static file to the list, as a finished recording leaves it. */
    public synchronized void addFile(String name, Date time, int size) {
        files.add(fileEntry(name, time, size));
    }

    /** Moves the start of the running recording back by the given milliseconds. */
    public synchronized void backdate(long ms) {
        recordingStart -= ms;
    }

    /** The reply payload to a $$FC, $$FS, $$FM or $$FD frame; null for any other type. */
    public synchronized byte[] answer(String type, byte[] params) {
        switch (type) {
            case "FC":                      // file status, or start a recording under the given name
                if (params.length == 0) {
                    return status();
                }
                if (recording != null) {
                    return new byte[]{1};
                }
                String name = new String(params, 0, Math.min(8, params.length), StandardCharsets.ISO_8859_1).trim();
                recording = name.isEmpty() || name.charAt(0) == '\u00ff' ? serial.substring(Math.max(0, serial.length() - 4)) + "0001" : name;
                recordingStart = System.currentTimeMillis();
                return new byte[]{0};
            case "FS":                      // stop the recording and file it
                if (recording == null) {
                    return new byte[]{1};
                }
                files.add(fileEntry(recording, new Date(recordingStart), 4096 * recordedEpochs()));
                recording = null;
                return new byte[]{0};
            case "FM":                      // list: count, start index (little-endian)
                int count = params.length > 0 ? params[0] & 0xff : 0;
                int first = params.length > 2 ? (params[1] & 0xff) | ((params[2] & 0xff) << 8) : 0;
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                for (int k = first; k < files.size() && k < first + count; k++) {
                    out.write(files.get(k), 0, 32);
                }
                return out.toByteArray();
            case "FD":                      // delete the named files: 0 when all were found
                boolean all = true;
                for (int k = 0; k + 8 <= params.length; k += 8) {
                    String base = new String(params, k, 8, StandardCharsets.ISO_8859_1).trim();
                    boolean found = false;
                    for (int f = files.size() - 1; f >= 0; f--) {
                        if (new String(files.get(f), 0, 8, StandardCharsets.ISO_8859_1).trim().equals(base)) {
                            files.remove(f);
                            found = true;
                        }
                    }
                    all &= found;
                }
                return new byte[]{(byte) (all ? 0 : 1)};
            default:
                return null;
        }
    }

    /** The file status while a recording runs, else null. */
    public synchronized byte[] runningStatus() {
        return recording != null ? status() : null;
    }

    private int recordedEpochs() {
        return (int) ((System.currentTimeMillis() - recordingStart) / 1000) + 1;
    }

    /**
     * File status: name, recording flag, size (epochs on the Qbox), start date and time words and
     * the recorded seconds, numbers big-endian.
     */
    private byte[] status() {
        byte[] b = new byte[22];
        if (recording == null) {
            return b;
        }
        byte[] name = String.format(Locale.US, "%-8s", recording).getBytes(StandardCharsets.ISO_8859_1);
        System.arraycopy(name, 0, b, 0, 8);
        b[8] = 1;
        int epochs = recordedEpochs();
        int date = fatDate(new Date(recordingStart));
        int time = fatTime(new Date(recordingStart));
        for (int k = 0; k < 4; k++) {
            b[9 + k] = (byte) (epochs >> (24 - 8 * k));
            b[17 + k] = (byte) (epochs - 1 >> (24 - 8 * k));
        }
        b[13] = (byte) (date >> 8);
        b[14] = (byte) date;
        b[15] = (byte) (time >> 8);
        b[16] = (byte) time;
        return b;
    }

    /** A 32-byte directory entry: name, extension, creation and write time and date words, size. */
    private static byte[] fileEntry(String name, Date time, int size) {
        byte[] e = new byte[32];
        String base = name, ext = "";
        int dot = name.lastIndexOf('.');
        if (dot >= 0) {
            base = name.substring(0, dot);
            ext = name.substring(dot + 1);
        }
        System.arraycopy(String.format(Locale.US, "%-8.8s", base).getBytes(StandardCharsets.ISO_8859_1), 0, e, 0, 8);
        System.arraycopy(String.format(Locale.US, "%-3.3s", ext.isEmpty() ? "STH" : ext).getBytes(StandardCharsets.ISO_8859_1), 0, e, 8, 3);
        int t = fatTime(time), d = fatDate(time);
        for (int at : new int[]{14, 22}) {
            e[at] = (byte) t;
            e[at + 1] = (byte) (t >> 8);
            e[at + 2] = (byte) d;
            e[at + 3] = (byte) (d >> 8);
        }
        e[28] = (byte) size;
        e[29] = (byte) (size >> 8);
        e[30] = (byte) (size >> 16);
        e[31] = (byte) (size >> 24);
        return e;
    }

    private static Calendar utc(Date time) {
        Calendar c = Calendar.getInstance(TimeZone.getTimeZone("UTC"), Locale.US);
        c.setTime(time);
        return c;
    }

    private static int fatDate(Date time) {
        Calendar c = utc(time);
        return ((c.get(Calendar.YEAR) - 1980) << 9) | ((c.get(Calendar.MONTH) + 1) << 5) | c.get(Calendar.DAY_OF_MONTH);
    }

    private static int fatTime(Date time) {
        Calendar c = utc(time);
        return (c.get(Calendar.HOUR_OF_DAY) << 11) | (c.get(Calendar.MINUTE) << 5) | (c.get(Calendar.SECOND) / 2);
    }
}

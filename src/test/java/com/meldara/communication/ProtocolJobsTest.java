/*
 * Builds receiver byte streams by hand and feeds them to the protocol parsers: NMEA, NovAtel
 * binary logs, Trimble DCOL/GSOF, u-blox, the binary status writer and RTCM 3 corrections. The
 * tests check what reaches the StatusCache or SettingsHolder and which bytes are left in the
 * buffer. device builds a ZhdGps and also registers it in CommManager's static state. feed runs
 * one analyze-then-process pass, and idle drains the main looper so updates posted through the
 * handler land before assertions. The encoders compute each format's checksum, which lets a test
 * corrupt one byte to see a frame rejected. tearDown puts back every CommManager static the tests
 * touch, because that state outlives a single test.
 */
package com.meldara.communication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.os.Looper;

import com.meldara.communication.object.EnumDeviceType;
import com.meldara.communication.object.EnumSatelliteType;
import com.meldara.communication.object.GpsPoint;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;

/**
 * The receiver data jobs: bytes as the device's read loop hands them to its protocol and writer
 * (analyze, then process), through to the status cache and the device's event handler.
 */
@RunWith(RobolectricTestRunner.class)
public class ProtocolJobsTest {

    /**
     * Holds the device device last built; the tests use the returned value instead.
     */
    private ZhdGps gps;

    /** A receiver of the given type, built as DeviceManager builds it for a Bluetooth device. */
    private ZhdGps device(EnumDeviceType type) {
        Application app = RuntimeEnvironment.getApplication();
        // The permission is granted before any Bluetooth call is made while the device is built.
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        BluetoothDevice bt = app.getSystemService(BluetoothManager.class).getAdapter()
                .getRemoteDevice("00:11:22:33:44:55");
        // Device name is "RX" plus the type, e.g. "RXV90".
        shadowOf(bt).setName("RX" + type);
        gps = ZhdGps.createForDevice(app, type, bt);
        // CommManager holds the current device statically; tearDown resets it to null.
        CommManager.setGps(gps);
        return gps;
    }

    @After
    public void tearDown() {
        CommManager.setGps(null);
        // commandsOnABusyReader... leaves the lock marked Reading and the NMEA tests store a ZDA
        // time, so these are reset for the next test.
        CommManager.syncLock.state = ReadStatus.ReadState.Idle;
        CommManager.syncLock.setMode(ReadStatus.DataMode.Data);
        CommManager.zdaTime = new Date(0L);
        CommManager.deviceTime = new Date(0L);
    }

    /** One pass of the read loop over the given bytes; returns what the parser left. */
    private static ArrayList<Byte> feed(Protocol<?> p, byte[]... chunks) {
        // The list sits in a ValueHolder so analyze can replace or trim it; buf.value is read only
        // after process.
        ValueHolder<ArrayList<Byte>> buf = new ValueHolder<ArrayList<Byte>>(new ArrayList<Byte>());
        for (byte[] c : chunks)
            for (byte b : c)
                buf.value.add(b);
        // Same order as the read loop: parse from the buffer first, then apply what was parsed.
        p.analyze(buf);
        p.process();
        return buf.value;
    }

    private static byte[] nmea(String body) {
        // NMEA checksum is the XOR of every character between '$' and '*', written as two
        // uppercase hex digits; body "A" gives 0x41, so the result is "$A*41\r\n".
        int x = 0;
        for (char c : body.toCharArray())
            x ^= c;
        return String.format("$%s*%02X\r\n", body, x).getBytes(StandardCharsets.US_ASCII);
    }

    private static void idle() {
        // Runs every queued main-looper task, which is where the device handler's posts from
        // process are delivered.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static StatusCache cache(ZhdGps g) {
        return g.getProtocol().getMessage();
    }

    @Test
    public void nmeaSentencesFillPositionSatellitesDopAndTime() {
        ZhdGps g = device(EnumDeviceType.V90);
        // Date(126, 11, ...) uses the deprecated local-time constructor: 1900+126 is 2026 and
        // month 11 is December.
        feed(g.getProtocol(), nmea("GPZDA,123456.00,15,12,2026,00,00"));
        GpsPoint p = cache(g).getGpsPoint().value;
        assertEquals(new Date(126, 11, 15, 12, 34, 56), p.Utc);
        assertEquals(p.Utc, CommManager.zdaTime);

        // 3112.0000 N is 31 degrees 12 minutes (31.2), 12130.0000 W is 121.5 negated, and H 15.0
        // is altitude 10.0 plus geoid 5.0. VTG's 36.0 km/h is 10 m/s, and YRms takes GST's 0.03
        // longitude error. The last chunk has no checksum or line end, so it stays unparsed.
        ArrayList<Byte> left = feed(g.getProtocol(),
                nmea("GPGGA,123457.00,3112.0000,N,12130.0000,W,4,12,0.8,10.0,M,5.0,M,1.0,0001"),
                nmea("GPGSA,A,3,01,02,,,,,,,,,,,1.5,0.9,1.2"),
                nmea("GPGSV,1,1,02,01,45,120,40,02,30,200,35"),
                nmea("GPGST,123457.00,1.0,0.5,0.4,30.0,0.02,0.03,0.05"),
                nmea("GPVTG,90.0,T,92.0,M,19.4,N,36.0,K,A"),
                nmea("GPRMC,123458.00,A,3112.0000,N,12130.0000,W,19.4,90.0,151226,,,A"),
                "$GPGGA,1234".getBytes(StandardCharsets.US_ASCII));
        idle();

        p = cache(g).getGpsPoint().value;
        assertEquals(Math.toRadians(31.2), p.B, 1e-12);
        assertEquals(-Math.toRadians(121.5), p.L, 1e-12);
        assertEquals(15.0, p.H, 1e-9);
        assertEquals(4, p.Quality);
        assertEquals(12, p.UsedSats);
        assertEquals("0001", p.DiffStationID);
        assertEquals(1.5, p.PDop, 0);
        assertEquals(0.9, p.HDop, 0);
        assertEquals(1.2, p.VDop, 0);
        assertEquals(0.03, p.YRms, 0);
        assertEquals(10.0, p.Velocity, 1e-9);
        assertEquals(90.0, p.AziTrueNorth, 0);
        // RMC comes after ZDA and GGA in a pass, so its time is the one kept.
        assertEquals(new Date(126, 11, 15, 12, 34, 58), p.Utc);
        // The satellite map is keyed by PRN, so GSV's satellites 01 and 02 are found under keys 1
        // and 2.
        assertEquals(2, cache(g).getSatellites().value.size());
        assertEquals(45, cache(g).getSatellites().value.get(1).Elevation);
        assertEquals(EnumSatelliteType.GPS, cache(g).getSatellites().value.get(2).Type);
        // A clone is found in the set, so equality and hashing compare content, not identity.
        assertTrue(new HashSet<>(cache(g).getSatellites().value.values()).contains(cache(g).getSatellites().value.get(1).clone()));
        // The device's handler marked the position and the satellites as fresh.
        assertTrue(cache(g).getGpsPoint().isUpdated());
        assertTrue(cache(g).getSatellites().isUpdated());
        // Parsed sentences are taken out; the unfinished one waits for more bytes.
        assertEquals("$GPGGA,1234", new String(toArray(left), StandardCharsets.US_ASCII).replace("\r\n", ""));
    }

    @Test
    public void nmeaWithBadChecksumIsDropped() {
        ZhdGps g = device(EnumDeviceType.V90);
        byte[] s = nmea("GPGGA,123457.00,3112.0000,N,12130.0000,E,4,12,0.8,10.0,M,5.0,M,1.0,0001");
        // s.length - 3 is the second checksum digit, just before CR LF; switching it between '0'
        // and '1' always changes it, so the checksum fails.
        s[s.length - 3] = (byte) (s[s.length - 3] == '0' ? '1' : '0');
        ArrayList<Byte> left = feed(g.getProtocol(), s);
        assertEquals(0.0, cache(g).getGpsPoint().value.B, 0);
        assertEquals(0.0, cache(g).getGpsPoint().value.H, 0);
        // The sentence is removed up to its checksum, but the trailing CR LF is left in the
        // buffer.
        assertEquals(2, left.size()); // only the line end stays
    }

    // ---- NovAtel binary logs ----

    private static long novatelCrc(byte[] d, int n) {
        // Bitwise reflected CRC over the first n bytes, starting at zero and using the constant
        // shown; novatelLog appends its low 32 bits little-endian after the body.
        long crc = 0;
        for (int i = 0; i < n; i++) {
            crc ^= d[i] & 0xFF;
            for (int b = 0; b < 8; b++)
                crc = (crc & 1) != 0 ? (crc >>> 1) ^ 0xEDB88320L : crc >>> 1;
        }
        return crc;
    }

    private static byte[] novatelLog(int id, byte[] body) {
        // Log layout: 28-byte header, the body, then the 4-byte CRC over header and body.
        ByteBuffer f = ByteBuffer.allocate(28 + body.length + 4).order(ByteOrder.LITTLE_ENDIAN);
        f.put((byte) 0xAA).put((byte) 0x44).put((byte) 0x12).put((byte) 28);
        // Message id at offset 4 and body length at offsets 8-9, little-endian; the remaining
        // header fields are fixed.
        f.putShort((short) id).put((byte) 0).put((byte) 0x20).putShort((short) body.length);
        f.putShort((short) 0).put((byte) 0).put((byte) 180).putShort((short) 2400).putInt(345600000);
        // Skips any header bytes not written above, leaving them zero.
        f.position(28);
        f.put(body);
        f.putInt((int) novatelCrc(f.array(), 28 + body.length));
        return f.array();
    }

    /**
     * 72-byte body: status, position type, latitude, longitude, height 20.0 and -5.0 (the asserted
     * H is 15.0), then 61 and the three deviations 0.01, 0.02, 0.03 (YRms takes 0.02). Station "
     * 12" is read as "0012", and 18 becomes UsedSats.
     */
    private static byte[] bestPos(int posType, double latDeg, double lonDeg) {
        ByteBuffer b = ByteBuffer.allocate(72).order(ByteOrder.LITTLE_ENDIAN);
        b.putInt(0).putInt(posType).putDouble(latDeg).putDouble(lonDeg).putDouble(20.0);
        b.putFloat(-5f).putInt(61).putFloat(0.01f).putFloat(0.02f).putFloat(0.03f);
        b.put("  12".getBytes(StandardCharsets.US_ASCII)).putFloat(2f).putFloat(0f);
        b.put((byte) 18).put((byte) 16).put((byte) 15).put((byte) 14);
        return b.array();
    }

    private static byte[] satVis(int... prnElev) {
        // 12-byte head (validity flag, a second flag, satellite count), then 40 bytes per
        // PRN/elevation pair: PRN, two zero fields, elevation, azimuth 200 and two zero doubles.
        ByteBuffer b = ByteBuffer.allocate(12 + 40 * (prnElev.length / 2)).order(ByteOrder.LITTLE_ENDIAN);
        b.putInt(1).putInt(1).putInt(prnElev.length / 2);
        for (int i = 0; i < prnElev.length; i += 2) {
            b.putShort((short) prnElev[i]).putShort((short) 0).putInt(0);
            b.putDouble(prnElev[i + 1]).putDouble(200.0).putDouble(0).putDouble(0);
        }
        return b.array();
    }

    @Test
    public void novatelBestPosAndSatellitesWithCrc() {
        ZhdGps g = device(EnumDeviceType.V90);
        assertTrue(g.getProtocol() instanceof NovAtelProtocol);
        byte[] pos = novatelLog(42, bestPos(50, 31.2, 121.5));
        byte[] bad = novatelLog(42, bestPos(16, 10.0, 10.0));
        // bad[40] is body byte 12, inside the latitude; with the CRC now wrong the log is dropped,
        // so the first log's values stay.
        bad[40] ^= 1; // inside the body: the CRC no longer matches
        feed(g.getProtocol(), pos, novatelLog(48, satVis(5, 40, 45, 30)), bad);
        idle();

        GpsPoint p = cache(g).getGpsPoint().value;
        assertEquals(Math.toRadians(31.2), p.B, 1e-12);
        assertEquals(Math.toRadians(121.5), p.L, 1e-12);
        assertEquals(15.0, p.H, 1e-6);
        // Position type 50 is mapped to quality 4.
        assertEquals(4, p.Quality); // NARROW_INT
        assertEquals(18, p.UsedSats);
        assertEquals("0012", p.DiffStationID);
        assertEquals(0.02, p.YRms, 1e-6);
        assertEquals(EnumSatelliteType.GPS, cache(g).getSatellites().value.get(5).Type);
        assertEquals(40, cache(g).getSatellites().value.get(5).Elevation);
        assertEquals(EnumSatelliteType.GLONASS, cache(g).getSatellites().value.get(45).Type);
        assertTrue(cache(g).getGpsPoint().isUpdated());
    }

    @Test
    public void novatelBadLengthAndUnflaggedSatVisLeaveTheLaterLogs() {
        ZhdGps g = device(EnumDeviceType.V90);
        byte[] longBody = novatelLog(42, new byte[0]);
        // Sets the high byte of the length field, giving 0x8000; the asserted DOP shows the logs
        // after it are still read.
        longBody[9] = (byte) 0x80; // body length field 32768
        byte[] vis = satVis(5, 40);
        // Clears the first byte of the validity field, so this visibility log carries no usable
        // satellites.
        vis[0] = 0; // visibility not valid
        // Body of log 174: a zero int, then PDop 1.5 and HDop 0.9 as floats.
        ByteBuffer dop = ByteBuffer.allocate(12).order(ByteOrder.LITTLE_ENDIAN).putInt(0).putFloat(1.5f).putFloat(0.9f);
        feed(g.getProtocol(), longBody, novatelLog(48, vis), novatelLog(174, dop.array()));
        assertEquals(1.5, cache(g).getGpsPoint().value.PDop, 1e-6);
        assertEquals(0.9, cache(g).getGpsPoint().value.HDop, 1e-6);
    }

    @Test
    public void novatelUnlistedPositionTypeGivesNoFix() {
        ZhdGps g = device(EnumDeviceType.V90);
        feed(g.getProtocol(), novatelLog(42, bestPos(3, 31.2, 121.5)));
        // Type 3 has no quality mapping, so Quality stays 0 while the latitude is still stored.
        assertEquals(0, cache(g).getGpsPoint().value.Quality);
        assertEquals(Math.toRadians(31.2), cache(g).getGpsPoint().value.B, 1e-12);
    }

    // ---- Trimble DCOL / GSOF ----

    private static byte[] dcol(int page, int lastPage, byte[] records) {
        // DCOL frame: STX, status 0x28, type 0x40, length (records plus 3), a fixed byte 7, page
        // index and last page index, the records, a checksum and ETX.
        byte[] f = new byte[records.length + 9];
        f[0] = 0x02;
        f[1] = 0x28;
        f[2] = 0x40;
        f[3] = (byte) (records.length + 3);
        f[4] = 7;
        f[5] = (byte) page;
        f[6] = (byte) lastPage;
        System.arraycopy(records, 0, f, 7, records.length);
        // The checksum is the low byte of the sum from index 1 through the last record byte; with
        // no records it is 0x28+0x40+3+7 = 0x72.
        int sum = 0;
        for (int i = 1; i < f.length - 2; i++)
            sum += f[i] & 0xFF;
        f[f.length - 2] = (byte) sum;
        f[f.length - 1] = 0x03;
        return f;
    }

    @Test
    public void trimbleGsofPagesFillPositionDopAndQuality() {
        ZhdGps g = device(EnumDeviceType.V90);
        // verifyDevice swaps in the Trimble protocol when the board reports that brand.
        g.setProtocol(new ProtocolTrimble(g.getPort(), g.getHandler()));
        // GSOF record 0x02, length 24: latitude 0.5, longitude 2.1, height 30.0 as big-endian
        // doubles; B and L keep these values unchanged.
        ByteBuffer page0 = ByteBuffer.allocate(26);
        page0.put((byte) 0x02).put((byte) 24).putDouble(0.5).putDouble(2.1).putDouble(30.0);
        ByteBuffer page1 = ByteBuffer.allocate(12 + 18);
        // time record: ms of week, week, satellites, flags 1 (position), flags 2 (all set: quality 7)
        page1.put((byte) 0x01).put((byte) 10).putInt(345600000).putShort((short) 2400).put((byte) 9)
                .put((byte) 0x01).put((byte) 0x1F).put((byte) 0);
        // Record 0x09, length 16: PDOP 1.5, HDOP 0.9, VDOP 1.2, TDOP 1.0.
        page1.put((byte) 0x09).put((byte) 16).putFloat(1.5f).putFloat(0.9f).putFloat(1.2f).putFloat(1f);
        feed(g.getProtocol(), dcol(0, 1, page0.array()), dcol(1, 1, page1.array()));
        idle();

        GpsPoint p = cache(g).getGpsPoint().value;
        assertEquals(0.5, p.B, 0);
        assertEquals(2.1, p.L, 0);
        assertEquals(1.5, p.PDop, 1e-6);
        assertEquals(0.9, p.HDop, 1e-6);
        assertEquals(7, p.Quality);
        assertNotNull(p.Utc);
        assertTrue(cache(g).getGpsPoint().isUpdated());
    }

    @Test
    public void trimbleShortReplyAndLostPageLeaveTheNextSetWhole() {
        ZhdGps g = device(EnumDeviceType.V90);
        ProtocolTrimble t = new ProtocolTrimble(g.getPort(), g.getHandler());
        ByteBuffer pos = ByteBuffer.allocate(26);
        pos.put((byte) 0x02).put((byte) 24).putDouble(0.5).putDouble(2.1).putDouble(30.0);
        // Page 0 of a two-page set with a truncated DOP record; page 1 never comes.
        feed(t, dcol(0, 1, new byte[]{0x09, 16, 0x3F, (byte) 0xC0})); // its page 1 is lost
        // STX, status 0, type 7, length 0, checksum 7 (the sum of 0, 7, 0) and ETX.
        byte[] shortReply = {0x02, 0x00, 0x07, 0x00, 0x07, 0x03};
        // A complete single-page set follows; the asserted position shows it is read despite the
        // earlier half set and short reply.
        feed(t, shortReply, dcol(0, 0, pos.array()));
        assertEquals(0.5, t.getMessage().getGpsPoint().value.B, 0);
        assertEquals(2.1, t.getMessage().getGpsPoint().value.L, 0);
    }

    @Test
    public void trimbleSetTimeChangesOnlyTheZdaOutput() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The link keeps every byte written; setTime needs no handler here.
        new ProtocolTrimble(openLink(out), null).setTime(Coordinate.cancel, 0);
        byte[] w = out.toByteArray();
        // one packet: frame head 4, packet head 7, one 10-byte output record, checksum and end
        assertEquals(23, w.length);
        // Bytes 11 onward are the output record, so w[13] and w[15] are its third and fifth bytes.
        assertEquals(CommandPacker.MessageType.NMEA_ZDA.getValue(), w[13]);
        assertEquals(CommandPacker.OutputInterval.MS_OFF.getValue(), w[15]);
    }

    // ---- u-blox ----

    @Test
    public void ubloxAccuracySentenceSetsRms() {
        ZhdGps g = device(EnumDeviceType.QBOX5);
        assertTrue(g.getProtocol() instanceof UbloxProtocol);
        // The three fields go to XRms, YRms and HRms in order.
        feed(g.getProtocol(), nmea("GZXYZ,0.5,0.7,1.2"));
        GpsPoint p = cache(g).getGpsPoint().value;
        assertEquals(0.5, p.XRms, 1e-6);
        assertEquals(0.7, p.YRms, 1e-6);
        assertEquals(1.2, p.HRms, 1e-6);
    }

    @Test
    public void ubloxWithoutHandlerDropsTheAccuracyLineDuringAPppFix() {
        ZhdGps g = device(EnumDeviceType.QBOX5);
        GpsProtocol p = g.getProtocol();
        p.setHandler(null);
        p.pppEnabled = true;
        // The PPP sentence carries accuracies 0.01, 0.02, 0.03; the accuracy line after it is
        // dropped, so XRms keeps 0.01 even after the fix is lost.
        feed(p, nmea("GNPPP,1,31.2,121.5,10.0,2026,12,15,12,34,56,10,12,0.01,0.02,0.03"), nmea("GZXYZ,0.5,0.7,1.2"));
        feed(p, nmea("GNPPP,0")); // the fix is lost
        assertEquals(0.01, cache(g).getGpsPoint().value.XRms, 1e-9);
    }

    // ---- BinaryProtocol (bubble and sensor status) ----

    private static byte[] crlfFrame(String head, byte... payload) {
        // Frame: 4 head characters, payload, one checksum byte, CR LF.
        byte[] f = new byte[4 + payload.length + 1 + 2];
        System.arraycopy(head.getBytes(StandardCharsets.US_ASCII), 0, f, 0, 4);
        System.arraycopy(payload, 0, f, 4, payload.length);
        ValueHolder<Byte> x = new ValueHolder<Byte>((byte) 0);
        // The checksum covers the head's last two characters plus the payload, e.g. "KC" and the
        // status bytes.
        BinaryProtocol.computeChecksum(f, 2, payload.length + 2, x);
        f[4 + payload.length] = x.value;
        f[f.length - 2] = 13;
        f[f.length - 1] = 10;
        return f;
    }

    @Test
    public void binaryFramesGiveBubbleAndSensorStatus() {
        ZhdGps g = device(EnumDeviceType.V90);
        BinaryProtocol writer = g.getWriter();
        SettingsHolder settings = writer.getMessage();
        // bubble: x +3.00 degrees, y -1.00 degrees; status: sensor on
        byte[] bubble = crlfFrame("&&KB", (byte) 11, (byte) 0, (byte) 0, (byte) 1, (byte) 44,
                (byte) 1, (byte) 0, (byte) 100, (byte) 0, (byte) 0, (byte) 0, (byte) 0);
        byte[] status = crlfFrame("$$KC", (byte) 1, (byte) 0, (byte) 0);
        // left is empty, so all three frames, including the repeated bubble, were consumed.
        ArrayList<Byte> left = feed(writer, bubble, status, bubble);
        idle();

        assertEquals(Math.toRadians(3.0), settings.bubbleBias.value.X, 1e-12);
        assertEquals(-Math.toRadians(1.0), settings.bubbleBias.value.Y, 1e-12);
        assertTrue(settings.bubbleBias.isUpdated());
        assertTrue(settings.getDataBuffer().isUpdated());
        assertEquals(0, left.size());

        // A pass without a new status frame reports no new sensor status.
        settings.getDataBuffer().setUpdated(false);
        feed(writer, new byte[0]);
        idle();
        assertFalse(settings.getDataBuffer().isUpdated());
    }

    @Test
    public void binaryFrameWithBadChecksumIsDroppedAndTheNextIsRead() {
        ZhdGps g = device(EnumDeviceType.V90);
        byte[] bad = crlfFrame("$$KC", (byte) 1, (byte) 0, (byte) 0);
        // bad.length - 3 is the checksum byte; flipping a bit makes the frame fail.
        bad[bad.length - 3] ^= 1;
        byte[] bubble = crlfFrame("&&KB", (byte) 11, (byte) 0, (byte) 0, (byte) 1, (byte) 44,
                (byte) 1, (byte) 0, (byte) 100, (byte) 0, (byte) 0, (byte) 0, (byte) 0);
        ArrayList<Byte> left = feed(g.getWriter(), bad, bubble);
        assertEquals(Math.toRadians(3.0), g.getWriter().getMessage().bubbleBias.value.X, 1e-12);
        assertEquals(0, left.size());
    }

    /** An open link that keeps what is written and has nothing to read. */
    private static Communication openLink(final ByteArrayOutputStream out) {
        Communication c = new Communication() {
            public boolean open() { return true; }
            public boolean reconnect() { return true; }
            public void close() {}
            public InputStream getInputStream() { return new ByteArrayInputStream(new byte[0]); }
            public OutputStream getOutputStream() { return out; }
            public String getDeviceSetting() { return ""; }
            public boolean setDeviceSetting(String model) { return true; }
        };
        // Marked open directly, so the protocols treat the link as connected.
        c.mIsOpen = true;
        return c;
    }

    @Test
    public void commandsOnABusyReaderOrClosedLinkSendNothingAndFreeTheReadLock() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Communication link = openLink(out);
        BinaryProtocol p = new BinaryProtocol(new SettingsHolder(), link, null);
        // With the reader busy the command returns -1 without writing anything.
        CommManager.syncLock.state = ReadStatus.ReadState.Reading;
        assertEquals(-1, p.sendConfigWithRetry(5, 0, true, 1, 100));
        assertEquals(0, out.size());
        CommManager.syncLock.state = ReadStatus.ReadState.Idle;

        // On a closed link both calls return -1 and the data mode stays Data.
        link.mIsOpen = false;
        assertEquals(-1, p.sendConfigWithRetry(5, 0, true, 1, 100));
        assertEquals(ReadStatus.DataMode.Data, CommManager.syncLock.getMode());
        assertEquals(-1, new NovAtelProtocol(link, null).getProtocolType());
        assertEquals(ReadStatus.DataMode.Data, CommManager.syncLock.getMode());
    }

    // ---- RTCM 3 1021 / 1023 from the correction stream ----

    /** Appends bit fields most significant bit first. */
    private static final class Bits {
        /**
         * Bits in append order; bytes packs them into whole bytes.
         */
        final ArrayList<Boolean> bits = new ArrayList<Boolean>();

        Bits put(long v, int n) {
            // Appends the low n bits of v, most significant first; negative values come out in
            // two's complement, e.g. put(-1, 3) adds three ones.
            for (int i = n - 1; i >= 0; i--)
                bits.add(((v >> i) & 1) != 0);
            return this;
        }

        byte[] bytes() {
            // The last byte is padded with zero bits.
            byte[] b = new byte[(bits.size() + 7) / 8];
            for (int i = 0; i < bits.size(); i++)
                if (bits.get(i))
                    b[i / 8] |= (byte) (0x80 >> (i % 8));
            return b;
        }
    }

    private static byte[] rtcmFrame(byte[] payload) {
        byte[] f = new byte[payload.length + 6];
        f[0] = (byte) 0xD3;
        // Preamble 0xD3, then the length in the next two bytes, big-endian.
        f[1] = (byte) (payload.length >> 8);
        f[2] = (byte) payload.length;
        System.arraycopy(payload, 0, f, 3, payload.length);
        int crc = 0;
        // 24-bit CRC over preamble, length and payload, most significant bit first, using the
        // constant shown; its three bytes are appended big-endian.
        for (int i = 0; i < payload.length + 3; i++) {
            crc ^= (f[i] & 0xFF) << 16;
            for (int j = 0; j < 8; j++) {
                crc <<= 1;
                if ((crc & 0x1000000) != 0)
                    crc ^= 0x1864CFB;
            }
        }
        f[payload.length + 3] = (byte) (crc >> 16);
        f[payload.length + 4] = (byte) (crc >> 8);
        f[payload.length + 5] = (byte) crc;
        return f;
    }

    private static byte[] msg1021() {
        // Raw 1021 fields; the parser's scaling gives the asserted values, e.g. 1500 becomes dx
        // 1.5, -250 becomes dy -0.25 and 50000 becomes rz 1.0.
        Bits b = new Bits().put(1021, 12).put(3, 5);
        for (char c : "ITR".toCharArray())
            b.put(c, 8);
        b.put(2, 5).put('C', 8).put('N', 8);
        b.put(7, 8).put(1, 10).put(2, 5).put(1, 4).put(0, 2);
        b.put(-1000, 19).put(2000, 20).put(100, 14).put(200, 14);
        b.put(1500, 23).put(-250, 23).put(0, 23);
        b.put(0, 32).put(0, 32).put(50000, 32).put(-100, 25);
        b.put(0, 24).put(0, 25).put(0, 24).put(0, 25).put(2, 3).put(5, 3);
        return rtcmFrame(b.bytes());
    }

    private static byte[] msg1023() {
        // Raw 1023 fields: system 9, horizontal flag set, origin latitude -200 (read as -100.0),
        // mean height offset -300 (-3.0). Only the first of 16 residual triples is non-zero,
        // giving 0.003 latitude and 0.05 height. MJD is 59000.
        Bits b = new Bits().put(1023, 12).put(9, 8).put(1, 1).put(0, 1);
        b.put(-200, 21).put(400, 22).put(10, 12).put(20, 12).put(-5, 8).put(6, 8).put(-300, 15);
        for (int i = 0; i < 16; i++)
            b.put(i == 0 ? 100 : 0, 9).put(i == 0 ? -100 : 0, 9).put(i == 0 ? 50 : 0, 9);
        b.put(1, 2).put(2, 2).put(3, 3).put(4, 3).put(59000, 16);
        return rtcmFrame(b.bytes());
    }

    @Test
    public void rtcm1021And1023AreExtractedFromTheCorrectionStream() {
        ZhdGps g = device(EnumDeviceType.V90);
        byte[] m1021 = msg1021();
        byte[] m1023 = msg1023();
        ArrayList<Byte> all = new ArrayList<Byte>();
        // Two stray bytes, both messages, one stray byte, then the first 10 bytes of a copy of
        // 1021.
        for (byte[] part : new byte[][]{{0x11, 0x22}, m1021, m1023, {0x33}, java.util.Arrays.copyOf(m1021, 10)})
            for (byte x : part)
                all.add(x);
        ArrayList<Byte> others = new ArrayList<Byte>();

        // as HpcDiffManager's buffer filter does
        assertTrue(g.getProtocol().extractRtcm(all, others));
        g.getProtocol().decodeRtcm();
        idle();

        DeviceProtocol t = cache(g).getProtocolState().value;
        assertEquals("ITR", new String(t.sourceName));
        assertEquals("CN", new String(t.targetName));
        assertEquals(7, t.systemId);
        assertEquals(-2000, t.originLat);
        assertEquals(1.5, t.dx, 1e-9);
        assertEquals(-0.25, t.dy, 1e-9);
        assertEquals(1.0, t.rz, 1e-9);
        assertEquals(5, t.verticalQuality);
        Attitude grid = cache(g).getReceiverBuffer().value;
        assertEquals(9, grid.systemId);
        assertTrue(grid.horizontalShiftFlag);
        assertEquals(-100.0, grid.originLat, 0);
        assertEquals(-3.0, grid.meanHeightOffset, 1e-9);
        assertEquals(0.003, grid.residuals[0].latResidual, 1e-12);
        assertEquals(0.05, grid.residuals[0].heightResidual, 1e-12);
        assertEquals(59000, grid.mjd);
        assertTrue(cache(g).getProtocolState().isUpdated());
        assertTrue(cache(g).getReceiverBuffer().isUpdated());
        // The frames are taken out; other bytes stay, the unfinished frame is handed back.
        assertEquals(3, all.size());
        assertEquals(10, others.size());
        assertEquals((byte) 0xD3, (byte) others.get(0));
    }

    // ---- registration ----

    @Test
    public void registerCodeRefusesBadCodes() {
        ZhdGps g = device(EnumDeviceType.V90);
        ZhdGpsProtocol receiver = g.getReceiver();
        receiver.getRoverInfo().setSerial("1234567");
        ValueHolder<Integer> err = new ValueHolder<Integer>(0);

        // A code that is too short gives -2; 21 digits that do not match the serial give -3.
        assertFalse(receiver.registerCode("12345", err));
        assertEquals(-2, (int) err.value);
        // 21 digits that do not belong to this serial
        assertFalse(receiver.registerCode("000 000 000 000 000 000 000", err));
        assertEquals(-3, (int) err.value);
    }

    private static byte[] toArray(ArrayList<Byte> list) {
        byte[] b = new byte[list.size()];
        for (int i = 0; i < b.length; i++)
            b[i] = list.get(i);
        return b;
    }
}

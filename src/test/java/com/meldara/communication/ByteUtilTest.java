/*
 * Pins down the byte-level helpers the communication code relies on. These are ByteUtil's
 * little-endian conversions and unsigned reads, the packet split done by CommandPacker, the
 * model-code lookup and the GPS-time conversion. Each test feeds known values and checks exact
 * results, including round trips through the matching write and read.
 */
package com.meldara.communication;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

import java.io.ByteArrayOutputStream;
import java.util.Locale;

public class ByteUtilTest {

    @Test
    public void littleEndianRoundTrips() {
        // 0x1234 is stored low byte first, so the result is 0x34 followed by 0x12.
        assertArrayEquals(new byte[]{0x34, 0x12}, ByteUtil.toBytes((short) 0x1234));
        byte[] i = ByteUtil.toBytes(0x12345678);
        assertEquals(0x12345678, ByteUtil.readInt(i, 0));
        // With false, readIntOrder reads little-endian, the same as readInt.
        assertEquals(0x12345678, ByteUtil.readIntOrder(i, 0, false));
        assertEquals(-2.5d, ByteUtil.readDouble(ByteUtil.toBytes(-2.5d), 0), 0);
        assertEquals(1.25f, ByteUtil.readFloat(ByteUtil.toBytes(Float.floatToIntBits(1.25f)), 0), 0);
    }

    @Test
    public void unsignedReadsMaskTheSign() {
        byte[] ff = {(byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF};
        // All-ones bytes must read as the largest unsigned values, 65535 and 2^32−1, rather than
        // −1.
        assertEquals(65535, ByteUtil.readUnsignedShort(ff, 0));
        assertEquals(4294967295L, ByteUtil.readUnsignedInt(ff, 0));
        byte[] odd = {1, 2, 3};
        // With an odd length the middle byte stays in place.
        ByteUtil.reverse(odd);
        assertArrayEquals(new byte[]{3, 2, 1}, odd);
    }

    @Test
    public void readsStartAtTheIndexAndRoundingIgnoresTheLocale() {
        // With true the bytes are read big-endian from index 2, skipping the two leading 9s.
        assertEquals(0x12345678, ByteUtil.readIntOrder(new byte[]{9, 9, 0x12, 0x34, 0x56, 0x78}, 2, true));
        Locale saved = Locale.getDefault();
        // The German locale writes a decimal comma, so a locale-bound format would give a
        // different result.
        Locale.setDefault(Locale.GERMANY);
        try {
            assertEquals(3.14, ByteUtil.roundFloat(2, 3.14159), 0);
        } finally {
            Locale.setDefault(saved);
        }
    }

    @Test
    public void longCommandsSplitIntoPacketsThatJoinAgain() {
        // Two lengths are each checked by splitting the command and joining the packets back
        // together.
        for (int n : new int[]{245, 600}) {
            byte[] cmd = new byte[n];
            for (int i = 0; i < n; i++)
                cmd[i] = (byte) i;
            ByteArrayOutputStream joined = new ByteArrayOutputStream();
            for (int k = 0; k < CommandPacker.countPackets(cmd); k++) {
                byte[] p = CommandPacker.buildPacket(cmd, (byte) k);
                // Each packet's first byte is its own total length.
                assertEquals(p.length, p[0] & 0xFF);
                int head = k == 0 ? 7 : 3; // the first packet also carries the 4 header bytes
                joined.write(p, head, p.length - head);
            }
            // Reassembly must give back the original command byte for byte, which proves no
            // payload is lost or duplicated.
            assertArrayEquals(cmd, joined.toByteArray());
        }
    }

    @Test
    public void modelCodesAndGpsTimeConvertWithoutSideEffects() {
        // Model code 34 maps to QBOX8.
        assertEquals(DeviceState.DeviceModel.QBOX8, DeviceState.DeviceModel.fromCode(34));
        TimeConverter.GpsTime t = new TimeConverter.GpsTime();
        t.week = 2400;
        t.secondsOfWeek = 345600;
        double first = TimeConverter.gpsToCalendar(t).second;
        // The input GpsTime must stay unchanged, and a second conversion must give the same
        // seconds.
        assertEquals(345600, t.secondsOfWeek, 0);
        assertEquals(first, TimeConverter.gpsToCalendar(t).second, 0);
    }
}

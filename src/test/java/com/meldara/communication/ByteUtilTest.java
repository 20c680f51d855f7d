package com.meldara.communication;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ByteUtilTest {

    @Test
    public void littleEndianRoundTrips() {
        assertArrayEquals(new byte[]{0x34, 0x12}, ByteUtil.toBytes((short) 0x1234));
        byte[] i = ByteUtil.toBytes(0x12345678);
        assertEquals(0x12345678, ByteUtil.readInt(i, 0));
        assertEquals(0x12345678, ByteUtil.readIntOrder(i, 0, false));
        assertEquals(-2.5d, ByteUtil.readDouble(ByteUtil.toBytes(-2.5d), 0), 0);
        assertEquals(1.25f, ByteUtil.readFloat(ByteUtil.toBytes(Float.floatToIntBits(1.25f)), 0), 0);
    }

    @Test
    public void unsignedReadsMaskTheSign() {
        byte[] ff = {(byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF};
        assertEquals(65535, ByteUtil.readUnsignedShort(ff, 0));
        assertEquals(4294967295L, ByteUtil.readUnsignedInt(ff, 0));
        byte[] odd = {1, 2, 3};
        ByteUtil.reverse(odd);
        assertArrayEquals(new byte[]{3, 2, 1}, odd);
    }
}

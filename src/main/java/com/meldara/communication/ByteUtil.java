package com.meldara.communication;

import java.util.Arrays;

class ByteUtil {
	/**
	 * Little-endian: toBytes((short)0x1234) gives {0x34, 0x12}.
	 */
	public static byte[] toBytes(short v) {
		byte[] tmp = new byte[2];
		for (int i = tmp.length - 1; i >= 0; i--) {
			tmp[i] = (byte) (v >>> (i * 8) & 0xff);
		}
		return tmp;
	}
	
	/**
	 * Reads two bytes little-endian from index, so index+1 must lie within tmp.
	 */
	public static final short readShort(byte[] tmp, int index) {
		int result = ((tmp[index + 1] & 0xff) << 8) | (tmp[index] & 0xff);
		return (short) result;
	}
	
	public static byte[] toBytes(int v) {
		byte[] tmp = new byte[4];
		for (int i = tmp.length - 1; i >= 0; i--) {
			tmp[i] = (byte) (v >>> (i * 8) & 0xff);
		}
		return tmp;
	}
	
	public static int readInt(byte[] tmp, int index) {
		return (tmp[index + 3] & 0xff) << 24 | (tmp[index + 2] & 0xff) << 16 | (tmp[index + 1] & 0xff) << 8
					| (tmp[index] & 0xff);
	}
	
	/**
	 * With reserved false, reversing and then reading big-endian gives the same value as
	 * readInt(tmp, index). copyOfRange leaves tmp unchanged.
	 */
	public static int readIntOrder(byte[] tmp, int index, boolean reserved) {
		if (!reserved) {
			byte[] source = Arrays.copyOfRange(tmp, index, index + 4);
			ByteUtil.reverse(source);
			return (source[0] << 24) | ((source[1] & 0xFF) << 16) | ((source[2] & 0xFF) << 8) | (source[3] & 0xFF);
		} else {
			return (tmp[index] << 24) | ((tmp[index + 1] & 0xFF) << 16) | ((tmp[index + 2] & 0xFF) << 8) | (tmp[index + 3] & 0xFF);
		}
	}
	
	public static byte[] toBytes(long v) {
		byte[] tmp = new byte[8];
		for (int i = tmp.length - 1; i >= 0; i--) {
			tmp[i] = (byte) (v >>> (i * 8) & 0xff);
		}
		return tmp;
	}
	
	public static float readFloat(byte[] tmp, int index) {
		return Float.intBitsToFloat(ByteUtil.readInt(tmp, index));
	}
	
	public static byte[] toBytes(double v) {
		long l = Double.doubleToLongBits(v);
		return ByteUtil.toBytes(l);
	}
	
	/**
	 * Eight bytes little-endian, mirroring toBytes(double). index+7 must lie within tmp.
	 */
	public static double readDouble(byte[] tmp, int index) {
		long result = ((tmp[index] & 0xffl) | (long) (tmp[index + 1] & 0xff) << 8 | (long) (tmp[index + 2] & 0xff) << 16
				| (long) (tmp[index + 3] & 0xff) << 24 | (long) (tmp[index + 4] & 0xff) << 32 | (long) (tmp[index + 5] & 0xff) << 40
				| (long) (tmp[index + 6] & 0xff) << 48 | (tmp[index + 7] & 0xffl) << 56);
		return Double.longBitsToDouble(result);
	}
	
	/**
	 * Masks off the sign: bytes {0xFF, 0xFF} give 65535, not -1.
	 */
	public static int readUnsignedShort(byte[] tmp, int index) {
		return ByteUtil.readShort(tmp, index) & 0xffff;
	}
	
	/**
	 * Widened to long, so four 0xFF bytes read as 4294967295.
	 */
	public static long readUnsignedInt(byte[] tmp, int index) {
		return ByteUtil.readInt(tmp, index) & 0xFFFFFFFFl;
	}
	
	public static void reverse(byte[] array) {
	    int i = 0;
	    byte tmp;
	    // Swaps in place. With an odd length, the middle byte stays put.
	    for (i = 0; i < array.length / 2; i++) {
	      tmp = array[i];
	      array[i] = array[array.length - i - 1];
	      array[array.length -i -1] = tmp;
	    }
	}
}

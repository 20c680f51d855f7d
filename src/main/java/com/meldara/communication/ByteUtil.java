/*
 * Converts numbers to and from byte arrays, moves bytes between arrays and boxed lists, and parses
 * or formats numeric text. The toBytes overloads put the least significant byte first, matching
 * readShort, readInt, readFloat and readDouble, so a value written with one reads back with its
 * pair at the same index. Only readIntOrder can read the most significant byte first. The parse
 * helpers return 0 instead of throwing.
 */
package com.meldara.communication;

import android.support.annotation.NonNull;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;

class ByteUtil {
	/**
	 * Index i holds bits i*8 to i*8+7, so (short)0x1234 gives {0x34, 0x12}.
	 */
	public static byte[] toBytes(short v) {
		byte[] tmp = new byte[2];
		for (int i = tmp.length - 1; i >= 0; i--) {
			tmp[i] = (byte) (v >>> (i * 8) & 0xff);
		}
		return tmp;
	}
	
	/**
	 * Reads the low byte first: {0x34, 0x12} at index 0 gives 0x1234. Needs index+1 inside the
	 * array.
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
	
	/**
	 * Mirrors toBytes(int): the byte at index is least significant and the one at index+3 most.
	 * Masking with 0xff stops sign extension from setting high bits.
	 */
	public static int readInt(byte[] tmp, int index) {
		return (tmp[index + 3] & 0xff) << 24 | (tmp[index + 2] & 0xff) << 16 | (tmp[index + 1] & 0xff) << 8
					| (tmp[index] & 0xff);
	}
	
	/**
	 * With bigEndian false, reversing and then reading big-endian gives the same value as
	 * readInt(tmp, index). copyOfRange leaves tmp unchanged.
	 */
	public static int readIntOrder(byte[] tmp, int index, boolean bigEndian) {
		if (!bigEndian) {
			byte[] source = Arrays.copyOfRange(tmp, index, index + 4);
			ByteUtil.reverse(source);
			return (source[0] << 24) | ((source[1] & 0xFF) << 16) | ((source[2] & 0xFF) << 8) | (source[3] & 0xFF);
		} else {
			// The first byte is not masked, because shifting it by 24 puts its sign bit in bit 31
			// either way.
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
	
	/**
	 * Writes the raw bit pattern of v, so negative zero survives a round trip through readDouble.
	 */
	public static byte[] toBytes(double v) {
		long l = Double.doubleToLongBits(v);
		return ByteUtil.toBytes(l);
	}
	
	public static double readDouble(byte[] tmp, int index) {
		// Each byte is widened to long before shifting, because an int shift by 32 or more would
		// wrap the shift distance.
		long result = ((tmp[index] & 0xffl) | (long) (tmp[index + 1] & 0xff) << 8 | (long) (tmp[index + 2] & 0xff) << 16
				| (long) (tmp[index + 3] & 0xff) << 24 | (long) (tmp[index + 4] & 0xff) << 32 | (long) (tmp[index + 5] & 0xff) << 40
				| (long) (tmp[index + 6] & 0xff) << 48 | (tmp[index + 7] & 0xffl) << 56);
		return Double.longBitsToDouble(result);
	}
	
	public static int readUnsignedShort(byte[] tmp, int index) {
		// The mask undoes sign extension: bytes {0xFF, 0xFF} read as short -1 and come back as
		// 65535.
		return ByteUtil.readShort(tmp, index) & 0xffff;
	}
	
	public static long readUnsignedInt(byte[] tmp, int index) {
		// Bytes {0xFF, 0xFF, 0xFF, 0xFF} give 4294967295 instead of -1, since the long mask keeps
		// the result positive.
		return ByteUtil.readInt(tmp, index) & 0xFFFFFFFFl;
	}
	
	public static void reverse(byte[] array) {
	    int i = 0;
	    byte tmp;
	    // Swaps pairs from both ends toward the middle. With an odd length the middle byte stays
	    // put, and empty or one-byte arrays are left as they are.
	    for (i = 0; i < array.length / 2; i++) {
	      tmp = array[i];
	      array[i] = array[array.length - i - 1];
	      array[array.length -i -1] = tmp;
	    }
	}

    /**
     * 将byte[]数组指定位置和偏移范围 前后数据进行互换
     *
     * @param array  byte数组
     * @param start  反转的起始位置
     * @param length 长度
     */
    public static void reverseBytes(byte[] array, int start, int length) {
        // The partner of i is its mirror in the range, start*2+length-1-i. For example, start 2
        // and length 4 swap 2 with 5 and 3 with 4.
        for (int i = start; i < ((length / 2) + start); i++) {
            byte b = array[i];
            array[i] = array[start * 2 + length - 1 - i];
            array[start * 2 + length - 1 - i] = b;
        }
    }

    public static void removeRange(ArrayList<Byte> source, int start, int length) {
        // Removes from the last index of the range back to the first, so no removal shifts an
        // index still to be removed. start+j is an int, so remove works by position, not by value.
        for (int j = length - 1; j >= 0; j--)
            source.remove(start + j);
    }

    /**
     * 将List转换为字节数组
     *
     * @param list 字节列表
     * @return
     */
    public static byte[] toByteArray(List<Byte> list) {
        // A null list gives null and an empty list gives an empty array. A null element throws
        // when it is unboxed.
        byte[] data = null;
        cache = list;
        if (list != null) {
            data = new byte[list.size()];
            for (int i = 0; i < data.length; i++)
                data[i] = list.get(i);
        }
        return data;
    }

    private static List<Byte> cache;

    /**
     * 将字节数组添加到List中
     *
     * @param list  list集合
     * @param bytes 原字节数组
     */
    public static void addBytes(List<Byte> list, byte[] bytes) {
        for (int i = 0; i < bytes.length; i++)
            list.add(new Byte(bytes[i]));
    }

    public static void addBytesRange(List<Byte> list, byte[] bytes, int start, int length) {
        // Stops at the array end or after length bytes, whichever comes first. For example, an
        // array of 5 with start 3 and length 10 adds only indices 3 and 4.
        for (int i = start; i < bytes.length && i < start + length; i++)
            list.add(new Byte(bytes[i]));
    }

    public static void copyToBytes(List<Byte> list, int src, byte[] dest, int des, int length) {
        // Copies exactly length elements with no clipping, so src+length and des+length must both
        // stay in range.
        for (int i = 0; i < length; i++)
            dest[des + i] = list.get(src + i);
    }

    public static List<Byte> toByteList(byte[] data) {
        List<Byte> list = null;
        if (data == null)
            return null;
        else
            list = new ArrayList<Byte>();

        for (byte b : data)
            list.add(b);

        return list;
    }

    public static List<Short> toShortList(short[] data) {
        List<Short> list = null;
        if (data == null)
            return null;
        else
            list = new ArrayList<Short>();

        for (short b : data)
            list.add(b);

        return list;
    }


    /**
     * 去掉某个字符串右边的特殊字符
     *
     * @param input     要过滤的字符串
     * @param trimChars 特殊字符
     * @return 过滤后的字符串
     */
    public static String trimChars(String input, char[] trimChars) {
        // Removes only trailing characters, stopping at the first one not in trimChars. "12.00 "
        // with {' ', '0'} gives "12.", and input made only of trim characters gives "".
        char[] ca = input.toCharArray();
        int i = ca.length - 1;
        for (; i >= 0 && containsChar(trimChars, ca[i]); --i)
            ;
        char[] retCa = new char[i + 1];
        System.arraycopy(ca, 0, retCa, 0, retCa.length);
        String temp = new String(retCa);
        return temp;
    }

    private static boolean containsChar(char[] buffer, char data) {
        String s = "" + data;
        return new String(buffer).contains(s);
    }

    /* 保留位数 f */
    public static double roundFloat(int v, double f) {
        // For example, v 2 and f 3.14159 give 3.14. Locale.US keeps the decimal point that
        // Double.valueOf reads.
        String s = String.format(Locale.US, new StringBuffer().append("%.").append(v).append("f").toString(), f);
        return Double.valueOf(s);
    }

    /* 度分格式转换为弧度 */
    public static double dmsToRadians(@NonNull String dmsValue, boolean isLat) {
        //param error
        if (dmsValue == null || dmsValue.trim().length() < 1)
            return 0;

        //convert
        double deg = 0, min = 0;
        // Latitude text starts with two degree digits and longitude text with three; the rest is
        // decimal minutes. Latitude "3015.5" gives 30 + 15.5/60 = 30.2583 degrees, about 0.5281
        // radians. Text shorter than the degree width throws from substring.
        String value = dmsValue.trim();
        if (isLat) {
            deg = parseDouble(value.substring(0, 2));
            min = parseDouble(value.substring(2));
        } else {
            deg = parseDouble(value.substring(0, 3));
            min = parseDouble(value.substring(3));
        }

        double ret = deg + (min / 60);
        return Math.toRadians(ret);
    }

    public static double parseDouble(String str) {
        try {
            // Null gives 0. If Double.valueOf rejects the text, DecimalFormat in the default
            // locale tries again and accepts a leading number, so "12abc" gives 12. If both fail,
            // the result is 0.
            return str == null ? 0 : Double.valueOf(str);
        } catch (NumberFormatException e) {
            DecimalFormat format = new DecimalFormat();
            try {
                return format.parse(str).doubleValue();
            } catch (Exception e2) {
            }
        } catch (Exception e) {
        }
        return 0;
    }

    public static int parseInt(String str) {
        try {
            // Null and any text Integer.valueOf rejects, such as "12.5" or a number outside int
            // range, give 0.
            return str == null ? 0 : Integer.valueOf(str);
        } catch (Exception e) {
        }
        return 0;
    }

    public static long parseLong(String str) {
        try {
            return str == null ? 0 : Long.valueOf(str);
        } catch (Exception e) {
        }
        return 0;
    }

    public static String formatPaddedInt(int digits, int value) {
        // Pads with zeros to at least digits characters: digits 4 with value 7 gives "0007", while
        // 12345 stays "12345".
        return String.format("%0" + digits + "d", value);
    }

    public static String formatDouble(int digits, double value) {
        // Unlike roundFloat, this uses the default locale, so the decimal separator follows the
        // device setting.
        return String.format(new StringBuffer("%.").append(digits).append("f").toString(), value);
    }

    public static String formatCurrentDate(String format) {
        // Formats the current time in the default locale and time zone. A pattern SimpleDateFormat
        // rejects throws IllegalArgumentException.
        SimpleDateFormat sdf = new SimpleDateFormat(format);
        return sdf.format(new Date());
    }
}

/*
 * Computes MD5 digests as lowercase hex strings. Text is first encoded as GB2312. Null input or a
 * failure returns null.
 */
package com.meldara.communication;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * md5编码
 */
class MD5Maker {

    /**
     * 输入string, md5编码
     *
     * @param s
     * @return
     */
    public static String md5(String s) {
        byte[] bytes = null;
        try {
            // Because the text is GB2312, non-ASCII text hashes differently than it would as
            // UTF-8; ASCII text gives the same bytes either way.
            bytes = s.getBytes("GB2312");
        } catch (UnsupportedEncodingException e) {
            CommLogger.logError(e, "MD5Maker -> encode");//存入错误记录
        }
        return md5(bytes);
    }

    /**
     * 输入byte[], md5编码
     *
     * @param b
     * @return
     */
    public static String md5(byte[] b) {
        // A null byte array returns null, which is also what an unsupported encoding leads to
        // above.
        if (b == null)
            return null;

        String result = null;
        MessageDigest messagedigest = null;

        try {
            messagedigest = java.security.MessageDigest.getInstance("MD5");
            messagedigest.update(b);
            result = toHexString(messagedigest.digest());
        } catch (NoSuchAlgorithmException nsae) {
            CommLogger.logError(nsae, "MD5Maker -> encode");//存入错误记录
        }
        return result;

    }

    /**
     * 将byte[]转成String
     *
     * @param b
     * @return
     */
    private static String toHexString(byte[] b) {
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < b.length; i++) {
            // Bytes 0 to 15 get a leading zero, so 0x0A becomes "0a". Negative bytes masked with
            // 0xFF already give two digits, so -1 becomes "ff", and a 16-byte digest always yields
            // 32 characters.
            if (b[i] >= 0 && b[i] < 16) {
                sb.append("0");
            }
            sb.append(Integer.toHexString(b[i] & 0XFF));
        }
        return sb.toString();
    }
}

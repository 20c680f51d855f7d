/*
 * Keeps the given array itself, not a copy; readers use indexes offset through offset+count-1,
 * e.g. offset 2 and count 3 mean indexes 2, 3 and 4.
 */
package com.qx.wz.ntrip;

/**
 * A run of bytes read from the caster: count bytes of buffer starting at offset.
 */
public class NtripSnippet {
    private byte[] buffer;
    private int offset;
    private int count;

    public NtripSnippet(byte[] buffer, int offset, int count) {
        this.buffer = buffer;
        this.offset = offset;
        this.count = count;
    }

    public byte[] getBuffer() {
        return buffer;
    }

    public int getOffset() {
        return offset;
    }

    public int getCount() {
        return count;
    }
}

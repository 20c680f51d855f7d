/*
 * Serves as the base for a transport channel: subclasses supply open, close and reconnect, plus
 * the input and output streams. Reads never block, because read takes only what available reports
 * and returns 0 when nothing is waiting. Writes hold mWriteLock through both the write and the
 * flush. String writes are encoded as US-ASCII, and writeLine adds CRLF.
 */
package com.meldara.communication;

import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;

/**
 * 通信对象抽象类
 */
abstract class Communication {

    protected boolean mIsOpen = false;//通信是否打开
    protected Object mReadLock = new Object();//读数据锁
    protected Object mWriteLock = new Object();//写数据锁
    private String mNewLine = "\r\n";

    public boolean isOpen() {
        return mIsOpen;
    }

    public abstract boolean open();

    public abstract boolean reconnect();

    public abstract void close();

    public abstract InputStream getInputStream();

    public abstract OutputStream getOutputStream();

    public abstract String getDeviceSetting();

    public abstract boolean setDeviceSetting(String model);

    /**
     * 读取数据
     *
     * @param buffer    存储读取数据的缓冲区
     * @param offset    偏移量
     * @param byteCount buffer可用长度
     * @return >=0: 正确读取，实际读取字节数
     * <0: 错误
     * -2: 流关闭，或其他错误原因
     */
    public int read(byte[] buffer, int offset, int byteCount) {
        // The stream is fetched once and used as the lock, so readers of the same stream take
        // turns.
        InputStream mainInputStream = getInputStream();
        if (mainInputStream == null) {
            return -2;
        }
        synchronized (mainInputStream) {
            if (mainInputStream != null) {
                try {
                    int canRead = mainInputStream.available();
                    if (canRead > 0) {
                        // The count is the smaller of what is available and the caller's room: 5
                        // available with room for 1024 reads 5, and 2000 available reads 1024.
                        return mainInputStream.read(buffer, offset, Math.min(canRead, byteCount));
                    }
                    return 0;
                } catch (Exception e) {
                    CommLogger.logDebug("ICommunication read error");
                    return -2;
                }
            }
            return -2;
        }
    }

    public int available() {
        InputStream mainInputStream = getInputStream();
        if (mainInputStream != null) {
            try {
                return mainInputStream.available();
            } catch (Exception e) {
                // nothing to do
            }
        }
        // -2 is returned when the stream is missing or available throws, which keeps that case
        // apart from 0 bytes waiting.
        return -2;
    }

    public int read(byte[] buffer) {
        return read(buffer, 0, buffer.length);
    }

    /**
     * 写数据
     *
     * @param byteBuffer 待写入数据缓冲区
     * @param offset     偏移量
     * @param byteCount  byteBuffer可用长度
     * @return true: 正确写入，false: 错误
     */
    public boolean write(byte[] byteBuffer, int offset, int byteCount) {
        // Holding the lock across the write and the flush stops writes from different threads from
        // interleaving.
        synchronized (mWriteLock) {
            OutputStream osmain = getOutputStream();
            if (osmain != null) {
                try {
                    osmain.write(byteBuffer, offset, byteCount);
                    osmain.flush();
                    return true;
                } catch (Exception e) {
                    CommLogger.logDebug("ICommunication write error");
                }
            }
            return false;
        }
    }

    public final boolean write(String s) {
        byte data[];
        try {
            // US-ASCII is a standard charset on every Java platform, and characters outside it are
            // written as the charset's replacement byte.
            data = s.getBytes("US-ASCII");
            return write(data, 0, data.length);
        } catch (UnsupportedEncodingException e) {
            // nothing to do
        }
        return false;
    }

    public final boolean writeLine(String s) {
        return write(s + mNewLine);
    }
}

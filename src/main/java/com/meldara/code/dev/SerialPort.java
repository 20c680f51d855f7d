/*
 * Opens a serial device through the native open call and exposes it as byte and text reads and
 * writes. The constructor first makes sure the device is readable and writable, using su to chmod
 * it if needed. It then wraps the returned descriptor in an input stream and an output stream that
 * share it. Each read and write checks isConnected and the stream first, and returns 0, null or
 * nothing when either is missing.
 */
package com.meldara.code.dev;

import android.util.Log;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

public class SerialPort {
	static {
		ZHDCodeBase.initLibrary();
	}

	private FileDescriptor mFileDescripor = null;
	private FileInputStream mFileInputStream = null;
	private FileOutputStream mFileOutputStream = null;

	private boolean isConnected = false;

	public SerialPort(File device, int baudrate, int flags) throws IOException {
		if (device == null) {
			Log.e("SerialPort", "device not null");
			// sneakyThrow lets the IOException escape unchanged; its RuntimeException return type
			// only exists so it can follow throw.
			throw sneakyThrow(new IOException());
		}

		// Check access permission
		boolean isReadWrite = device.canRead() && device.canWrite();
		// Writes the chmod command and exit to a root shell and waits for it. A non-zero exit
		// status, access still missing afterwards, or any exception while running su all end in
		// SecurityException.
		if (isReadWrite == false) {
			try {
				Process su;
				String cmd = "chmod 666 " + device.getAbsolutePath() + "\n"
						+ "exit\n";
				su = Runtime.getRuntime().exec("/system/bin/su");
				su.getOutputStream().write(cmd.getBytes());
				int ret = su.waitFor();
				if (ret != 0 || device.canRead() == false
						|| device.canWrite() == false) {
					throw new SecurityException();
				}
			} catch (Exception e) {
				e.printStackTrace();
				throw new SecurityException();
			}
		}

		// Open the serial port
		mFileDescripor = open(device.getAbsolutePath(), baudrate, flags);
		if (mFileDescripor == null) {
			Log.e("SerialPort", "native open returns null");
			throw sneakyThrow(new IOException());
		}
		// Set only once a non-null descriptor has come back; every read and write method checks
		// this flag before touching the streams.
		isConnected = true;

		mFileInputStream = new FileInputStream(mFileDescripor);
		mFileOutputStream = new FileOutputStream(mFileDescripor);
	}

	public void write(byte[] buffer, int offset, int length) throws IOException {
		if (!isConnected || mFileOutputStream == null)
			return;
		mFileOutputStream.write(buffer, offset, length);
	}

	public boolean isConnected() {
		return isConnected;
	}

	public int read(byte[] buffer, int offset, int length) throws IOException {
		if (!isConnected || mFileInputStream == null)
			return 0;
		return mFileInputStream.read(buffer, offset, length);
	}

	public void writeLine(String text) throws IOException {
		write(text + "\r\n");
	}

	public void write(String text) throws IOException {
		if (!isConnected || mFileOutputStream == null)
			return;
		mFileOutputStream.write(text.getBytes());
	}

	public int getAvailableByte() throws IOException {
		if (!isConnected || mFileInputStream == null)
			return 0;
		return mFileInputStream.available();
	}

	// 读取缓冲区数据
	public String readExisting() throws IOException {
		if (!isConnected || mFileInputStream == null)
			return null;

		// Sizes the buffer by available(), so only data already buffered is taken and the call
		// does not wait for more. With nothing buffered, the length is 0 and the result is an
		// empty string.
		int availableLen = mFileInputStream.available();
		char[] msg = new char[availableLen];
		read(msg, 0, availableLen);
		return new String(msg, 0, availableLen);
	}

	public int read(char[] buffer, int offset, int length) throws IOException {
		if (!isConnected || mFileInputStream == null)
			return 0;
		// offset + length must not exceed the buffer's length; a length of 0 reads nothing.
		if (offset < 0 || length < 0 || offset > buffer.length
				|| offset + length > buffer.length) {
			throw new IndexOutOfBoundsException();
		}

		// At most length bytes are taken from the port, so nothing read ahead is lost.
		byte[] bytes = new byte[length];
		int count = mFileInputStream.read(bytes, 0, length);
		if (count <= 0)
			return count;
		// Bytes are decoded with the platform default charset, so the returned count is the number
		// of chars copied. With multi-byte sequences this can be fewer than the bytes read.
		char[] chars = new String(bytes, 0, count).toCharArray();
		System.arraycopy(chars, 0, buffer, offset, chars.length);
		return chars.length;
	}

	public native void close();

	public native FileDescriptor open(String path, int baudrate, int flags);

	// Rethrows the given Throwable unchanged, checked or not
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		throw (T) thrown;
	}
}

/*
 * Stand-in: the receiver maker's account server (TCP on 127.0.0.1) that NetworkConnect logs in to.
 * Frames are "$$" + 2 letters, a 2-byte little-endian parameter length, the parameters, the XOR of
 * byte 2 through the parameters, CR LF. "$$NC" (41 bytes, serial at 27..35) is answered with
 * "$$NR" carrying status 0 (online) only for the serial it is started with; "$$NL" (42 bytes, user
 * id at 1..9, lowercase hex MD5 of the password at 10..41) is answered with "$$NL" carrying 0 only
 * for the user and password it is started with. Any other serial or account gets status 1.
 */
package com.meldara.stubs;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class AccountServerStub implements AutoCloseable {
    private final String serial;
    private final String user;
    private final String password;
    private final List<String> requests = Collections.synchronizedList(new ArrayList<>());
    private ServerSocket server;

    public AccountServerStub(String serial, String user, String password) {
        this.serial = serial;
        this.user = user;
        this.password = password;
    }

    public AccountServerStub start() throws IOException {
        server = new ServerSocket(0, 10, InetAddress.getByName("127.0.0.1"));
        Thread t = new Thread(this::acceptLoop, "account-server-stub");
        t.setDaemon(true);
        t.start();
        return this;
    }

    public int port() {
        return server.getLocalPort();
    }

    /** The frame types received ("NC", "NL"), in order. */
    public List<String> requests() {
        synchronized (requests) {
            return new ArrayList<>(requests);
        }
    }

    @Override
    public void close() {
        try {
            if (server != null) {
                server.close();
            }
        } catch (IOException ignore) {
        }
    }

    private void acceptLoop() {
        while (!server.isClosed()) {
            try {
                Socket s = server.accept();
                Thread t = new Thread(() -> serve(s), "account-server-client");
                t.setDaemon(true);
                t.start();
            } catch (IOException e) {
                return;
            }
        }
    }

    private void serve(Socket s) {
        try (Socket socket = s) {
            InputStream in = socket.getInputStream();
            OutputStream out = socket.getOutputStream();
            byte[] params;
            while ((params = readFrame(in)) != null) {
                String type = new String(params, 0, 2, StandardCharsets.US_ASCII);
                byte[] p = new byte[params.length - 2];
                System.arraycopy(params, 2, p, 0, p.length);
                requests.add(type);
                if (type.equals("NC") && p.length == 41) {
                    out.write(frame("$$NR", new byte[]{(byte) (field(p, 27, 9).equals(serial) ? 0 : 1)}));
                } else if (type.equals("NL") && p.length == 42) {
                    boolean ok = field(p, 1, 9).equals(user)
                            && new String(p, 10, 32, StandardCharsets.US_ASCII).equals(md5(password));
                    out.write(frame("$$NL", new byte[]{(byte) (ok ? 0 : 1)}));
                }
                out.flush();
            }
        } catch (Exception ignore) {
        }
    }

    /** Reads one "$$" frame with a valid XOR; returns its 2 type letters followed by its parameters. */
    private static byte[] readFrame(InputStream in) throws IOException {
        int c;
        while (true) {
            do {
                c = in.read();
                if (c < 0) {
                    return null;
                }
            } while (c != '$');
            if (in.read() != '$') {
                continue;
            }
            byte[] head = in.readNBytes(4);
            if (head.length < 4) {
                return null;
            }
            int len = (head[2] & 0xff) | ((head[3] & 0xff) << 8);
            byte[] params = in.readNBytes(len);
            byte[] tail = in.readNBytes(3);
            if (params.length < len || tail.length < 3) {
                return null;
            }
            byte xor = 0;
            for (byte b : head) {
                xor ^= b;
            }
            for (byte b : params) {
                xor ^= b;
            }
            if (xor != tail[0]) {
                continue;
            }
            byte[] r = new byte[2 + len];
            r[0] = head[0];
            r[1] = head[1];
            System.arraycopy(params, 0, r, 2, len);
            return r;
        }
    }

    private static byte[] frame(String head, byte[] params) {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        b.writeBytes(head.getBytes(StandardCharsets.US_ASCII));
        b.write(params.length & 0xff);
        b.write(params.length >> 8);
        b.writeBytes(params);
        byte[] f = b.toByteArray();
        byte xor = 0;
        for (int i = 2; i < f.length; i++) {
            xor ^= f[i];
        }
        b.write(xor);
        b.write('\r');
        b.write('\n');
        return b.toByteArray();
    }

    /** A zero-padded text field. */
    private static String field(byte[] p, int offset, int length) {
        int end = offset;
        while (end < offset + length && p[end] != 0) {
            end++;
        }
        return new String(p, offset, end - offset, StandardCharsets.US_ASCII);
    }

    private static String md5(String text) throws Exception {
        StringBuilder sb = new StringBuilder();
        for (byte b : MessageDigest.getInstance("MD5").digest(text.getBytes("GB2312"))) {
            sb.append(String.format("%02x", b & 0xff));
        }
        return sb.toString();
    }
}

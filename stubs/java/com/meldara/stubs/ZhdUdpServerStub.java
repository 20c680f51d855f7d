/*
 * Stand-in: the receiver maker's UDP correction server on 127.0.0.1. Packets are "$" + type ("GL"
 * login, "GM" data), serial (4 bytes, big-endian), gateway/1000 (2 bytes, big-endian),
 * gateway%1000 (1 byte), token (1 byte), length = payload + 2, XOR of bytes 0..11, XOR of the data
 * area, port (2 bytes, low byte first), payload, CR LF. A "GL" login carrying the serial, gateway
 * (user group) and token (work group) it is started with is answered with a "$GL" datagram whose
 * bytes 14-15 hold its data port big-endian; others get no answer. On the data port it records the
 * payload of each "GM" packet (the GGA sent up) and, after the first, sends the RTCM frames it was
 * handed, one "GM" packet each.
 */
package com.meldara.stubs;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ZhdUdpServerStub implements AutoCloseable {
    private final long serial;
    private final int gateway;
    private final int token;
    private final List<byte[]> frames = new ArrayList<>();
    private final List<String> uplink = Collections.synchronizedList(new ArrayList<>());
    private volatile int logins;
    private DatagramSocket loginSocket;
    private DatagramSocket dataSocket;

    public ZhdUdpServerStub(long serial, int gateway, int token) {
        this.serial = serial;
        this.gateway = gateway;
        this.token = token;
    }

    /** RTCM frames to send, each in one GM packet (at most 253 bytes each). */
    public ZhdUdpServerStub rtcm(List<byte[]> rtcmFrames) {
        frames.addAll(rtcmFrames);
        return this;
    }

    public ZhdUdpServerStub start() throws IOException {
        InetAddress local = InetAddress.getByName("127.0.0.1");
        loginSocket = new DatagramSocket(0, local);
        dataSocket = new DatagramSocket(0, local);
        daemon(this::loginLoop, "zhd-udp-login");
        daemon(this::dataLoop, "zhd-udp-data");
        return this;
    }

    public int port() {
        return loginSocket.getLocalPort();
    }

    /** Accepted logins so far. */
    public int logins() {
        return logins;
    }

    /** Text of the GM packets received on the data port, in order. */
    public List<String> uplink() {
        synchronized (uplink) {
            return new ArrayList<>(uplink);
        }
    }

    @Override
    public void close() {
        if (loginSocket != null) {
            loginSocket.close();
        }
        if (dataSocket != null) {
            dataSocket.close();
        }
    }

    private void loginLoop() {
        byte[] buf = new byte[1024];
        while (!loginSocket.isClosed()) {
            try {
                DatagramPacket p = new DatagramPacket(buf, buf.length);
                loginSocket.receive(p);
                byte[] payload = parse(p, "GL");
                if (payload != null) {
                    logins++;
                    int dataPort = dataSocket.getLocalPort();
                    byte[] reply = packet("GL", new byte[]{0}, 0);
                    reply[14] = (byte) (dataPort >> 8);
                    reply[15] = (byte) dataPort;
                    reply[13] = xor(reply, 14, 3);
                    loginSocket.send(new DatagramPacket(reply, reply.length, p.getSocketAddress()));
                }
            } catch (IOException e) {
                return;
            }
        }
    }

    private void dataLoop() {
        byte[] buf = new byte[2048];
        boolean sending = false;
        while (!dataSocket.isClosed()) {
            try {
                DatagramPacket p = new DatagramPacket(buf, buf.length);
                dataSocket.receive(p);
                byte[] payload = parse(p, "GM");
                if (payload == null) {
                    continue;
                }
                uplink.add(new String(payload, StandardCharsets.US_ASCII));
                if (!sending) {
                    sending = true;
                    SocketAddress client = p.getSocketAddress();
                    daemon(() -> relay(client), "zhd-udp-relay");
                }
            } catch (IOException e) {
                return;
            }
        }
    }

    private void relay(SocketAddress client) {
        try {
            for (byte[] f : new ArrayList<>(frames)) {
                byte[] pk = packet("GM", f, dataSocket.getLocalPort());
                dataSocket.send(new DatagramPacket(pk, pk.length, client));
                Thread.sleep(50);
            }
        } catch (IOException | InterruptedException ignore) {
        }
    }

    /** The payload of a packet of the given type for this serial, gateway and token, else null. */
    private byte[] parse(DatagramPacket p, String type) {
        byte[] d = p.getData();
        int n = p.getLength();
        if (n < 18 || d[0] != '$' || d[1] != type.charAt(0) || d[2] != type.charAt(1)) {
            return null;
        }
        int length = d[11] & 0xff;
        if (length < 2 || n < 16 + length || xor(d, 0, 12) != d[12] || xor(d, 14, length) != d[13]) {
            return null;
        }
        long sn = ((d[3] & 0xffL) << 24) | ((d[4] & 0xff) << 16) | ((d[5] & 0xff) << 8) | (d[6] & 0xff);
        int gw = (((d[7] & 0xff) << 8) | (d[8] & 0xff)) * 1000 + (d[9] & 0xff);
        if (sn != serial || gw != gateway || (d[10] & 0xff) != token) {
            return null;
        }
        byte[] payload = new byte[length - 2];
        System.arraycopy(d, 16, payload, 0, payload.length);
        return payload;
    }

    private byte[] packet(String type, byte[] payload, int port) {
        byte[] pk = new byte[16 + payload.length + 2];
        pk[0] = '$';
        pk[1] = (byte) type.charAt(0);
        pk[2] = (byte) type.charAt(1);
        pk[3] = (byte) (serial >> 24);
        pk[4] = (byte) (serial >> 16);
        pk[5] = (byte) (serial >> 8);
        pk[6] = (byte) serial;
        pk[7] = (byte) ((gateway / 1000) >> 8);
        pk[8] = (byte) (gateway / 1000);
        pk[9] = (byte) (gateway % 1000);
        pk[10] = (byte) token;
        pk[11] = (byte) (payload.length + 2);
        pk[12] = xor(pk, 0, 12);
        pk[14] = (byte) port;
        pk[15] = (byte) (port >> 8);
        System.arraycopy(payload, 0, pk, 16, payload.length);
        pk[13] = xor(pk, 14, payload.length + 2);
        pk[pk.length - 2] = '\r';
        pk[pk.length - 1] = '\n';
        return pk;
    }

    private static byte xor(byte[] d, int off, int len) {
        byte x = 0;
        for (int i = off; i < off + len; i++) {
            x ^= d[i];
        }
        return x;
    }

    private static void daemon(Runnable r, String name) {
        Thread t = new Thread(r, name);
        t.setDaemon(true);
        t.start();
    }
}

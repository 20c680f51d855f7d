/*
 * Runs one differential correction link of type TCP, UDP or QIANXUN behind a single open, login,
 * readFrame, send and close surface, and reports each state change to registered listeners. TCP
 * logs in with an NTRIP-style HTTP GET carrying Basic authorization. UDP exchanges '$GL' and '$GM'
 * packets built by buildMessage; the login reply supplies the port that a second, connected socket
 * then uses. QIANXUN hands the work to an RtcmClient. open must succeed before login, and
 * readFrame returns -2 whenever the link is not open.
 */
package com.meldara.communication;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;
import android.util.Base64;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * 差分通道
 * 1，差分通道三种连接方式
 *      TCP，UDP和千寻差分通道
 * 2, 先打开连接，再登录
 * 内部变量
 *     DatagramSocket 专用于UDP服务
 *     loginInfo 账号密码
 *     mountPoint 挂载点
 *     udpPort UDP端口
 *     stateListeners ConnStateListener 差分通道的状态监听器
 *     dgpsEnabled UDP登录时上报的标志
 *     qianxunClient 千寻差分客户端
 *
 * 操作
 *     0，login 登录
 *      1，TCP登录
 *         挂载点为"#007"时直接返回成功
 *         否则发送NTRIP请求进行握手
 *      2，UDP服务
 *          WIFI下获取多播锁
 *          登录处理，执行握手，关闭后重新建立UDP连接
 *          如果登录失败，释放多播锁
 *      3, 千寻服务
 *          等待千寻客户端连接
 *
 * 监听定义(状态监听)
 *      ConnStateListener
 * 状态定义 -6种状态
 *      NONE，NETWROK_ENABLED，PRE_SERVER_CONN，SERVER_CONN，LOG_IN，DONE
 * 操作
 *      open() 
 *              通道成功打开状态为 SERVER_CONN，否则是 PRE_SERVER_CONN
 *      login()
 *              登录成功状态为 LOG_IN
 *      close()
 *              断开连接，状态切换为 NETWROK_ENABLED 或 NONE
 */
class NetDiffComm extends SocketConnection {

    /**
     * setState calls these synchronously on whichever thread changes the state.
     */
    private final List<ConnStateListener> stateListeners;
    private Context context;
    private ConnectionType linkType = ConnectionType.TCP;
    /**
     * After open this socket is unconnected and serves the '$GL' handshake. After login it is
     * replaced by a socket connected to udpPort.
     */
    private DatagramSocket udpSocket;
    /**
     * Split on ':' for UDP, where both parts are parsed as integers; for TCP it is Base64-encoded
     * whole as the Basic credentials.
     */
    private String loginInfo = "";
    /**
     * Request path for TCP, integer session token for UDP, and client argument for QIANXUN.
     */
    private String mountPoint = "";
    /**
     * Taken from the '$GL' reply and written into every '$GM' packet; it stays 9000 until a UDP
     * login succeeds.
     */
    private int udpPort = 9000;
    private ConnState state = ConnState.NONE;
    /**
     * Sent as the single data byte of the UDP login message: 1 when true, 0 when false.
     */
    private boolean dgpsEnabled = true;
    private RtcmClient qianxunClient = null;
    /**
     * Created on the first UDP login over WiFi and reused afterwards. It is released on close,
     * after a failed UDP login and at the start of every login.
     */
    private WifiManager.MulticastLock multicastLock;

    public interface ConnStateListener {
        void onStateChanged(ConnState state);
    }
    //差分通道的连接状态
    public enum ConnState {
        NONE,
        NETWROK_ENABLED,
        PRE_SERVER_CONN,
        SERVER_CONN,
        LOG_IN,
        DONE
    }
    
    public NetDiffComm(Context context, String host, int port,
                       ConnectionType linkType, boolean dgpsEnabled) {
        super(host, port);
        stateListeners = new ArrayList<ConnStateListener>();
        this.context = context;
        this.linkType = linkType;
        this.dgpsEnabled = dgpsEnabled;
    }

    /**
     * setCredentials and setLoginInfo write the same field, as do setMountPoint and
     * setMountPointAlias, so the last call wins.
     */
    public void setCredentials(String credentials) {
        this.loginInfo = credentials;
    }

    public void setLoginInfo(String loginInfo) {
        this.loginInfo = loginInfo;
    }

    public void setMountPoint(String mountPoint) {
        this.mountPoint = mountPoint;
    }

    public void setMountPointAlias(String mountPoint) {
        this.mountPoint = mountPoint;
    }

    public ConnectionType getLinkType() {
        return linkType;
    }

    public ConnState getState() {
        return state;
    }

    public void addStateListener(ConnStateListener listener) {
        if (!stateListeners.contains(listener))
            stateListeners.add(listener);
    }

    /**
     * Listeners fire only on a real change, so repeated close calls report NETWROK_ENABLED or NONE
     * once.
     */
    protected void setState(ConnState state) {
        if (this.state != state) {
            this.state = state;

            for (ConnStateListener listener : stateListeners) {
                listener.onStateChanged(state);
            }
        }
    }

    /**
     * 依据不同的连接方式进行不同的处理
     * 1,tcp就是建立一个通信通道
     * 2，udp创建一个DatagramSocket
     * 3，千寻服务准备
     * @return
     */
    @Override
    public boolean open() {
        // For TCP the result is read from mIsOpen as the superclass leaves it, not from the return
        // value of super.open().
        if (linkType == ConnectionType.TCP) {
            super.open();
        } else if (linkType == ConnectionType.UDP) {
            // the udp connect is fake connect
            try {
                // A socket left from an earlier open is released before it is replaced.
                if (udpSocket != null) {
                    udpSocket.close();
                }
                // UDP opens without contacting the server: the new socket is unconnected, and
                // mIsOpen only reflects network availability.
                udpSocket = new DatagramSocket();
                udpSocket.setSoTimeout(5000);
                // set udp receive timeout
                mIsOpen = NetworkUtil.isNetworkAvailable(context);
            } catch (Exception ex) {
                mIsOpen = false;
                CommLogger.logError(ex, "HpcNetDifComm -> open");
            }
            //千寻差分
        } else if (linkType == ConnectionType.QIANXUN) {
            // A new client is built on every open from the current host, port and mount point, so
            // the mount point must be set first.
            qianxunClient = new RtcmClient(context, host, port, mountPoint);
            mIsOpen = qianxunClient.start();
        }
        // On every link type, success moves the state to SERVER_CONN and failure moves it to
        // PRE_SERVER_CONN.
        if (mIsOpen) {
            setState(ConnState.SERVER_CONN);
        } else {
            setState(ConnState.PRE_SERVER_CONN);
        }
        return mIsOpen;
    }

    //尝试三次重连
    @Override
    public boolean reconnect() {
        // Makes up to three open attempts (count 0, 1, 2), each after a 200 ms wait, then one
        // login. It returns true only when both succeed.
        boolean success = false;
        try {
            int count = 0;
            while (count <= 2 && !success) {
                try {
                    Thread.sleep(200);
                } catch (InterruptedException ex) {
                    CommLogger.logException(ex);
                }
                success = open();
                ++count;
            }
        } catch (Exception ex) {
            CommLogger.logError(ex, "HpcNetDifComm -> reconnect");
            return false;
        }
        if (!success) {
            CommLogger.logDebug("Fail to connect the server.");
            return false;
        } else {
            CommLogger.logDebug("Succeed to connect the server.");
            if (login()) {
                // Only the part of loginInfo before the first ':' is logged; a string without ':'
                // is logged whole.
                CommLogger.logDebug("-_- .... " + loginInfo.split(":")[0]);
                CommLogger.logDebug("-_- .... " + mountPoint);
                CommLogger.logDebug("Succeed to log in.");
                return true;
            } else {
                // A failed login tears the link down again, so the next attempt starts from a
                // closed link.
                if (isOpen()) {
                    disconnect();
                }
                CommLogger.logDebug("Fail to log in.");
                return false;
            }
        }
    }

    @Override
    public void close() {
        // Tears the link down by type, then reports NETWROK_ENABLED or NONE depending on current
        // network availability.
        disconnect();
        // The lock a UDP login acquired is held only while the link is in use.
        if (multicastLock != null && multicastLock.isHeld()) {
            multicastLock.release();
        }
        setState(
                NetworkUtil.isNetworkAvailable(context) ?
                        ConnState.NETWROK_ENABLED : ConnState.NONE);
    }


    /**
     * Returns true once the link is closed. For Qianxun it acts only while open, UDP closes any
     * socket it holds, and an already-closed link also returns true.
     */
    protected boolean disconnect() {
        if (linkType == ConnectionType.TCP) {
            super.close();
        } else if (linkType == ConnectionType.UDP) {
            if (udpSocket != null) {
                try {
                    udpSocket.disconnect();
                    udpSocket.close();
                    udpSocket = null;
                    mIsOpen = false;
                } catch (Exception ex) {
                }
            }
        } else if (linkType == ConnectionType.QIANXUN) {
            // The QIANXUN client is stopped and dropped only while mIsOpen is true.
            if (qianxunClient != null && mIsOpen) {
                qianxunClient.stop();
                qianxunClient = null;
                mIsOpen = false;
            }
        }
        // Returning a boolean lets the UDP login chain this step between the handshake and
        // udpConnect with &&.
        return !mIsOpen;
    }
    
    public boolean login() {
        // A lock held from an earlier login is released before any new acquire.
        if (multicastLock != null) {
            try {
                multicastLock.release();
            } catch (Exception ex) {
                CommLogger.logError(ex, "HpcNetDifComm -> logIn");
            }
        }

        boolean success = false;
        if (linkType == ConnectionType.TCP) {//tcp登录
            // "#007" counts as logged in at once, without contacting the server.
            if (mountPoint.equals("#007")) {
                //If mountPoint is "#007", it means do not log in and transfer data immediately.
                success = true;
            } else {
                success = performHandshake();
            }
        } else if (linkType == ConnectionType.UDP) {
            try {
                // The multicast lock is taken only on WiFi. A failure is logged and does not stop
                // the login.
                if (NetworkUtil.getNetworkType(context) == ConnectivityManager.TYPE_WIFI) {
                    // WIFI 网络下获取多播锁
                    if (multicastLock == null) {
                        multicastLock = ((WifiManager) context.getSystemService(Context.WIFI_SERVICE))
                                .createMulticastLock("test wifi");
                    }
                    multicastLock.acquire();
                }
            } catch (Exception e) {
                CommLogger.logException(e);
            }

            // Short-circuit order: the handshake on the unconnected socket learns udpPort,
            // disconnect closes that socket, and udpConnect opens one connected to the new port. A
            // failing step skips the rest.
            success = performHandshake() && disconnect() && udpConnect();

            if (!success && multicastLock != null) {
                try {
                    multicastLock.release();
                } catch (Exception ex) {
                    CommLogger.logError(ex, "HpcNetDifComm -> logIn");
                }
            }
        } else if (linkType == ConnectionType.QIANXUN) {
            if (qianxunClient != null) {
                success = qianxunClient.waitConnected();
            }
        }
        // A failed login leaves the state unchanged.
        if (success) {
            setState(ConnState.LOG_IN);
        }
        return success;
    }

    /**
     * TCP和UDP分别进行握手
     * @return
     */
    private boolean performHandshake() {
        // Returns false at once on a closed link. Any exception in either branch also yields
        // false.
        if (!isOpen()) {
            return false;
        }

        try {
            if (linkType == ConnectionType.TCP) {
                String okReply = "ICY 200 OK";
                String unauthorized = "401";
                String authFmt = "Authorization: Basic ";
                String userAgentFmt = "User-Agent: NTRIP ZHDGPS\r\n";
                String auth = toBase64(loginInfo);
                // Base64.DEFAULT ends its output with a newline, which this drops. An empty result
                // from toBase64 throws here, and the catch returns false.
                auth = auth.substring(0, auth.length() - 1);
                String s = "GET /" + mountPoint + " HTTP/1.1\r\n";
                s += userAgentFmt;
                s += "Accept: */*\r\nConnection: close\r\n";
                s += authFmt + auth + "\r\n";
                s += "\r\n";
                getInputStream().available();
                int count = 1;
                write(s);// send command to server, to get ready & login

                long timestamp = System.currentTimeMillis();
                ArrayList<Byte> buffer = new ArrayList<Byte>(1024);
                String rs = "";
                // Polls the input without sleeping until the reply contains "ICY 200 OK" or "401".
                // After 15 s with neither, the request is resent once with a cleared buffer; a
                // second 15 s returns false.
                while (true) {
                    if ((System.currentTimeMillis() - timestamp)
                            > 15 * 1000) {
                        if (count < 2) {
                            buffer.clear();
                            timestamp = System.currentTimeMillis();
                            write(s);
                            count++;
                        } else {
                            return false;
                        }
                    }
                    int reads = getInputStream().available();
                    if (reads > 0) {
                        byte[] data = new byte[reads];
                        read(data);

                        ByteUtil.addBytes(buffer, data);
                        // The whole reply so far is decoded each time, so a status line split
                        // across reads is still found.
                        rs = new String(ByteUtil.toByteArray(buffer), "US-ASCII");
                        if (rs.indexOf(okReply) >= 0) {
                            break;
                        } else {
                            if (rs.indexOf(unauthorized) >= 0) {
                                break;
                            }
                        }
                    }
                }

                // A "401" reply leaves the loop but returns false here.
                return rs.indexOf(okReply) >= 0;
            } else if (linkType == ConnectionType.UDP) {
                try {
                    // A string without ':' makes strArray[1] throw, and the catch returns false.
                    String[] strArray = loginInfo.split(":");
                    byte[] data = new byte[1];
                    if (dgpsEnabled) {
                        data[0] = 1;
                    } else {
                        data[0] = 0;
                    }
                    // A '$GL' message whose only data byte is the dgpsEnabled flag, with the mount
                    // point as session token and port 0.
                    byte[] loginMessage = buildMessage("GL", data, 1,
                            ByteUtil.parseInt(strArray[0]),
                            ByteUtil.parseInt(strArray[1]),
                            ByteUtil.parseInt(mountPoint),
                            (short) 0);

                    InetAddress serverAddr = null;
                    serverAddr = InetAddress.getByName(host);
                    DatagramPacket request = new DatagramPacket(loginMessage, loginMessage.length, serverAddr,
                            port);
                    udpSocket.send(request);
                    byte[] buf = new byte[1024];
                    DatagramPacket recv = new DatagramPacket(buf, buf.length, serverAddr,
                            port);
                    // The request is sent once, followed by three rounds of a 300 ms wait, a
                    // receive whose timeout is ignored, and another send. Only the last datagram
                    // received is inspected.
                    for (int i = 0; i < 3; i++) {
                        Thread.sleep(300);
                        try {
                            udpSocket.receive(recv);
                        } catch (Exception e) {
                        }
                        udpSocket.send(request);
                    }
                    // Looks for '$GL' with at least 18 bytes from that point. If nothing arrived,
                    // recv still spans the zeroed 1024-byte buffer, and no match is found.
                    for (int i = 0; i < recv.getLength(); i++) {
                        if (recv.getLength() - i < 18) {
                            break;
                        }
                        if (recv.getData()[i] == '$' && recv.getData()[i + 1] == 'G'
                                && recv.getData()[i + 2] == 'L') {
                            // Reply bytes 14 and 15 hold the port, high byte first: 0x23 and 0x28
                            // give 35*256+40 = 9000.
                            udpPort = (recv.getData()[i + 14] & 0xff) * 256 + (recv.getData()[i + 15] & 0xff);
                            return true;
                        }
                    }
                    return false;
                } catch (Exception ex) {
                }
                return false;
            }
            
        } catch (Exception ex) {
            return false;
        }
        return false;
    }

    /**
     * Send a frame to server. Prepare and transfer the content of frame to binary frame, and
     * then forward it.
     *
     * @param buffer Content of a frame to send.
     * @see #sendUdpData(byte[])
     */
    public void send(byte[] buffer) {
        // Each exception is swallowed, so the caller cannot see a failed send.
        try {
            if (linkType == ConnectionType.TCP) {
                // TCP lines get CR LF appended, so a 70-byte sentence goes out as 72 bytes.
                byte[] newBuffer = "\r\n".getBytes("US-ASCII");
                byte[] lineBuffer = Arrays.copyOf(buffer, buffer.length + newBuffer.length);
                System.arraycopy(newBuffer, 0, lineBuffer, lineBuffer.length - newBuffer.length, newBuffer.length);
                write(lineBuffer, 0, lineBuffer.length);
            } else if (linkType == ConnectionType.UDP) {
                sendUdpData(buffer);
            } else if (linkType == ConnectionType.QIANXUN) {
                // QIANXUN receives the bytes as an ASCII string through sendGga; a null buffer is
                // ignored.
                if (qianxunClient != null && buffer != null) {
                    String nmeaBuffer = new String(buffer, 0, buffer.length, "US-ASCII");
                    qianxunClient.sendGga(nmeaBuffer);
                }
            }
        } catch (Exception ex) {

        }
    }

    /**
     * 建立UDP连接
     * @return
     */
    private boolean udpConnect() {
        try {
            // Connects to host on the udpPort learned from the handshake, with the same 5 s
            // receive timeout that readFrame turns into a 0 result.
            udpSocket = new DatagramSocket();
            udpSocket.setSoTimeout(5 * 1000);
            // set udp receive timeout
            udpSocket.connect(InetAddress.getByName(host), udpPort);
            // let now socket status like in connecting.

            // Send a fixed GGA sentence to server.
            sendUdpData(("$GPGGA,031910.00,2308.3445,N,11320.1198,E,1," +
                    "11,0.8,62.4,M,-6.5,M,,*4F\r\n").getBytes("US-ASCII"));

            // The link counts as open only if the socket reports connected; an exception also
            // leaves it closed.
            mIsOpen = udpSocket.isConnected();
        } catch (Exception ex) {
            CommLogger.logError(ex, "HpcNetDifComm -> udpConnect");
            mIsOpen = false;
        }
        return mIsOpen;
    }

    /**
     * Prepare data to fix content of frame, and then send it to server.
     *
     * @param data Total content of a frame to send.
     * @throws IOException Maybe caused by transfer status byte to bytes or sending packet to server.
     */
    private void sendUdpData(byte[] data) throws IOException {
        // Wraps data in a '$GM' packet carrying the login serial, gateway id, mount point token
        // and udpPort. The packet has no address, so the socket must already be connected by
        // udpConnect.
        String[] strArray = loginInfo.split(":");
        byte[] message = buildMessage("GM",
                data, data.length,
                ByteUtil.parseInt(strArray[0]),
                ByteUtil.parseInt(strArray[1]), ByteUtil.parseInt(mountPoint),
                (short) udpPort);
        DatagramPacket pack = new DatagramPacket(message, message.length);
        udpSocket.send(pack);
        CommLogger.logDebug("send GM data ...");
    }

    /**
     * Layout as written: '$', two type bytes, serial at 3-6, gateway id over 7-9, session token at
     * 10, length at 11, header checksum at 12, data checksum at 13, port at 14-15, payload from 16
     * and CR LF last. A 100-byte payload gives a 118-byte packet.
     */
    private byte[] buildMessage(String type, byte[] data, int dataLen, int xl2Serial,
                                int gatewayId, int sessionToken,
                                short udpPort) {

//    2.1 包括三个部分，协议头16个byte + 数据内容 + 结束符 2个byte (0d0a)

        //-------- 协议头部分
        //2.1.1 第一个字节是协议头符号$
        //2.1.2 后面两个byte是协议类型，有：GL,GH,GM
        //2.1.3 接下来四个byte是仪器的串号
        //2.1.3 接下来三个byte是 Gateway id
        //2.1.3 接下来一个byte是 session token
        //2.1.4 接下来一个byte是数据内容长度 + 2
        //2.1.5 接下来一个byte是协议头checksum，注：协议头前12个byte的异或值
        //2.1.6 接下来一个byte是数据区的checksum
        byte[] packet = dataLen >= 0 ? new byte[16 + dataLen + 2] : new byte[16 - 1];
        packet[0] = '$';
        packet[1] = (byte) type.charAt(0);
        packet[2] = (byte) type.charAt(1);
        // A zero serial or gateway id leaves those bytes 0. The session token is written only with
        // a non-zero gateway id.
        if (xl2Serial != 0) {
            byte[] sn = ByteUtil.toBytes(xl2Serial);
            ByteUtil.reverse(sn);
            System.arraycopy(sn, 0, packet, 3, sn.length);
        }
        if (gatewayId != 0) {
            // The gateway id is split into thousands and remainder: 12045 puts 12 in bytes 7-8 and
            // 45 in byte 9.
            byte[] id = ByteUtil.toBytes((short) (gatewayId / 1000));
            ByteUtil.reverse(id);
            System.arraycopy(id, 0, packet, 7, id.length);
            packet[9] = (byte) (gatewayId % 1000);
            packet[10] = (byte) sessionToken;
        }
        // Only the low eight bits are kept: 300 payload bytes store 302 as 46. extractFrame reads
        // this byte back unsigned.
        packet[11] = (byte) (dataLen + 2);
        // XOR of header bytes 0 to 11.
        packet[12] = checksum(packet, 0, 12);


//   2.2 数据区包括两个部分，2个byte的UDP端口(GL时为0) + 数据内容。
        if (dataLen >= 0) {
            byte[] buffer = new byte[dataLen + 2];
            // The port is placed in ByteUtil.toBytes order, without the reversal applied to the
            // serial and gateway id.
            byte[] seq = ByteUtil.toBytes(udpPort);
            buffer[0] = seq[0];
            buffer[1] = seq[1];
            if (type == "GL") {
                buffer[2] = data[0];
            } else if (type == "GH") {

            } else if (type == "GM") {
                for (int i = 0; i < dataLen; i++) {
                    buffer[2 + i] = data[i];
                }
            }
            // The data checksum covers the port and payload together, the same bytes copied from
            // 14 onward.
            packet[13] = checksum(buffer, 0, buffer.length);
            System.arraycopy(buffer, 0, packet, 14, buffer.length);


// 2.3 结束符部分只有2个byte，回车换行 0d0a
            packet[14 + dataLen + 2] = (byte) (13);
            packet[14 + dataLen + 2 + 1] = (byte) (10);
        } else {
            packet[13] = (byte) (13);
            packet[14] = (byte) (10);
        }
        return packet;
    }

    /**
     * XOR of len bytes from start; for example, '$' (0x24) and 'G' (0x47) give 0x63.
     */
    private byte checksum(byte[] buffer, int start, int len) {
        byte b = 0;
        for (int i = start; i < start + len; ++i) {
            b ^= buffer[i];
        }
        return b;
    }

    /**
     * Result contract used by the worker: -2 means the link is down, 0 means nothing this time,
     * and a positive count gives the bytes placed at the start of buffer.value.
     */
    public int readFrame(ValueHolder<byte[]> buffer) {
        if (!isOpen()) {
            return -2;
        }

        if (linkType == ConnectionType.TCP) {
            // Reads only when available() reports bytes; otherwise returns that count.
            int length = available();
            if (length > 0) {
                length = read(buffer.value);
            }
            return length;
        } else if (linkType == ConnectionType.UDP) {
            DatagramPacket pack = new DatagramPacket(buffer.value,
                    buffer.value.length);
            try {
                // Waits up to the 5 s socket timeout. A timeout returns 0, while any other I/O
                // error returns -2, which makes the worker reconnect.
                udpSocket.receive(pack);
                return pack.getLength();
            } catch (SocketTimeoutException ex) {
                return 0;
            } catch (IOException ex) {

            }
            return -2;
        } else if (linkType == ConnectionType.QIANXUN) {
            int n = 0;
            if (qianxunClient != null) {
                // The client's read result is passed through; with no client the result is 0.
                n = qianxunClient.read(buffer.value);
            }
            return n;
        }
        return 0;
    }

    /**
     * Uses Base64.DEFAULT, whose trailing newline performHandshake strips. An encoding error
     * returns "".
     */
    private String toBase64(String toEncrypt) {
        try {
            return Base64.encodeToString(
                    toEncrypt.getBytes("UTF-8"), Base64.DEFAULT);
        } catch (UnsupportedEncodingException ex) {
            CommLogger.logError(ex, "HpcNetDifComm -> toBase64");
            return "";
        } 
    
    }
    
}

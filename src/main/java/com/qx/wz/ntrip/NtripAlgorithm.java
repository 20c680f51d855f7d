/*
 * Maintains an NTRIP client connection on a worker thread that the constructor starts at once. The
 * thread idles until start() sets the started status. It then opens a socket, sends an NTRIP v1
 * GET request with optional Basic credentials and a first GGA position, and checks the caster's
 * first reply. After that it streams every following byte to the registered callback as
 * NtripSnippet objects. When a connection ends, run() reconnects until stop() sets the stopped
 * status and closes the socket. Log codes go into mConditions, whose listener method getParam
 * forwards them to onStatusBack, and the volatile isSendGGA flag, set by sendGga, enables the
 * read-timeout reconnect rule.
 */
package com.qx.wz.ntrip;

import android.content.Context;
import android.os.Looper;
import android.util.Base64;

import com.cyrenex.android.common.eventbus.MessageEvent;
import com.cyrenex.android.common.eventbus.PopEventBus;
import com.cyrenex.android.common.util.ConditionsTrueDo;
import com.qx.wz.util.internal.Ulog;
import net.sf.marineapi.nmea.parser.SentenceFactory;
import net.sf.marineapi.nmea.sentence.GGASentence;
import net.sf.marineapi.nmea.util.Position;
import com.qx.wz.dataservice.common.CloudLogCode;
import com.qx.wz.dataservice.common.NetworkFlowType;
import com.qx.wz.exception.WzException;
import com.qx.wz.util.WzUtils;
import com.qx.wz.util.internal.CommonUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;

public class NtripAlgorithm implements ConditionsTrueDo.ConditionsTrueListener<Integer>, Runnable {
    private static final String TAG = "NtripAlgorithm";
    private static final String NTRIP_ICY_200_OK = "ICY 200 OK";
    private static final String NTRIP_SOURCETABLE_200_OK="SOURCETABLE 200 OK";
    private static final String NTRIP_UNAUTHORIZED = "HTTP/1.0 401 Unauthorized";
    private static final String NTRIP_UNAUTHORIZED_2 = "HTTP 401 Unauthorized";
    public static final int RUNNING_STATUS_CREATED = 1;
    public static final int RUNNING_STATUS_STARTED = 2;
    public static final int RUNNING_STATUS_STOPPED = 3;
    /**
     * Volatile because start() and stop() run on caller threads while run() and the read loop poll
     * it; the worker thread ends for good the first time it sees STOPPED.
     */
    private volatile int mRunningStatus = RUNNING_STATUS_CREATED;
    private Context mApplicationContext;
    /**
     * Replaced on each connection attempt by processNtrip and nulled in its finally block; stop()
     * closes nsocket from another thread so a blocked read fails at once.
     */
    private Socket nsocket = null;
    private InputStream nis = null;
    private OutputStream nos = null;
    /**
     * Selects between sending an NTRIP v1 GET request and a raw TCP stream; no code here changes
     * it from ntripv1.
     */
    private String nProtocol = "ntripv1";
    private WzNtripSetting mWzNtripSetting;
    private NtripChangedCallback mWzRtcmChangedCallback;
    /**
     * True after a GGA write succeeded; the read loop applies its timeout-reconnect rule only
     * while it is true, and clears it when that rule fires, as a failed write also does.
     */
    private volatile boolean isSendGGA = false;
    private ConditionsTrueDo<Integer> mConditions;
    /**
     * Position sent as the first GGA right after the request; the two-argument constructor passes
     * 0 and 0.
     */
    private double initLat;
    private double initLon;

    /**
     * Last status code delivered to the callback; -1 means none yet, so the first status always
     * passes the repeat filter in onStatusBack.
     */
    private int mLastFlag=-1;


    public NtripAlgorithm(Context context, WzNtripSetting wzNtripSetting) {
        this(context, wzNtripSetting, 0, 0);
    }

    /**
     * Keeps the application context rather than the caller's. mConditions is built before the
     * thread starts because run() logs through it immediately; the thread then sleeps in
     * one-second steps until start() is called.
     */
    public NtripAlgorithm(Context context, WzNtripSetting wzNtripSetting, double initLat, double initLon) {
        this.mApplicationContext = context.getApplicationContext();
        this.mWzNtripSetting = wzNtripSetting;
        this.initLat = initLat;
        this.initLon = initLon;
        mConditions=new ConditionsTrueDo<>(this);

        new Thread(this).start();
    }

    @Override
    public void run() {
        cloudLogRecord(CloudLogCode.NTRIP_THREAD_START);

        // Attaches a Looper to the worker thread; Looper.loop() is never called here.
        Looper.prepare();
        // Each processNtrip call is one connection; when it returns, the thread sleeps 500 ms and
        // the next pass reconnects.
        while (mRunningStatus != NtripAlgorithm.RUNNING_STATUS_STOPPED) {
            try {
                if (mRunningStatus == NtripAlgorithm.RUNNING_STATUS_STARTED) {
                    processNtrip();
                    Thread.sleep(500);
                } else {
                    Thread.sleep(1000);
                }
            } catch (IOException e) {
                cloudLogRecord(CloudLogCode.NTRIP_IO_ERROR);
            } catch (Exception e) {
                cloudLogRecord(CloudLogCode.NTRIP_RUNTIME_ERROR);
                error(NtripErrorCode.NtripRunError, e.toString(), e);
                WzUtils.sleepInMillis(500);
            }
        }
        Ulog.i(TAG, "WzOutLocationChipDiffAlgorithm stopped!");
        cloudLogRecord(CloudLogCode.NTRIP_THREAD_FINISH);
    }


    public void start() {
        cloudLogRecord(CloudLogCode.NTRIP_START);
        mRunningStatus = RUNNING_STATUS_STARTED;
    }

    /**
     * Sets the status first so both loops exit, then closes the socket so a read waiting up to 20
     * s fails at once; processNtrip's finally block then closes the streams.
     */
    public void stop() {
        mRunningStatus = RUNNING_STATUS_STOPPED;
        cloudLogRecord(CloudLogCode.NTRIP_STOP);
        if (nsocket != null) {
            try {
                nsocket.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * A null callback is ignored and any earlier one kept; a new one also sets the mConditions
     * flag to true.
     */
    public void setChangedCallback(NtripChangedCallback wzRtcmChangedCallback) {
        if (wzRtcmChangedCallback != null) {
            this.mWzRtcmChangedCallback = wzRtcmChangedCallback;
            mConditions.setFlag(true);
        }
    }

    /**
     * Parses a fixed GGA template and overwrites only its position, so every other field comes
     * from the template. The CRLF line ending is appended, and the private sendGga drops the
     * sentence while no connection is open.
     */
    public void sendGga(double latitude, double longitude) {
        GGASentence ggaParser = (GGASentence) SentenceFactory.getInstance().createParser("$GPGGA,000001,3100.0000,N,12100.0000,E,1,8,1,0,M,-32,M,3,0*4B");
        Position position = new Position(latitude, longitude);
        ggaParser.setPosition(position);
        String gga = ggaParser.toString();
        sendGga(gga + "\r\n");

    }

    /**
     * Runs one full connection: connect with a 10 s timeout, send the request and first GGA, then
     * read until the stream ends, the caster rejects the request, the timeout rule fires or stop()
     * is called. Every exit passes through the finally block.
     */
    private void processNtrip() throws IOException {

        try {
            InetSocketAddress inetSocketAddress = new InetSocketAddress(mWzNtripSetting.getHost(), mWzNtripSetting.getPort());
            nsocket = new Socket();
            long starttime = System.currentTimeMillis();
            nsocket.connect(inetSocketAddress, 10 * 1000);
            // connect throws on failure, so reaching this line means the socket is connected.
            onStatusBack(CloudLogCode.NTRIP_ALREADY_CONNECT.getCode(),null);
            if (nsocket.isConnected()) {
                // Reads wait at most 20 s; a timeout is counted instead of ending the connection.
                nsocket.setSoTimeout(20 * 1000);
                nis = nsocket.getInputStream();
                nos = nsocket.getOutputStream();
                if (nProtocol.equals("ntripv1")) {
                    String request = "GET /" + mWzNtripSetting.getMountpoint() + " HTTP/1.0\r\n";
                    String trackId = CommonUtils.generateTrackId() + "";
                    request += "User-Agent: NTRIP_QX" + " TRACK_" + trackId + "\r\n";
                    request += "Accept: */*\r\n";
                    request += "Connection: close\r\n";
                    request += "Sdk-Type: " + mWzNtripSetting.getSdkType() + "\r\n";
                    request += "Sdk-Version: " + mWzNtripSetting.getSdkVersion() + "\r\n";
                    if (mWzNtripSetting.getUser() != null && mWzNtripSetting.getUser().length() > 0) {
                        // one unwrapped Base64 value, so long credentials stay on one header line
                        request += "Authorization: Basic " + toBase64(mWzNtripSetting.getUser() + ":" + mWzNtripSetting.getPassword()) + "\r\n";
                    }
                    request += "\r\n";
                    // keep the credentials out of the logs
                    String maskedRequest = request.replaceAll("Authorization: Basic [^\\r\\n]*", "Authorization: Basic ****");
                    Ulog.d(TAG, "Ntrip pramas = " + maskedRequest);
                    nos.write(request.getBytes());
                    postNetworkFlow(NetworkFlowType.OUT, request.length());
                    Ulog.i(TAG, maskedRequest);
                } else {
                    Ulog.i(TAG, "This is a raw TCP/IP connection");
                }
                // Also sets isSendGGA when the write succeeds, which arms the timeout rule below.
                sendGga(initLat, initLon);

                int count;
                byte[] buffer = new byte[4096];
                // isicypack stays true until the first non-empty chunk has been handled as the
                // reply header; isfirstdata marks that its status line still needs checking.
                boolean isicypack = true;
                boolean isfirstdata = true;
                int timeoutCount = 0;
                count = 0;
                // Time of the last successful read; 0 until the first one, so the timeout rule
                // cannot fire before any data arrives.
                long rectime = 0;
                long sinceLastRead = 0;
                while (mRunningStatus != RUNNING_STATUS_STOPPED) {
                    try {
                        sinceLastRead = System.currentTimeMillis() - rectime;
                        // Gives up after data has arrived and a GGA was sent if over 150 s passed
                        // without a read, or more than 6 reads in a row timed out after the
                        // header. Example: at 20 s per read, the seventh timeout (140 s) makes
                        // timeoutCount 7, and the next pass returns.
                        if (!(rectime == 0) && isSendGGA && ((sinceLastRead > 150 * 1000 ) || (!isicypack && timeoutCount > 6))) {
                            isSendGGA = false;
                            cloudLogRecord(CloudLogCode.NTRIP_TIMEOUT_MANYTIMES);
                            return;
                        }
                        count = nis.read(buffer, 0, 4096);
                        rectime = System.currentTimeMillis();
                        postNetworkFlow(NetworkFlowType.IN, count);
                        // Any successful read resets the consecutive-timeout count.
                        timeoutCount = 0;
                    } catch (SocketTimeoutException exc) {
                        // A timeout on a socket already closed or shut down ends this connection;
                        // otherwise it is counted and the loop reads again.
                        if (nsocket.isClosed() || nsocket.isOutputShutdown()) {
                            cloudLogRecord(CloudLogCode.NTRIP_TIMEOUT_ALREADY_CLOSE);
                            return;
                        } else {
                            cloudLogRecord(CloudLogCode.NTRIP_TIMEOUT);
                            timeoutCount++;
                        }
                        continue;
                    }
                    // -1 means the caster closed the stream, which ends this connection.
                    if (count < 0) {
                        return;
                    } else if (count > 0) {
                        if (isicypack) {
                            if (isfirstdata) {
                                String firstLine = new String(buffer, 0, count);
                                Ulog.i(TAG, "Ntrip received first line: " + firstLine);
                                PopEventBus.debug(firstLine);
                                // The comparison copy is cut to the longest expected prefix,
                                // capped at count: ICY 200 OK is 10 bytes, SOURCETABLE 200 OK 18
                                // and HTTP/1.0 401 Unauthorized 25, so at most 25 bytes are
                                // compared.
                                int prefixLength = NTRIP_ICY_200_OK.length();
                                int length = NTRIP_SOURCETABLE_200_OK.length();
                                if (length> prefixLength) {
                                    prefixLength = length;
                                }
                                length = NTRIP_UNAUTHORIZED.length();
                                if (length > prefixLength) {
                                    prefixLength = length;
                                }
                                if (prefixLength > count){
                                    prefixLength = count;
                                }
                                firstLine=new String(buffer,0,prefixLength);

                                // A 401 reply is reported to the callback as NTRIP_UNAUTHORIZED
                                // and ends this connection.
                                if (firstLine.startsWith(NTRIP_UNAUTHORIZED) || firstLine.startsWith(NTRIP_UNAUTHORIZED_2)) {
                                    isicypack = false;
                                    isfirstdata = false;

                                    PopEventBus.debug("=============NTRIP_UNAUTHORIZED ===========");
                                    onStatusBack(CloudLogCode.NTRIP_UNAUTHORIZED.getCode(),null);
                                    return;
                                } else if(firstLine.startsWith(NTRIP_SOURCETABLE_200_OK)) {
                                    cloudLogRecord(CloudLogCode.NTRIP_SOURCETABLE_200_OK);
                                    PopEventBus.debug("=============NTRIP_SOURCETABLE_200_OK ===========");
                                    return;
                                }else if (!firstLine.startsWith(NTRIP_ICY_200_OK)) {
                                    isicypack = false;
                                    isfirstdata = false;
                                    cloudLogRecord(CloudLogCode.NTRIP_UNKNOWN_ERROR);
                                    PopEventBus.debug("=============NO NTRIP_ICY_200_OK ===========");
                                    return;
                                } else {
                                    // Only an ICY 200 OK reply keeps the connection open for
                                    // streaming.
                                    onStatusBack(CloudLogCode.NTRIP_ICY_200_OK.getCode(),null);

                                    PopEventBus.debug("=============NTRIP_ICY_200_OK ===========");
                                    isfirstdata = false;
                                }
                            }
                            // we look for \r\n\r\n
                            for (int i = 0; i < count - 3; i++) {
                                if (buffer[i] == (byte) 0x0D && buffer[i + 1] == (byte) 0x0A && buffer[i + 2] == (byte) 0x0D && buffer[i + 3] == (byte) 0x0A) {
                                    // the body follows the 4 byte sequence
                                    if (i + 4 < count) {
                                        // Example: a 300-byte first chunk whose header ends at i =
                                        // 40 forwards bytes 44 to 299, 256 bytes, as the first
                                        // snippet; exceptions from this are swallowed.
                                        try {
                                            byte[] b = new byte[count - (i + 4)];
                                            System.arraycopy(buffer, i + 4, b, 0, b.length);
                                            onCallBack(new NtripSnippet(b,0,b.length));
                                        } catch (Exception e) {
                                        }
                                    }
                                    // Only the first blank line counts; if the first chunk holds
                                    // no CRLFCRLF, none of its bytes are forwarded.
                                    break;
                                }
                            }
                            // Whether or not a header end was found, every later chunk goes
                            // straight to the callback.
                            isicypack = false;
                        } else {
                            // Copies exactly count bytes so the snippet does not share the buffer
                            // the next read overwrites.
                            byte[] b = new byte[count];
                            System.arraycopy(buffer, 0, b, 0, b.length);
                            onCallBack(new NtripSnippet(b,0,b.length));

                        }
                    }
                }

            }
        } finally {
            // Closes and nulls the streams and socket, so sendGga finds no stream between
            // connections; exceptions here are swallowed so run() can go on.
            try {
                if (nis != null) {
                    nis.close();
                    nis = null;
                }
                if (nos != null) {
                    nos.close();
                    nos = null;
                }
                if (nsocket != null) {
                    nsocket.close();
                    nsocket = null;
                }
                onStatusBack(CloudLogCode.NTRIP_FINILLY_CLOSE.getCode(),null);
            }catch (Exception e){
            }
        }

    }

    /**
     * Exceptions thrown by the callback go to the event bus debug output, so a failing consumer
     * cannot end the connection.
     */
    private void onCallBack(NtripSnippet snippet){
        if (mWzRtcmChangedCallback != null) {
            try {
                mWzRtcmChangedCallback.onRtcmDatachanged(snippet);
            }catch (Exception e){
                PopEventBus.debug(e);
            }
        }
    }

    /**
     * Drops a status equal to the last one delivered, so the same code twice in a row reaches the
     * callback once; mLastFlag is updated before the call, even if the callback throws.
     */
    private void onStatusBack(int status,String statusDesc){
        if (mWzRtcmChangedCallback != null
                && mLastFlag != status) {
            mLastFlag = status;
            try {
                mWzRtcmChangedCallback.onStatusChanged(status, statusDesc);
            }catch (Exception e){
            }
        }

    }

    /**
     * Only NtripRunError is forwarded, wrapped in a WzException with the code, message and cause;
     * other codes, or a missing callback, are ignored.
     */
    void error(NtripErrorCode code, String msg, Throwable t) {
        if (mWzRtcmChangedCallback != null && code == NtripErrorCode.NtripRunError) {
            WzException exception = new WzException(code.getCode(), msg, t);
            mWzRtcmChangedCallback.onErrorChanged(msg, exception);
        }
    }

    /**
     * Null codes are skipped; the integer code goes to mConditions, whose listener is this object.
     */
    void cloudLogRecord(CloudLogCode code) {
        if (code != null) {
            mConditions.add(code.getCode());
        }
    }


    private void sendGga(String gga) {
        // Read once: the worker thread's finally block may null the field at any time.
        OutputStream out = nos;
        if (out == null) return;
        // The callback sees the sentence before it is written. A write failure clears isSendGGA,
        // which turns off the read-loop timeout rule until the next successful send.
        try {
            if (mWzRtcmChangedCallback != null) {
                mWzRtcmChangedCallback.getGGA(gga);
            }

            out.write(gga.getBytes());
            out.flush();
            isSendGGA = true;
            postNetworkFlow(NetworkFlowType.OUT, gga.length());
        } catch (IOException e) {
            isSendGGA = false;
            cloudLogRecord(CloudLogCode.NTRIP_WIRTE_IO_ERROR);
        }
    }


    // WzNetworkFlowService records type 11 events: message = flow type, extra = byte count.
    private void postNetworkFlow(NetworkFlowType type, int count) {
        // Zero and negative counts, such as the -1 returned at end of stream, are not posted.
        if (count > 0) {
            PopEventBus.getDefault().post(new MessageEvent(MessageEvent.TYPE_NETWORK_FLOW, type.name(), count));
        }
    }

    /**
     * The bytes come from the platform default charset.
     */
    private String toBase64(String toconv) {
        return Base64.encodeToString(toconv.getBytes(), Base64.NO_WRAP);
    }

    /**
     * Null is ignored; processNtrip reads the setting when it connects and builds the request, so
     * a change takes effect on the next connection.
     */
    public void setWzNtripSetting(WzNtripSetting wzNtripSetting) {
        if (wzNtripSetting != null) {
            this.mWzNtripSetting = wzNtripSetting;
        }

    }

    public boolean getSendGGAStatus(){
        return isSendGGA;
    }
    /**
     * Passes codes from mConditions on as statuses with no description, subject to the repeat
     * filter in onStatusBack.
     */
    @Override
    public void getParam(Integer cloudLogCode) {
        onStatusBack(cloudLogCode,null);
    }
}

/*
 * Relays differential correction data between a network channel and a GNSS receiver. NetDiffComm
 * does the TCP, UDP or QIANXUN link work. A worker thread reads from that link, turns the bytes
 * into frames with extractFrame and writes them to the gps object. In the other direction,
 * dataListener takes position sentences, examines every filterThreshold-th one, and sends it
 * upstream when its GGA fix quality is above 0, or resends the last such sentence otherwise.
 * Callers set login data and listeners, then call open, login and start. stop ends both threads,
 * fires the stop callbacks, drops the callback lists and closes the link.
 */
package com.meldara.communication;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.util.Log;

import com.meldara.communication.listener.IDataListener;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * 简要说明：对差分数据的后续处理和转发流程
 * 一，初始化
 *		1，创建NetDiffComm实例，传递IP，端口号和连接类型
 *		2，绑定gps实例
 *		3，设置过滤阀值，默认为5
 *		4，添加连接成功之后的监听
 *		5, 停止时清空listener
 *		6，添加发送或收到数据的listener，返回实体数据方便记数
 * 二，提供四个方法
 *		1，open 连接差分通道
 *		2，start 创建开启一个线程，在线程中处理数据转发
 *			a,把接收的数据加入缓冲区
 *			b,执行缓冲过滤器(TCP和千寻)
 *			c,根据连接类型进行数据解析，获取差分数据
 *			d,把差分数据转发给接收机
 *		3，stop 线程结束，
 *		4.close 关闭连接
 * 三，使用
 *	dataListener.onReceived(byte[] data){
 *		小于过滤阀值的包直接返回
 *		a,解状态不大于0，发送上次记录的数据
 *		b,解状态有效，发送新的数据并记录
 *	}
 */
class DiffTransmission {
    /**
     * Every read result (with its validity flag) and every forwarding attempt from the worker
     * thread reaches these listeners, so implementations run on that thread.
     */
    private final List<TransmissionListener> transmissionListeners;
    private NetDiffComm netComm;

    /**
     * Only allocates the buffers and the channel, which is always built with dgpsEnabled true. The
     * gps object is not set here, and the worker dereferences it on the first complete frame, so
     * setGps must be called before start.
     */
    public DiffTransmission(Context context, String host, int port, SocketConnection.ConnectionType linkType) {
        rawBuffer = new ArrayList<Byte>(1024 * 8);
        tempBuffer = new ArrayList<Byte>(1024 * 8);
        netComm = new NetDiffComm(context, host, port, linkType, true);
        startListeners = new ArrayList<LinkConnectedCallback>();
        transmissionListeners = new ArrayList<TransmissionListener>();
        bufferFilters = new ArrayList<BufferFilter>();
        stopListeners = new ArrayList<LinkDisconnectedCallback>();

    }

    /**
     * setCredentials and setLoginInfo store into the same channel field, so the last call wins.
     * The channel splits the string on ':' for UDP and Base64-encodes it whole for TCP.
     */
    public void setCredentials(String credentials) {
        netComm.setCredentials(credentials);
    }

    public void setLoginInfo(String loginInfo) {
        netComm.setLoginInfo(loginInfo);
    }

    public void setMountPoint(String mountPoint) {
        netComm.setMountPoint(mountPoint);
    }

    /**
     * Writes the same mount point field as setMountPoint. For QIANXUN it must be set before open,
     * which builds the client with it.
     */
    public void setMountPointAlias(String mountPoint) {
        netComm.setMountPointAlias(mountPoint);
    }

    private Thread workerThread;
    private Thread reconnectThread;
    private boolean running = false;
    /**
     * While true, the worker still reads, reports data to listeners and keeps its timeout clock
     * fresh, but nothing is buffered or forwarded to the receiver.
     */
    private boolean paused;
    private ZhdGps gps;
    /**
     * Public, so direct assignment skips the positive-value check in setFilterThreshold. Any value
     * of 1 or less lets every sentence through.
     */
    public int filterThreshold = 5;
    /**
     * Counts logged-in sentences since the last one that was examined. It is reset to 0 after each
     * examination.
     */
    private int skipCounter = 0;
    /**
     * Copy of the last sentence whose fix quality was above 0, resent in place of invalid ones;
     * null until the first valid sentence arrives.
     */
    private byte[] lastValid=null;
    public void setGps(ZhdGps gps) {
        this.gps = gps;

    }

    public void setFilterThreshold(int count){
    	// Non-positive counts fall back to 5, so 0 or -3 both give 5. A count of 3 means every
    	// third logged-in sentence is examined.
    	filterThreshold = count>0?count:5;	
    }
    public void close() {
        netComm.close();
    }

    /**
     * 打开差分通道
     *
     * @return true 表示连接成功，否则是false
     */
    public boolean open() {
        return netComm.open();
    }

    /**
     * Must follow a successful open. On success the channel state becomes LOG_IN, which
     * dataListener requires before sending anything.
     */
    public boolean login() {
        return netComm.login();
    }

    /**
     * 获取和差分盒子是否连接
     *
     * @return true表示连接上，否则false
     */
    public boolean isOpen() {
        return netComm.isOpen();
    }

    /**
     * 启动工作线程
     *
     * @see Runnable
     */
    public void start() {

        // On a closed channel nothing happens, not even the start callbacks. When the channel is
        // open, the start callbacks run on the caller's thread before the worker exists.
        if (isOpen()) {
            for (LinkConnectedCallback callback : startListeners) {
                callback.onConnected();
            }
            try {
                // A previous worker is told to leave its loop and joined, so an old and a new
                // worker do not run together. The join can wait out a blocking read, such as a UDP
                // receive with its 5 s timeout.
                if (workerThread != null) {
                    running = false;
                    workerThread.join();
                }
            } catch (Exception ex) {
                CommLogger.logError(ex, "HpcDiffTransmission -> start");
            }
            running = true;
            workerThread = new Thread(new ReceiveWorker());
            // Only reached for throwables that escape run's own catch of Exception. It drops the
            // channel state back to NETWROK_ENABLED or NONE, so state listeners see the link as no
            // longer logged in.
            workerThread.setUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
                @Override
                public void uncaughtException(Thread thread, Throwable ex) {
                    boolean networkOn = NetworkUtil.isNetworkAvailable(CommManager.appContext);
                    netComm.setState(networkOn ? NetDiffComm.ConnState.NETWROK_ENABLED : NetDiffComm.ConnState.NONE);
                    CommLogger.logError(ex, "HpcDiffTransmission -> start");
                }
            });
            // paused is cleared before the thread starts, so an earlier pause does not carry over
            // to the new worker.
            resume();
            workerThread.start();
            try {
                Thread.sleep(5);
            } catch (Exception ex) {
                CommLogger.logException(ex);
            }
        }
    }

    /**
     * 恢复线程
     */
    public void resume() {
        paused = false;
    }

    /**
     * 挂起线程
     */
    public void pause() {
        // Has no effect before the first start. The reported speed is zeroed here because the
        // worker stops updating it while paused.
        if (workerThread != null) {
            paused = true;
            CommManager.setTransferSpeed(0);
        }
    }

    /**
     * 停止工作线程
     *
     * @see Thread#interrupt()
     */
    public void stop() {
        try {
            // running=false ends the loop at its next check. The interrupt wakes the worker's 10
            // or 100 ms sleeps and the reconnect thread's 200 ms waits; those sleeps log the
            // interruption and carry on.
            if (workerThread != null) {
                running = false;
                workerThread.interrupt();
            }
        } catch (Exception ex) {
            CommLogger.logError(ex, "HpcDiffTransmission -> stop");
        }
        try {
            if (reconnectThread != null)
                reconnectThread.interrupt();
        } catch (Exception ex) {
            CommLogger.logError(ex, "HpcDiffTransmission -> stop");
        }
        // Stop callbacks run before the lists are cleared, so each callback registered for this
        // run is told once.
        for (LinkDisconnectedCallback cb : stopListeners) {
            cb.onDisconnected();
        }

        //清空回调函数。这样以来，连接状态监听就需要每次清空添加。
        startListeners.clear();
        stopListeners.clear();
        transmissionListeners.clear();
        bufferFilters.clear();
        // close sets the channel state to NETWROK_ENABLED or NONE. Listeners added through
        // addStateListener still hear this, because they live in the channel and stop does not
        // clear them.
        close();

        if (multicastLock != null) {
            try {
                multicastLock.release();
            } catch (Exception ex) {
                CommLogger.logError(ex, "HpcDiffTransmission -> stop");
            }
            multicastLock = null;
        }

        CommManager.setTransferSpeed(0);
    }

    private final List<LinkConnectedCallback> startListeners;

    /**
     * 连接上Rtk通道之后的监听器
     *
     * @see LinkConnectedCallback
     */
    public void addStartListener(LinkConnectedCallback listener) {
        // Duplicates by equals are ignored, so a callback registered twice still fires once per
        // start.
        if (!startListeners.contains(listener))
            startListeners.add(listener);
    }

    private final List<LinkDisconnectedCallback> stopListeners;

    /**
     * 与rtk通道断开后进行的监听
     *
     * @see LinkDisconnectedCallback
     */
    public void addStopListener(LinkDisconnectedCallback listener) {
        if (!stopListeners.contains(listener))
            stopListeners.add(listener);
    }

    public void addStateListener(NetDiffComm.ConnStateListener listener) {
        netComm.addStateListener(listener);
    }

    public void addTransmissionListener(TransmissionListener listener) {
        if (!transmissionListeners.contains(listener))
            transmissionListeners.add(listener);
    }

    private final List<BufferFilter> bufferFilters;

    /**
     * Filters run in the order they were added. Each reads the shared raw buffer and writes the
     * bytes to keep for later into the same temporary buffer. They are applied only on TCP and
     * QIANXUN links.
     */
    public void addBufferFilter(BufferFilter listener) {
        if (!bufferFilters.contains(listener))
            bufferFilters.add(listener);
    }

    /**
     * 清空缓冲过滤器
     */
    public void clearBufferFilters() {
        bufferFilters.clear();
    }

    /**
     * 记录上次传输数据的时间
     */
    private long lastTime = System.currentTimeMillis();

     /**
      * Receives the receiver's sentences for upstream sending. Nothing is counted or sent unless
      * the channel is open and logged in.
      */
     public final IDataListener dataListener = new IDataListener() {
         @Override
          public void onReceived(byte[] data) {
             if (netComm.getState() == NetDiffComm.ConnState.LOG_IN && netComm.isOpen()) {
                 skipCounter++;
                 // With filterThreshold 5, the first four calls return here and the fifth is
                 // examined, after which the counter goes back to 0 whatever the fix quality.
                 if(skipCounter<filterThreshold)
                 	return;
                 // getSolutionType throws ArrayIndexOutOfBoundsException for a sentence with fewer
                 // than seven fields, and that exception leaves this callback.
                 boolean solution = getSolutionType(data) > 0 ;
                 if(solution){
                 	skipCounter = 0;
                 	netComm.send(data);
                 	// The array is copied, so later changes by the caller to data do not alter
                 	// what gets resent.
                 	lastValid = new byte[data.length];
                 	System.arraycopy(data,0,lastValid,0,data.length);
                 }else{
                 	skipCounter = 0;
                 	// An invalid fix (0) or an unknown one (-1) resends the last valid sentence.
                 	// Before any valid sentence has arrived, nothing is sent.
                 	if(lastValid!=null){
                 		netComm.send(lastValid);
                 	}
                 }
             }
         }
     };

    private ArrayList<Byte> rawBuffer;
    private ArrayList<Byte> tempBuffer;
    private WifiManager.MulticastLock multicastLock;
    /**
     * Frame held back by the worker. extractFrame prepends it to the next frame, and the worker
     * clears it once a frame passes the length check.
     */
    private byte[] lastSolution = null;

    /**
     * 解析GGA语句中的定位解状态
     *
     * @param data
     * @return
     */
    private int getSolutionType(byte[] data) {
        // Returns 0 when latitude, longitude or the fix quality field is empty, or when the fix
        // quality is 0. Otherwise it maps the fix quality, so "$GPGGA,t,a,N,b,E,4,..." gives 4.
        String sentence = "";
        try {
            sentence = new String(data, 0, data.length, "US-ASCII");
        } catch (UnsupportedEncodingException e) {
            CommLogger.logError(e, "HpcDiffTransmission -> getSolutionType");
        }

        // Splitting on both ',' and '*' keeps the checksum out of the last field. In the GGA
        // layout, index 2 is latitude, 4 is longitude and 6 is fix quality.
        String[] values = sentence.split(",|\\*");
        if (values[2].trim().equals("") ||
                values[4].trim().equals("") ||
                values[6].equals("") ||
                values[6].equals(" ") ||
                values[6].equals("0")) {
            // invalid
            return 0;
        } else if (values[6].equals("1")) {
            return 1;// single
        } else if (values[6].equals("2")) {
            return 2;// dgps
        } else if (values[6].equals("4")) {
            return 4;// fixed
        } else if (values[6].equals("5")) {
            return 5;
        } else if (values[6].equals("6")) {
            // Fix quality 6 is reported as 2. Only the sign of the result matters to dataListener,
            // the one caller here.
            return 2;
        } else if (values[6].equals("7")) {
            return 7;
        } else if (values[6].equals("9")) {
            return 9;// sbas
        } else {
            // Any other value, such as 3 or 8, gives -1, which dataListener treats like an invalid
            // fix.
            return -1;// unknown
        }
    }

    public boolean isRunning() {
        return running;
    }


    /**
     * source holds the accumulated raw bytes, and dest starts empty each round. Whatever a filter
     * leaves in source becomes the frame; whatever it puts in dest is prepended to the next
     * round's data.
     */
    public interface BufferFilter {
        public void filter(ArrayList<Byte> source, ArrayList<Byte> dest);
    }

    /**
     * Turns rawBuffer into one block of bytes to forward, or returns null when no complete frame
     * is there yet. TCP and QIANXUN pass the stream through after the buffer filters. UDP unwraps
     * '$GM' packets laid out as NetDiffComm.buildMessage writes them and joins their payloads.
     */
    protected byte[] extractFrame() {
        byte[] frame = null;
        if(netComm.getLinkType() == SocketConnection.ConnectionType.TCP || netComm.getLinkType() == SocketConnection.ConnectionType.QIANXUN){
            if (bufferFilters.size() > 0) {
                // 将上次过滤保留的数据放回缓冲区头部后再执行过滤器
                rawBuffer.addAll(0, tempBuffer);
                // dest is emptied before the filters run, so it holds only what they keep back
                // from this round.
                tempBuffer.clear();
                for (BufferFilter filter : bufferFilters) {
                    filter.filter(rawBuffer, tempBuffer);
                }
            }
            // Everything left in rawBuffer, possibly zero bytes, becomes the frame, and the buffer
            // is emptied.
            frame = ByteUtil.toByteArray(rawBuffer);
            rawBuffer.clear();
        } else {
            try {
                int index = 0;
                int length;
                int offset;
                // Scans for '$GM' while at least three bytes remain. After each packet is removed,
                // the remaining bytes are rescanned from position 0.
                while (index < rawBuffer.size() && (rawBuffer.size() - index) >= 3) {
                    if (rawBuffer.get(index) == '$' &&
                            rawBuffer.get(index + 1) == 'G' &&
                            rawBuffer.get(index + 2) == 'M') {
                        // read a frame
                        if (rawBuffer.size() <= index + 11)
                            break;
                        // Header byte 11 is the payload length plus 2, read unsigned. For example,
                        // 0x66 means 102, so 100 payload bytes start at index+16.
                        length = (rawBuffer.get(index + 11) & 0xFF);
                        // A header without its whole payload stops the scan and stays in rawBuffer
                        // for the next read.
                        if (rawBuffer.size() < index + 16 + length) {
                            break;
                        }
                        if (frame == null) {
                            offset = 0;
                            // A length byte below 2 gives a negative array size, and the catch
                            // below then turns the whole result into null.
                            frame = new byte[length - 2];
                        } else {
                            offset = frame.length;
                            // The payloads of several packets in one read are appended in order
                            // into a single frame.
                            frame = Arrays.copyOf(frame, offset + length - 2);
                        }
                        System.arraycopy(ByteUtil.toByteArray(rawBuffer),
                                index + 16, frame, offset, length - 2);
                        // Removes everything through the end of this payload. For example, at
                        // index 3 with length 102 that is 119 bytes; the scan then steps over the
                        // two bytes left after the payload.
                        for (int i = 0; i < index + length + 14; i++) {
                            rawBuffer.remove(0);
                        }
                        index = 0;
                    } else {
                        ++index;
                    }
                }
            } catch (Exception ex) {
                frame = null;
            }
        }
        // A frame held back by the worker is put in front of the new data, on every link type.
        if (lastSolution != null && frame != null) {
            // A held 506-byte frame followed by a 100-byte new frame gives 606 bytes, with the
            // held bytes first. With no new frame, the held bytes stay pending and null is
            // returned.
            int index = lastSolution.length;
            lastSolution = Arrays.copyOf(lastSolution, index + frame.length);
            System.arraycopy(frame, 0, lastSolution, index, frame.length);
            frame = lastSolution;
        }
        return frame;
    }

    /**
     * Loop of the worker thread. A -2 read result, or 30 s without data, counts as a lost link and
     * starts a reconnect thread; otherwise data flows through extractFrame to the receiver. Both
     * this thread and the reconnect thread write mode.
     */
    class ReceiveWorker implements Runnable {
        private ConnectMode mode = ConnectMode.Normal;
        private long lastReceiveTime;

        /**
         * Transfer data form RTK to GPS.
         * <p>
         * A cyclic reading, recording sending and receiving time. Reconnect if the network is timeout.
         *
         * @see NetDiffComm#readFrame(ValueHolder)
         */
        @Override
        public void run() {
            try {
                lastReceiveTime = System.currentTimeMillis();

                boolean timeout;
                int result;
                byte[] bindata = null;
                // lastReceiveTime is refreshed only by data read in Normal mode or by a successful
                // reconnect.
                int timeOutMs = 30 * 1000;

                while (running) {
                    // A fresh holder on each pass gives listeners their own array each time.
                    ValueHolder<byte[]> buffer = new ValueHolder<byte[]>(new byte[1024]);
                    timeout = (System.currentTimeMillis() - lastReceiveTime) > timeOutMs;
                    if (timeout) {
                        result = -2;
                    } else {
                        try {
                            Thread.sleep(10);
                        } catch (InterruptedException ex) {
                            CommLogger.logException(ex);
                        }
                        // 读取差分数据，-2 表示连接已断开
                        result = netComm.readFrame(buffer);
                    }

                    // On this path the holder was not filled by a read, so listeners get a
                    // 1024-byte zeroed array flagged as not valid.
                    if (result == -2) {
                        CommManager.setTransferSpeed(0);
                        lastTime = System.currentTimeMillis();
                        for (TransmissionListener listener : transmissionListeners) {
                            listener.onDataReceived(buffer.value, false);
                        }
                        mode = ConnectMode.ReConnect;
                        // mode is set before waiting on an earlier reconnect thread. If that
                        // thread succeeds during the join, it resets mode to Normal and no new
                        // attempt starts.
                        if (reconnectThread != null) {
                            try {
                                reconnectThread.join();
                            } catch (Exception e) {
                            }
                        }
                        // While reconnects keep failing, mode stays ReConnect and lastReceiveTime
                        // stays old. Each pass then takes the timeout path, and a new attempt
                        // starts after the previous one ends.
                        if (mode == ConnectMode.ReConnect) {
                            boolean networkOn = NetworkUtil.isNetworkAvailable(CommManager.appContext);
                            netComm.setState(networkOn ? NetDiffComm.ConnState.NETWROK_ENABLED : NetDiffComm.ConnState.NONE);
                            reconnectThread = new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    CommLogger.writeOperatorLog("diff reconnect start");
                                    if (netComm.getState() == NetDiffComm.ConnState.NETWROK_ENABLED) {//在网络连接的条件下，自动尝试重连一次
                                        // The old link is torn down first; reconnect then retries
                                        // open up to three times and logs in again.
                                        netComm.disconnect();
                                        if (netComm.reconnect()) {
                                            CommLogger.writeOperatorLog("diff reconnected");
                                            // Refreshing the timestamp before returning to Normal
                                            // keeps the next pass from timing out at once.
                                            lastReceiveTime = System.currentTimeMillis();
                                            synchronized (mode) {
                                                mode = ConnectMode.Normal;
                                            }
                                        }
                                    }
                                }
                            });
                            // As a daemon it does not keep the process alive. It is not started if
                            // stop has already cleared running.
                            reconnectThread.setDaemon(true);
                            if (running)
                                reconnectThread.start();

                            for (TransmissionListener listener : transmissionListeners) {
                                // An empty, unsent notice tells listeners that nothing was
                                // forwarded during the outage.
                                listener.onDataSent(new byte[0], false);
                            }
                            try {
                                Thread.sleep(100);
                            } catch (InterruptedException ex) {
                                CommLogger.logException(ex);
                            }
                        }
                    } else if (mode == ConnectMode.Normal) {
                        // Only positive counts are data; 0 means nothing arrived on this pass, as
                        // after a UDP receive timeout. In ReConnect mode this whole branch is
                        // skipped, so data read then is dropped.
                        if (result > 0) {
                            lastReceiveTime = System.currentTimeMillis();
                            //将差分数据回执
                            for (TransmissionListener listener : transmissionListeners) {
                                listener.onDataReceived(buffer.value, true);
                            }
                        }

                        if (!paused && result > 0) {
                            Log.d("ZHDTEST","接收数据大小"+result);
                            ByteUtil.addBytesRange(rawBuffer, buffer.value, 0, result);
                            bindata = extractFrame(); //提取一帧
                            // null means no complete frame yet. The speed below is in bytes per
                            // second: 500 bytes 250 ms after the previous frame gives 2000. If no
                            // millisecond has passed, the float quotient is infinite and the cast
                            // gives Long.MAX_VALUE.
                            if (bindata != null) {
                                // 根据数据长度和距上次传输的时间计算传输速度
                                CommManager.setTransferSpeed(
                                        (long) (1000f * bindata.length / (System.currentTimeMillis() - lastTime)));
                                lastTime = System.currentTimeMillis();
                                // A frame whose length is an exact multiple of 253 or 239 is held
                                // back. extractFrame joins it to the next frame
                                // before sending.
                                if (bindata.length % 253.0 != 0 && bindata.length % 239.0 != 0) {
                                    lastSolution = null;
                                    boolean sent = false;
                                    // Data reaches the receiver only while its current point is
                                    // positioned. hasGiCommand chooses between the receiver's
                                    // sendDiffData and a raw write on its connection.
                                    if(gps.getReceiver().getRoverInfo().hasGiCommand()){
                                        if(gps.getProtocol().getMessage().getGpsPoint().value.isPositioned()){
                                            Log.d("ZHDTEST","转发差分数据1");
                                            sent = gps.getReceiver().sendDiffData(bindata, 0, bindata.length);
                                        }
                                    }else {
                                        if (gps.getProtocol().getMessage().getGpsPoint().value.isPositioned()) {
                                            Log.d("ZHDTEST","转发差分数据2");
                                            sent = gps.getConnection().write(bindata, 0, bindata.length);
                                        }
                                    }
                                    //传送数据。包括差分数据和是否发送成功
                                    for (TransmissionListener listener : transmissionListeners) {
                                        // Listeners see each frame that passed the length check.
                                        // sent is false when the point was not positioned or the
                                        // write failed.
                                        listener.onDataSent(bindata, sent);
                                    }
                                } else {
                                    lastSolution = bindata;
                                }
                            }
                        }
                    }
                }
            } catch (Exception e) {
                // Besides I/O errors, this catches the NullPointerException raised when setGps was
                // never called. The worker then ends with running false, and isRunning reports
                // that.
                CommLogger.logError(e, "HpcDiffTransmission -> Transmission");
                // The worker ends here, so the channel state drops back and the run is over.
                boolean networkOn = NetworkUtil.isNetworkAvailable(CommManager.appContext);
                netComm.setState(networkOn ? NetDiffComm.ConnState.NETWROK_ENABLED : NetDiffComm.ConnState.NONE);
                running = false;
            }
        }
    }


    /**
     * Both methods run on the worker thread. onDataReceived gets every read or failure with a
     * validity flag; onDataSent gets each forwarded frame, or an empty array after a lost link.
     */
    public interface TransmissionListener {
        void onDataReceived(byte[] buffer, boolean isValid);
        void onDataSent(byte[] buffer, boolean sent);
    }

    ArrayList<byte[]> pendingFrames = new ArrayList<byte[]>();


}

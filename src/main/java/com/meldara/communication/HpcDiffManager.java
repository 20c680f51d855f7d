/*
 * Connects the receiver to a correction-data server and keeps the link running. getSourceNode
 * opens a socket, sends an HTTP GET and parses the NTRIP-style source table it gets back into
 * CorsNode objects. setRover checks the device and builds a ServerEntry from the caller's
 * DiffServerInfo. It then has connectServer open and log in a DiffTransmission held in
 * CommManager.connection, reconfigures the receiver for rover work and starts forwarding. Shared
 * state sits in static CommManager fields (connection, netConnectStatus, uiHandler, linkConfig,
 * rtkConfig), progress goes to uiHandler through notifyStatus, and the two cancel methods set
 * volatile flags that the long-running calls poll between steps.
 */
package com.meldara.communication;

import android.content.Context;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.util.Log;

import com.meldara.communication.object.CorsNode;
import com.meldara.communication.object.DataLinKMode;
import com.meldara.communication.object.DiffServerInfo;
import com.meldara.communication.object.EnumCommResult;
import com.meldara.communication.object.EnumConnectStatus;
import com.meldara.communication.object.EnumDeviceType;
import com.meldara.communication.object.EnumDiffServerType;
import com.meldara.communication.object.EnumRtcmFormat;
import com.meldara.communication.object.EnumWorkMode;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Reached through getInstance; the private constructor keeps other code from creating more
 * instances.
 */
public class HpcDiffManager {

    private HpcDiffManager() {
    }

    /**
     * 获得差分服务器状态发生变和差分上传到差分服务器数据时发送的消息，以便发送更新UI界面的消息到主线程
     *
     * @param type: 参数类型
     * @param data: 差分服务器状态或上传的差分数据
     */
    private static void notifyStatus(int type, Object data) {
        // Messages are dropped while no handler is set; setRover installs the caller's Handler
        // here. Each message carries HANDLER_WHAT_COMM as what, HANDLER_ARG1_DIFF_MANAGER as arg1,
        // the given type as arg2 and the data as obj.
        if (CommManager.uiHandler != null) {
            // 300: 差分消息, 301: 差分状态
            CommManager.uiHandler.obtainMessage(CommConstant.HANDLER_WHAT_COMM, CommConstant.HANDLER_ARG1_DIFF_MANAGER, type, data).sendToTarget();
        }
    }

    public static HpcDiffManager getInstance() {
        // Created lazily on the first call; later calls return the same object.
        if (instance == null)
            instance = new HpcDiffManager();
        return instance;
    }

    private static HpcDiffManager instance = null;

    /**
     * 获得差分服务器连接状态
     *
     * @return
     */
    public EnumConnectStatus getConnectStatus() {
        // Reads the shared status that setRover, stop, resetRoverConnection and the connection's
        // state listener all write. It can differ from isConnected, which asks the connection
        // object itself.
        return CommManager.netConnectStatus;
    }

    /**
     * 获得差分服务器连接参数
     */
    public DiffServerInfo getConnectParams() {
        DiffServerInfo result = null;
        // Returns the parameters of the last successful setRover only while the status is
        // CONNECTED; in every other state, RECONNECTING included, the result is null.
        if (getConnectStatus() == EnumConnectStatus.CONNECTED) {
            result = this.connectParams;
        }
        return result;
    }

    /**
     * 获得差分服务器连接状态
     *
     * @return
     */
    public boolean isConnected() {
        // True only when a connection object exists and reports itself running, whatever the login
        // state kept in netConnectStatus.
        return CommManager.connection != null && CommManager.connection.isRunning();
    }

    /**
     * 停止差分转发
     */
    public void stop() {
        // Stopping and clearing the shared connection lets a later setRover start from an empty
        // slot; the log entry is written only when there was a connection to stop.
        if (CommManager.connection != null) {
            CommManager.connection.stop();
            CommManager.connection = null;

            CommLogger.writeOperatorLog("diff stop");
        }

        // The status is reset even when no connection existed.
        CommManager.setNetConnectStatus(EnumConnectStatus.NO_CONNECT);
    }

    /**
     * 取消获得源节点
     */
    public void cancelGetSourceNode() {
        // Only sets the flag; getSourceNode sees it at its next check and returns null, with the
        // socket closed by its finally block.
        sourceNodeCancelled = true;
    }

    /**
     * 获得源节点
     *
     * @param hostName: 服务器地址
     * @param port:     端口
     * @return CorsNode集合
     */
    public ArrayList<CorsNode> getSourceNode(String hostName, int port) {
        // Uses a 20000 ms timeout.
        return getSourceNode(hostName, port, 20000);
    }

    /**
     * 获得源节点
     *
     * @param hostName:      服务器地址
     * @param port:          端口
     * @param timeoutMillis: 超时时间（毫秒）
     * @return CorsNode集合
     */
    public ArrayList<CorsNode> getSourceNode(String hostName, int port, long timeoutMillis) {
        // result stays null unless a complete table arrives, so a timeout, a failed open, an error
        // or a cancel all give null. A complete table without STR lines gives an empty list.
        ArrayList<CorsNode> result = null;
        // Clearing the flag at the start means a cancel issued before this call has no effect on
        // it.
        sourceNodeCancelled = false;

        SocketConnection connection = new SocketConnection(hostName, port);
        try {
            if (connection.open()) {
                // 指定要提交的 HTTP 命令 "GET"
                String command = "GET / HTTP/1.1\r\n" +
                        "User-Agent: NTRIP ZHDGPS\r\n" +
                        "Accept: */*\r\n" +
                        "Connection: close\r\n\r\n";
                // The request is sent once; everything after this only reads the reply.
                connection.write(command);

                // Every byte read so far is kept, and the whole buffer is decoded again after each
                // read, so a marker split across two reads is still found.
                ArrayList<Byte> bufferList = new ArrayList<>(4096);
                double start = System.currentTimeMillis();
                // Loops until timeoutMillis have passed since start. With the default 20000, a
                // server that never sends the end marker keeps this loop reading for 20 seconds,
                // and then null is returned.
                while (System.currentTimeMillis() - start < timeoutMillis) {
                    // The cancel flag is checked around each read and decode step, so a cancel
                    // takes effect between reads.
                    if (sourceNodeCancelled) {
                        return null;
                    }

                    byte[] buffer = new byte[4096];
                    int count = connection.available();
                    // When no bytes are waiting, the loop goes straight back to its timeout check.
                    if (count < 1) {
                        continue;
                    }

                    if (sourceNodeCancelled) {
                        return null;
                    }

                    count = connection.read(buffer, 0, buffer.length);

                    if (sourceNodeCancelled) {
                        return null;
                    }

                    // Only the count bytes actually read are kept from the 4096-byte scratch
                    // buffer.
                    byte[] temp = Arrays.copyOfRange(buffer, 0, count);

                    bufferList.addAll(ByteUtil.toByteList(temp));

                    byte[] receivedBytes = ByteUtil.toByteArray(bufferList);
                    // Decoded as GB2312, so non-ASCII text in the table is turned into characters
                    // with that charset.
                    String receivedText = new String(receivedBytes, "GB2312");

                    if (sourceNodeCancelled) {
                        return null;
                    }

                    // Both the success status line and the end marker must be present before
                    // parsing; until then the loop keeps reading.
                    if (receivedText.indexOf("SOURCETABLE 200 OK") != -1) {
                        if (receivedText.indexOf("ENDSOURCETABLE") != -1) {
                            String[] lines = receivedText.split("\r\n");
                            // The list is created only once the whole table is present, which is
                            // why result is null for every earlier exit.
                            result = new ArrayList<>();
                            for (int i = 0; i < lines.length; i++) {
                                String line = lines[i];
                                // Every stream (STR) line with at least two ';' fields becomes a
                                // node. Caster (CAS) and network (NET) records, header and marker
                                // lines are skipped.
                                String[] values = line.split(";");
                                // For example "STR;MP1;RTCM3" splits into three values and gives a
                                // node with MountPoint MP1 and Identifier RTCM3, with every later
                                // field left unset.
                                if (values != null && values.length >= 2 && values[0].equals("STR")) {
                                    try {
                                        CorsNode serverNode = new CorsNode();
                                        int fieldCount = values.length;
                                        // Each field is copied only when the line has that many
                                        // values, so a short line fills the leading fields and
                                        // leaves the rest at their defaults.
                                        if (fieldCount > 1) {  // 挂载点
                                            serverNode.MountPoint = values[1];
                                        }
                                        if (fieldCount > 2) {  // 编码
                                            serverNode.Identifier = values[2];
                                        }
                                        if (fieldCount > 3) {  // 信息类型
                                            serverNode.RefType = values[3];
                                        }
                                        if (fieldCount > 4) { // 定位系统/参考站
                                            serverNode.Description = values[4];
                                        }
                                        if (fieldCount > 5) {  // 载波
                                            serverNode.Carrier = values[5];
                                        }
                                        if (fieldCount > 6) {  // 卫星系统
                                            serverNode.GNSS = values[6];
                                        }
                                        if (fieldCount > 7) {
                                            serverNode.Network = values[7];
                                        }
                                        if (fieldCount > 8) {  // 国家
                                            serverNode.Country = values[8];
                                        }
                                        if (fieldCount > 9) {  // 纬度
                                            serverNode.Latitude = values[9];
                                            // B and L hold the coordinates in radians; a latitude
                                            // text of 30 gives B = 30 × π / 180 ≈ 0.5236.
                                            serverNode.B = Math.toRadians(ByteUtil.parseDouble(values[9]));
                                        }
                                        if (fieldCount > 10) {  // 经度
                                            serverNode.Longitude = values[10];
                                            serverNode.L = Math.toRadians(ByteUtil.parseDouble(values[10]));
                                        }
                                        if (fieldCount > 11) {  // NMEA
                                            serverNode.NMEASend = values[11];
                                        }
                                        if (fieldCount > 12) {  // 计算解
                                            serverNode.Solution = values[12];
                                        }
                                        if (fieldCount > 13) {  // 生成器
                                            serverNode.Generator = values[13];
                                        }
                                        if (fieldCount > 14) {  // 压缩加密
                                            serverNode.Compression = values[14];
                                        }
                                        if (fieldCount > 15) {  // 认证
                                            serverNode.Authentication = values[15];
                                        }
                                        if (fieldCount > 16) {  // 费用
                                            serverNode.Fee = values[16];
                                        }
                                        if (fieldCount > 17) {
                                            serverNode.BitRate = values[17];
                                        }

                                        // Checked for each node, so a long table stops promptly on
                                        // cancel.
                                        if (sourceNodeCancelled) {
                                            return null;
                                        }

                                        result.add(serverNode);
                                    } catch (Exception e) {
                                        // An exception while building one node drops only that
                                        // line; the remaining lines are still parsed.
                                        continue;
                                    }
                                }
                            }
                            // Stops reading after the first complete table.
                            break;
                        }
                    }
                }
            }
        } catch (Exception e) {
            // Errors are logged and reported as null, the same result a caller gets on timeout.
            CommLogger.logError(e, "HpcDiffManager -> getSourceNode");
            return null;
        } finally {
            // Runs on every exit, the early cancel returns inside the loop included.
            connection.close();
        }

        // A cancel that arrives after the loop still turns a parsed list into null.
        if (sourceNodeCancelled) {
            return null;
        }
        return result;
    }

    /**
     * 取消指定动态站
     */
    public void cancelSetRover() {
        CommLogger.writeOperatorLog("diff cancel set");
        // setRover checks this flag between its steps; once it is set, the partial setup is torn
        // down through resetRoverConnection and CANCEL_OPERATOR is returned.
        roverCancelled = true;
    }

    /**
     * 指定动态站
     *
     * @param context:  上下文
     * @param params:   差分服务器信息
     * @param threshold:
     * @param callback: 用于更新状态的Handler
     * @return
     */
    public EnumCommResult setRover(@NonNull Context context, @NonNull DiffServerInfo params, int threshold, Handler callback) {
        // 参数检查
        if (context == null || params == null) {
            return EnumCommResult.PARAM_WRONG;
        } else {
            // Only the CORS, ZHD and QIANXUN server types are accepted.
            if (params.getServerType() != EnumDiffServerType.CORS && params.getServerType() != EnumDiffServerType.ZHD && params.getServerType() != EnumDiffServerType.QIANXUN) {
                return EnumCommResult.PARAM_WRONG;
            }
        }
        // Fetched before the try so that the catch and finally blocks can use it; the finally
        // block allows for it being null.
        ZhdGps gps = CommManager.getGps();
        try {
            // 判断设备是否连接
            if (!DeviceManager.getInstance().isConnected()) {
                // The device checks run in the order connected, online, positioned, correction
                // support, diff support, expiry, and the first failing one gives the result. These
                // returns still pass through the finally block.
                return EnumCommResult.DEVICE_NO_CONNECT;
            }
            // 判断设备是否在线
            if (!DeviceManager.getInstance().isOnline()) {
                return EnumCommResult.DEVICE_RECONNECTING;
            }
            // 判断设备是否已经定位
            if (!DeviceManager.getInstance().isPosition()) {
                return EnumCommResult.DEVICE_NO_POSITION;
            }

            // Its hasCorrection flag, version, config and text are used by the steps below.
            ReceiverInfo receiver = CommManager.getCurrentSetting();
            // 判断当前设备是否支持差分
            if (!receiver.getReceiverData().hasCorrection) {
                return EnumCommResult.DEVICE_NOT_SUPPORT;
            }

            // 检测当前设备是否支持差分
            if (!DeviceManager.getInstance().isSupportDiff()) {
                return EnumCommResult.DEVICE_NOT_SUPPORT;
            }

            // 检测当前设备是否过期
            if (DeviceManager.getInstance().isOverday()) {
                return EnumCommResult.DEVICE_OVERDUE;
            }

            // Cleared only after the checks pass, so only cancels that arrive from here on abort
            // this call.
            roverCancelled = false;
            // Listeners see CONNECTING until the call ends in CONNECTED or, through
            // resetRoverConnection, NO_CONNECT.
            CommManager.setNetConnectStatus(EnumConnectStatus.CONNECTING);
            // The caller's Handler replaces any earlier one and receives every later notifyStatus
            // message; a null callback silences them.
            CommManager.uiHandler = callback;

            // 配置差分
            ServerEntry serverEntry = (ServerEntry) CommManager.linkConfig.clone();
            serverEntry.mode = DataLinKMode.HpcNetwork;
            // The device id, parsed as a number, becomes the timestamp that connectServer puts
            // into the ZHD login string.
            serverEntry.timestamp = (ByteUtil.parseLong(DeviceManager.getInstance().getDeviceId()));
            serverEntry.config.setServerType(params.getServerType());
            // ZHD stores the user group in version and the work group in channel. CORS and QIANXUN
            // store the mount point in apn, which connectServer hands to the connection as the
            // mount point.
            switch (params.getServerType()) {
                case CORS:
                    serverEntry.config.setAddress(params.getAddress());
                    serverEntry.config.setPort(params.getPort());
                    serverEntry.config.setCredentials(params.getUserName(), params.getPassword());
                    serverEntry.config.setApn(params.getMountPoint());
                    break;
                case ZHD:
                    serverEntry.config.setAddress(params.getAddress());
                    serverEntry.config.setPort(params.getPort());
                    serverEntry.config.setVersion(params.getUserGroup());
                    serverEntry.config.setChannel(params.getWorkGroup());
                    break;
                case QIANXUN:
                    serverEntry.config.setAddress(params.getAddress());
                    serverEntry.config.setPort(params.getPort());
                    serverEntry.config.setApn(params.getMountPoint());
                    break;
                default:
                    break;
            }

            // mode was set to HpcNetwork just above, so a GSM network type is always turned into
            // GPRS here.
            if (serverEntry.mode == DataLinKMode.HpcNetwork) {
                if (serverEntry.config.networkType == DiffServerConfig.NetworkType.GSM) {
                    serverEntry.config.networkType = DiffServerConfig.NetworkType.GPRS;
                }
            }

            // qbox设备配置差分数据输出格式
            if (params.getServerType() == EnumDiffServerType.ZHD) {
                // For Qbox-type devices with a ZHD server, the receiver's correction output is
                // disabled and set to RTCM 3.0 or 2.3 according to the requested format. The
                // setting is written to the device before connecting.
                if (CommManager.isQbox(gps.deviceType)) {
                    receiver.getConfig().setEnabled(false);
                    if (params.getRtcmFormat() == EnumRtcmFormat.RTCM_3X)
                        receiver.getConfig().setFormat(CorrectionFormat.RTCM30);
                    else
                        receiver.getConfig().setFormat(CorrectionFormat.RTCM23);
                    gps.getReceiver().writeGpsSetting();
                }
            }

            CommLogger.writeOperatorLog(String.format("diff connect server %s", serverEntry.describe()));

            // 网络登录
            EnumCommResult networkResult = connectServer(context, serverEntry);
            // connectServer has already reset the connection and status on each of its failures,
            // so its code is passed back unchanged.
            if (networkResult != EnumCommResult.OK) {
                CommLogger.writeOperatorLog("diff connect server failed");

                return networkResult;
            }
            CommLogger.writeOperatorLog("diff connected server");
            // The caller's threshold can only be applied after login, because connectServer is
            // what creates the connection.
            CommManager.connection.setFilterThreshold(threshold);

            ConnectionSettings backup = null;
            RtkConfig receiverConfig = null;
            StatusCache cache = null;

            // 非qbox设备设置动态站模式
            if (!CommManager.isQbox(gps.deviceType) && CommManager.getGps().deviceType != EnumDeviceType.SYSTEM) {
                // Only devices that are neither Qbox-type nor SYSTEM get their receiver
                // reconfigured. cache is read here and written back when the settings are
                // committed further down.
                cache = gps.getProtocol().getMessage();

                // backup is a copy of the shared RTK settings; it is changed freely and copied
                // back into CommManager.rtkConfig only when the whole call succeeds.
                backup = (ConnectionSettings) CommManager.rtkConfig.clone();
                // QBOX8 and QBOX8_U use COM2 at 115200 baud, the listed A12 to V90_PLUS models use
                // COM2 at 19200, and any other model keeps the port and rate copied from
                // rtkConfig.
                if (gps.deviceType == EnumDeviceType.QBOX8 || gps.deviceType == EnumDeviceType.QBOX8_U) {
                    backup.serialPort = "COM2";
                    backup.baudRate = 115200;
                } else if (gps.deviceType == EnumDeviceType.A12 || gps.deviceType == EnumDeviceType.A20 || gps.deviceType == EnumDeviceType.IRTK2 || gps.deviceType == EnumDeviceType.IRTK3 || gps.deviceType == EnumDeviceType.V100 || gps.deviceType == EnumDeviceType.V90|| gps.deviceType == EnumDeviceType.V90_PLUS) {
                    backup.serialPort = "COM2";
                    backup.baudRate = 19200;
                }

                // mode is HpcNetwork at this point, so useGprs ends up true for CORS and QIANXUN
                // servers and false for ZHD; stopBits is forced to 1 only when it is true.
                if ((serverEntry.mode == DataLinKMode.HpcNetwork || serverEntry.mode == DataLinKMode.GPRS || serverEntry.mode == DataLinKMode.ThirdGeneration)
                        && serverEntry.config.getServerType() != EnumDiffServerType.ZHD) {
                    backup.useGprs = true;
                    backup.stopBits = 1;
                } else {
                    backup.useGprs = false;
                }

                if (serverEntry.mode == DataLinKMode.HpcNetwork) {
                    // With mode HpcNetwork this branch sets sendPending and ntripEnabled; the else
                    // branch would clear both.
                    gps.getProtocol().sendPending = true;
                    backup.ntripEnabled = true;
                } else {
                    gps.getProtocol().sendPending = false;
                    backup.ntripEnabled = false;
                }

                // useGprs is saved and forced to false, so applyConfig sees it off. Both outcomes
                // restore it, and the restored value later decides rejectCount and is stored back
                // into rtkConfig.
                boolean gprsBak = backup.useGprs;
                backup.useGprs = false;

                // RTK stays disabled while the receiver is reconfigured; it is turned back on
                // after success below or in resetRoverConnection.
                gps.setRtkEnabled(false);

                // For QBOX8_U, applyConfig is not called and the success branch runs.
                if (CommManager.getGps().deviceType != EnumDeviceType.QBOX8_U && !gps.applyConfig(backup, serverEntry)) {
                    backup.useGprs = gprsBak;

                    // The reset happens before the cancel check, so a cancelled attempt and a
                    // failed one leave the same state and differ only in the returned code.
                    resetRoverConnection(gps);
                    if (roverCancelled) {
                        return EnumCommResult.CANCEL_OPERATOR;
                    }

                    // 更新UI界面：设置动态站失败
                    notifyStatus(CommConstant.HANDLER_ARG2_SET_ROVER_STATUS, false);

                    return EnumCommResult.SET_ROVER_FAILED;
                } else {
                    backup.useGprs = gprsBak;

                    // A cancel that arrived while the settings were being applied undoes the
                    // connection, even though the receiver accepted them.
                    if (roverCancelled) {
                        resetRoverConnection(gps);

                        return EnumCommResult.CANCEL_OPERATOR;
                    }

                    // 更新信息显示：设置动态站成功
                    notifyStatus(CommConstant.HANDLER_ARG2_SET_ROVER_STATUS, true);

                    if (serverEntry.mode == DataLinKMode.HpcNetwork) {
                        // When either backup flag is set, each buffer from the connection is
                        // offered to the protocol's extractRtcm, and decodeRtcm runs when that
                        // returns true; otherwise any earlier filters are removed.
                        if (backup.validFlag || backup.rtcmFlag) {
                            CommManager.connection.addBufferFilter(new DiffTransmission.BufferFilter() {
                                @Override
                                public void filter(ArrayList<Byte> all, ArrayList<Byte> others) {
                                    boolean rtcm = gps.getProtocol().extractRtcm(all, others);
                                    if (rtcm) {
                                        gps.getProtocol().decodeRtcm();
                                    }
                                }
                            });
                        } else {
                            CommManager.connection.clearBufferFilters();
                        }
                    }

                    // Receivers at version 8 or newer get a copied RTK config built from backup.
                    // It is written to the device through storeConfig here and set on receiver
                    // only after the final cancel check.
                    if (receiver.isVersionAtLeast8()) {
                        receiverConfig = (RtkConfig) receiver.getConfig().clone();

                        receiverConfig.setEnabled(false);
                        receiverConfig.setMode(FixMode.RTK);
                        receiverConfig.setFormat(backup.protocolType);
                        receiverConfig.setMinElevation(backup.elevationCutoff);
                        receiverConfig.setEnableGalileo(backup.debug);
                        receiverConfig.setEnableGlonass(backup.checksum);

                        // rejectCount takes backup.stopBits, which the branch above set to 1 when
                        // GPRS is on, and 0 otherwise.
                        if (backup.useGprs) {
                            receiverConfig.setRejectCount(backup.stopBits);
                        } else {
                            receiverConfig.setRejectCount(0);
                        }

                        // configure is called only when at least one of these four cached flags is
                        // set.
                        if (cache.getAltitudeData().value.dualFreq || cache.getAltitudeData().value.longFrames || cache.getAltitudeData().value.fallback || cache.getAltitudeData().value.gpsFlag) {
                            gps.getProtocol().configure(backup.checksum, backup.debug, backup.autoStart, backup.useRtcm);
                        }

                        try {
                            // An exception from storeConfig is swallowed, and setRover goes on.
                            gps.getProtocol().storeConfig(receiverConfig, receiver.getTextA());
                        } catch (Exception ex) {}
                    }
                }
            } else {
                // Qbox-type and SYSTEM devices skip receiver reconfiguration and are only switched
                // to rover work mode.
                receiver.setWorkMode(EnumWorkMode.RoverStation);
            }

            if (serverEntry.mode == DataLinKMode.HpcNetwork) {
                CommManager.connection.addTransmissionListener(new DiffTransmission.TransmissionListener() {
                    @Override
                    public void onDataReceived(byte[] bytes, boolean isSent) {
                    }

                    @Override
                    public void onDataSent(byte[] bytes, boolean isSent) {
                        // 差分数据已上传
                        notifyStatus(CommConstant.HANDLER_ARG2_RECEIVED_DIFF_DATA, isSent ? bytes : null);
                    }
                });

                CommManager.connection.addStartListener(new LinkConnectedCallback() {
                    @Override
                    public void onConnected() {
                        // The connection's data listener is registered with CommManager when the
                        // link starts and removed when it stops, so the registration lasts only
                        // from start to stop.
                        CommManager.addDataListener(CommManager.connection.dataListener);
                    }
                });

                CommManager.connection.addStopListener(new LinkDisconnectedCallback() {
                    @Override
                    public void onDisconnected() {
                        CommManager.removeDataListener(CommManager.connection.dataListener);
                    }
                });

                // While the link runs, a lost login shows as RECONNECTING until the worker logs in
                // again.
                CommManager.connection.addStateListener(new NetDiffComm.ConnStateListener() {
                    @Override
                    public void onStateChanged(NetDiffComm.ConnState state) {
                        // Events are ignored once the connection is gone or no longer running, so
                        // a late event cannot overwrite the NO_CONNECT set by stop or
                        // resetRoverConnection.
                        if (CommManager.connection != null && CommManager.connection.isRunning()) {
                            CommManager.setNetConnectStatus(state == NetDiffComm.ConnState.LOG_IN ? EnumConnectStatus.CONNECTED : EnumConnectStatus.RECONNECTING);
                        }
                    }
                });

            }

            // This is a cancel point before the new settings are committed; one more check follows
            // after RTK is re-enabled.
            if (roverCancelled) {
                resetRoverConnection(gps);

                return EnumCommResult.CANCEL_OPERATOR;
            }

            // 判断是否为qbox,为qbox不进行模块设置
            if (!CommManager.isQbox(gps.deviceType) && CommManager.getGps().deviceType != EnumDeviceType.SYSTEM) {
                // Output is unsuppressed and RTK turned back on only after the receiver settings
                // have taken effect.
                gps.setSuppressOutput(false);
                gps.setRtkEnabled(true);
                if (roverCancelled) {
                    resetRoverConnection(gps);

                    return EnumCommResult.CANCEL_OPERATOR;
                }

                // Commits the settings: rtkConfig gets a copy of backup, and the cached status
                // takes its baud rate, format, cutoff and flag values.
                CommManager.rtkConfig = (ConnectionSettings) backup.clone();
                cache.getAltitudeData().value.baudRate = (backup.baudRate);
                cache.getAltitudeData().value.inputFormat = (backup.protocolType);
                cache.getAltitudeData().value.elevationCutoff = (backup.elevationCutoff);
                cache.getAltitudeData().value.healthA = (backup.checksum);
                cache.getAltitudeData().value.healthD = (backup.debug);
                cache.getAltitudeData().value.sbasEnabled = (backup.saveLog);
                cache.getAltitudeData().value.healthB = (backup.autoStart);
                cache.getAltitudeData().value.healthC = (backup.useRtcm);

                // receiverConfig is assigned only under this same version check, so it is non-null here.
                if (receiver.isVersionAtLeast8()) {
                    receiver.setConfig((RtkConfig) receiverConfig.clone());
                }
            }

            // Only a fully configured entry replaces the shared link configuration.
            CommManager.linkConfig = (ServerEntry) serverEntry.clone();

            // 启动差分转发
            if (serverEntry.mode == DataLinKMode.HpcNetwork) {
                if (CommManager.connection != null) {
                    CommManager.connection.setGps(gps);
                    // Forwarding begins only here, after the listeners and filters above were
                    // attached.
                    CommManager.connection.start();
                    Log.d("ZHDTEST", "差分转发线程执行");
                }
            }

            CommLogger.writeOperatorLog("diff set rover success");

            // From here on, the state listener moves the status between CONNECTED and
            // RECONNECTING.
            CommManager.setNetConnectStatus(EnumConnectStatus.CONNECTED);

            // Stored only on success, and this is what getConnectParams returns while connected.
            this.connectParams = params;
            return EnumCommResult.OK;
        } catch (Exception ex) {
            // Any exception undoes the connection and receiver state, then control falls through
            // to OTHER_ERROR.
            resetRoverConnection(gps);
        } finally {
            // Runs after every return inside the try, the early device-check ones included, and
            // asks DeviceManager for data unless gps is null or the device is QBOX8_U.
            if (gps != null && gps.deviceType != EnumDeviceType.QBOX8_U)
                DeviceManager.getInstance().requestData();

        }

        return EnumCommResult.OTHER_ERROR;
    }

    /**
     * 重置动态站连接
     *
     * @param gps
     */
    private void resetRoverConnection(ZhdGps gps) {
        if (CommManager.connection != null) {
            // Closes and forgets the shared connection so that a new attempt starts with an empty
            // slot.
            CommManager.connection.close();
            CommManager.connection = null;
        }

        // connectServer passes null, so there only the connection and status are reset. setRover
        // passes gps, which for devices that are neither Qbox-type nor SYSTEM also unsuppresses
        // output, clears sendPending, resets the protocol state and receive buffer, and turns RTK
        // back on.
        if (gps != null && !CommManager.isQbox(gps.deviceType) && CommManager.getGps().deviceType != EnumDeviceType.SYSTEM) {
            gps.setSuppressOutput(false);
            gps.getProtocol().sendPending = false;

            gps.getProtocol().getMessage().getProtocolState().reset();
            gps.getProtocol().getMessage().getReceiverBuffer().reset();

            gps.setRtkEnabled(true);

            CommLogger.writeOperatorLog("diff set rover failed");
        }

        // Every reset ends in NO_CONNECT.
        CommManager.setNetConnectStatus(EnumConnectStatus.NO_CONNECT);
    }

    /**
     * 设备连接差分服务器
     *
     * @param context
     * @param params
     * @return
     */
    private EnumCommResult connectServer(Context context, ServerEntry params) {
        // Any previous link is stopped first, so CommManager.connection holds at most one
        // connection at a time.
        if (CommManager.connection != null) {
            CommManager.connection.stop();
            CommManager.connection = null;
        }

        // Cancel is checked here, after the network check, after open and after login; each abort
        // clears the connection and the status.
        if (roverCancelled) {
            resetRoverConnection(null);

            return EnumCommResult.CANCEL_OPERATOR;
        }

        if (params == null) {
            resetRoverConnection(null);
            return EnumCommResult.PARAM_WRONG;
        }

        DiffServerConfig serverConfig = params.config;
        if (serverConfig == null) {
            resetRoverConnection(null);
            return EnumCommResult.PARAM_WRONG;
        }

        // A missing network is reported to the UI as a false network-status message before
        // returning.
        if (!NetworkUtil.isAvailable(context)) {
            resetRoverConnection(null);

            // 更新网络连接状态显示
            notifyStatus(CommConstant.HANDLER_ARG2_NETWORK_STATUS, false);

            return EnumCommResult.NETWORK_NOT_AVAILABLE;
        }

        if (roverCancelled) {
            resetRoverConnection(null);

            return EnumCommResult.CANCEL_OPERATOR;
        }


        // Network availability is reported as true before the socket is opened.
        notifyStatus(CommConstant.HANDLER_ARG2_NETWORK_STATUS, true);

        // Every server type reads address and port the same way; only the transport differs: TCP
        // for CORS, UDP for ZHD and QIANXUN for anything else.
        String host = "";
        int port = 0;
        SocketConnection.ConnectionType type;
        if (serverConfig.getServerType() == EnumDiffServerType.CORS) {
            host = serverConfig.getAddress();
            port = serverConfig.getPort();
            type = SocketConnection.ConnectionType.TCP;
        } else if (serverConfig.getServerType() == EnumDiffServerType.ZHD) {
            host = serverConfig.getAddress();
            port = serverConfig.getPort();
            type = SocketConnection.ConnectionType.UDP;
        } else {
            host = serverConfig.getAddress();
            port = serverConfig.getPort();
            type = SocketConnection.ConnectionType.QIANXUN;
        }

        CommManager.connection = new DiffTransmission(context, host, port, type);
        // The Qianxun client starts at open, so its mount point is set before that.
        if (type == SocketConnection.ConnectionType.QIANXUN) {
            // Set before open because that client starts at open; the other types get their login
            // details after open.
            CommManager.connection.setMountPoint(serverConfig.getApn());
        }
        // open is tried at most twice: with reopen at 2, a failed first try leaves 1, and a failed
        // second leaves 0, which ends the loop.
        int reopen = 2;
        boolean openResult = false;
        while (!openResult && reopen > 0) {
            openResult = CommManager.connection.open();
            reopen--;
        }

        if (!openResult) {
            resetRoverConnection(null);

            // 更新UI界面：连接服务器失败
            notifyStatus(CommConstant.HANDLER_ARG2_CONNECT_SERVER_STATUS, false);

            return EnumCommResult.CONNECT_SERVER_FAILED;
        } else {
            if (roverCancelled) {
                resetRoverConnection(null);

                return EnumCommResult.CANCEL_OPERATOR;
            }

            notifyStatus(CommConstant.HANDLER_ARG2_CONNECT_SERVER_STATUS, true);
        }

        // CORS gets credentials and mount point. ZHD gets a login string such as "12345:G1", built
        // from the timestamp and the user group kept in version, plus the channel text as alias.
        // QIANXUN already has its mount point.
        if (serverConfig.getServerType() == EnumDiffServerType.CORS) {
            CommManager.connection.setCredentials(serverConfig.getCredentials());
            CommManager.connection.setMountPoint(serverConfig.getApn());
        } else if (serverConfig.getServerType() == EnumDiffServerType.ZHD) {
            CommManager.connection.setLoginInfo(params.timestamp + ":" + serverConfig.getVersion());
            CommManager.connection.setMountPointAlias(serverConfig.getChannelText());
        }

        // A failed login is reset first, then reported as CANCEL_OPERATOR if a cancel is pending,
        // or else as LOGIN_SERVER_FAILED with a UI message.
        if (!CommManager.connection.login()) {
            resetRoverConnection(null);

            if (roverCancelled) {
                return EnumCommResult.CANCEL_OPERATOR;
            }

            // 更新UI界面：登录服务器失败
            notifyStatus(CommConstant.HANDLER_ARG2_LOGIN_STATUS, false);

            return EnumCommResult.LOGIN_SERVER_FAILED;
        } else {
            if (roverCancelled) {
                resetRoverConnection(null);

                return EnumCommResult.CANCEL_OPERATOR;
            }

            notifyStatus(CommConstant.HANDLER_ARG2_LOGIN_STATUS, true);
            return EnumCommResult.OK;
        }
    }

    /**
     * Written only by a successful setRover; getConnectParams hides it whenever the status is not
     * CONNECTED.
     */
    private DiffServerInfo connectParams = null;
    /**
     * Both flags are volatile, so a cancel written by one thread is seen by the loop or setup
     * running on another.
     */
    private volatile boolean sourceNodeCancelled = false;
    private volatile boolean roverCancelled = false;

}

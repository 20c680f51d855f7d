/*
 * Static front end through which callers register callbacks for device and correction-link events.
 * Most callbacks go into static collections in CommManager. Power and signal callbacks are handed
 * to PowerCheckManager and SignalCheckManager, and the Qbox8U status callback to
 * CommManager.setBox8Listener. The add methods here ignore null and skip a callback that is
 * already present, the remove methods ignore null and absent ones, and the clear methods empty a
 * whole list. Position, satellite, correction-status and speed registration also push the current
 * value to the callback at once, so it does not wait for the next change.
 */
package com.meldara.communication;

import com.meldara.communication.listener.IBox8UConnectStatusListener;
import com.meldara.communication.listener.IBubbleDataListener;
import com.meldara.communication.listener.IConnectStatusListener;
import com.meldara.communication.listener.IDataListener;
import com.meldara.communication.listener.IDataTransSpeedListener;
import com.meldara.communication.listener.INmeaListener;
import com.meldara.communication.listener.IPositionListener;
import com.meldara.communication.listener.IPowerListener;
import com.meldara.communication.listener.IReconnectListener;
import com.meldara.communication.listener.ISatelliteListener;
import com.meldara.communication.listener.ISignalListener;
import com.meldara.communication.object.GpsPoint;

import java.util.concurrent.ConcurrentHashMap;

/**
 * Has only static members; the private constructor prevents instances.
 */
public class ListenerManager {

    private ListenerManager() {
    }

    // region 设备监听------------------------------------------------------------------------------

    /**
     * 设备连接监听
     *
     * @param callback
     */
    public static void addDeviceConnectStatusListener(IConnectStatusListener callback) {
        // A null callback or one already in the list is ignored, so each callback is stored at
        // most once.
        if (callback != null && !CommManager.connectStatusListeners.contains(callback)) {
            CommManager.connectStatusListeners.add(callback);
        }
    }

    /**
     * 删除设备连接监听
     *
     * @param callback
     */
    public static void removeDeviceConnectStatusListener(IConnectStatusListener callback) {
        // Removing a null or unregistered callback does nothing.
        if (callback != null && CommManager.connectStatusListeners.contains(callback)) {
            CommManager.connectStatusListeners.remove(callback);
        }
    }

    /**
     * 清除设备连接监听
     */
    public static void clearDeviceConnectStatusListeners() {
        // Empties the shared list, dropping the callbacks of every caller and not only this one's.
        CommManager.connectStatusListeners.clear();
    }

    /**
     * 设备重连监听
     *
     * @param callback
     */
    public static void addDeviceReconnectListener(IReconnectListener callback) {
        if (callback != null && !CommManager.reconnectListeners.contains(callback)) {
            CommManager.reconnectListeners.add(callback);
        }
    }

    /**
     * 删除设备重连监听
     *
     * @param callback
     */
    public static void removeDeviceReconnectListener(IReconnectListener callback) {
        if (callback != null && CommManager.reconnectListeners.contains(callback)) {
            CommManager.reconnectListeners.remove(callback);
        }
    }

    /**
     * 清除设备重连监听
     */
    public static void clearDeviceReconnectListener() {
        CommManager.reconnectListeners.clear();
    }

    /**
     * 设备电量监听
     *
     * @param callback
     */
    public static void addDevicePowerListener(IPowerListener callback) {
        // Null and duplicate handling is left to PowerCheckManager.
        PowerCheckManager.getInstance().addListener(callback);
    }

    /**
     * 删除设备电量监听
     *
     * @param callback
     */
    public static void removeDevicePowerListener(IPowerListener callback) {
        PowerCheckManager.getInstance().removeListener(callback);
    }

    /**
     * 清除设备电量监听
     */
    public static void clearDevicePowerListener() {
        PowerCheckManager.getInstance().clearListeners();
    }

    /**
     * 设备信号变化监听
     *
     * @param callback
     */
    public static void addDeviceSignalListener(ISignalListener callback) {
        // Null and duplicate handling is left to SignalCheckManager.
        SignalCheckManager.getInstance().addListener(callback);
    }

    /**
     * 删除设备信号变化监听
     *
     * @param callback
     */
    public static void removeDeviceSignalListener(ISignalListener callback) {
        SignalCheckManager.getInstance().removeListener(callback);
    }

    /**
     * 清除设备信号变化监听
     */
    public static void clearDeviceSignalListener() {
        SignalCheckManager.getInstance().clearListeners();
    }

    /**
     * 接收数据或状态监听
     *
     * @param callback
     */
    public static void addDataListener(IDataListener callback) {
        // Callbacks here go into receiveListeners; addGGAListener takes the same interface but
        // stores into a different list.
        if (callback != null && !CommManager.receiveListeners.contains(callback)) {
            CommManager.receiveListeners.add(callback);
        }
    }

    /**
     * 删除接收数据或状态监听
     *
     * @param callback
     */
    public static void removeDataListener(IDataListener callback) {
        // Removes only from receiveListeners; a callback also added as a GGA listener stays there.
        if (callback != null && CommManager.receiveListeners.contains(callback)) {
            CommManager.receiveListeners.remove(callback);
        }
    }

    /**
     * 清除接收数据或状态监听
     */
    public static void clearDataListener() {
        CommManager.receiveListeners.clear();
    }

    /**
     * NMEA数据监听
     *
     * @param callback
     */
    public static void addNmeaListener(INmeaListener callback) {
        if (callback != null && !CommManager.nmeaListeners.contains(callback)) {
            CommManager.nmeaListeners.add(callback);
        }
    }

    /**
     * 删除NMEA数据监听
     *
     * @param callback
     */
    public static void removeNmeaListener(INmeaListener callback) {
        if (callback != null && CommManager.nmeaListeners.contains(callback)) {
            CommManager.nmeaListeners.remove(callback);
        }
    }

    /**
     * 清除NMEA数据监听
     */
    public static void clearNmeaListeners() {
        CommManager.nmeaListeners.clear();
    }

    /**
     * GGA数据监听
     *
     * @param callback
     */
    public static void addGGAListener(IDataListener callback) {
        // Stores into rawDataListeners rather than receiveListeners, even though the callback type
        // is the same IDataListener.
        if (callback != null && !CommManager.rawDataListeners.contains(callback)) {
            CommManager.rawDataListeners.add(callback);
        }
    }

    /**
     * 删除GGA数据监听
     *
     * @param callback
     */
    public static void removeGGAListener(IDataListener callback) {
        if (callback != null && CommManager.rawDataListeners.contains(callback)) {
            CommManager.rawDataListeners.remove(callback);
        }
    }

    /**
     * 清除GGA数据监听
     */
    public static void clearGGAListener() {
        CommManager.rawDataListeners.clear();
    }

    /**
     * 设置坐标监听
     *
     * @param callback
     */
    public static void addPositionListener(IPositionListener callback) {
        // The current position is pushed only on first registration, and only when DeviceManager
        // has a positioned fix; adding the same callback again does nothing.
        if (callback != null && !CommManager.positionListeners.contains(callback)) {
            CommManager.positionListeners.add(callback);

            // 立即推送当前已定位的坐标
            GpsPoint point = DeviceManager.getInstance().getPosition();
            if (point != null && point.isPositioned()) {
                callback.onReceived(point);
            }
        }
    }

    /**
     * 删除坐标监听
     *
     * @param callback
     */
    public static void removePositionListener(IPositionListener callback) {
        if (callback != null && CommManager.positionListeners.contains(callback)) {
            CommManager.positionListeners.remove(callback);
        }
    }

    /**
     * 清除坐标监听
     */
    public static void clearPositionListener() {
        CommManager.positionListeners.clear();
    }

    /**
     * 卫星信息监听
     *
     * @param callback
     */
    public static void addSatelliteListener(ISatelliteListener callback) {
        if (callback != null && !CommManager.satelliteListeners.contains(callback)) {
            CommManager.satelliteListeners.add(callback);

            // 立即推送当前卫星信息
            ConcurrentHashMap satellites = DeviceManager.getInstance().getSatellites();
            // The current satellite map is pushed right away when one exists; with a null map the
            // callback waits for the next update.
            if (satellites != null) {
                callback.onReceived(satellites);
            }
        }
    }

    /**
     * 删除卫星信息监听
     *
     * @param callback
     */
    public static void removeSatelliteListener(ISatelliteListener callback) {
        if (callback != null && CommManager.satelliteListeners.contains(callback)) {
            CommManager.satelliteListeners.remove(callback);
        }
    }

    /**
     * 清除卫星信息监听
     */
    public static void clearSatelliteListener() {
        CommManager.satelliteListeners.clear();
    }

    /**
     * 气泡数据监听
     *
     * @param callback
     */
    public static void addBubbleListener(IBubbleDataListener callback) {
        if (callback != null && !CommManager.bubbleListeners.contains(callback)) {
            CommManager.bubbleListeners.add(callback);
        }
    }

    /**
     * 删除气泡数据监听
     *
     * @param callback
     */
    public static void removeBubbleListener(IBubbleDataListener callback) {
        if (callback != null && CommManager.bubbleListeners.contains(callback)) {
            CommManager.bubbleListeners.remove(callback);
        }
    }

    /**
     * 清除气泡数据监听
     */
    public static void clearBubbleListener() {
        CommManager.bubbleListeners.clear();
    }

    // endregion

    // region 差分监听------------------------------------------------------------------------------

    /**
     * 设置差分连接状态监听
     *
     * @param callback
     */
    public static void addDiffConnectStatusListener(IConnectStatusListener callback) {
        if (callback != null) {
            // Unlike the device lists, the current status is pushed even when the callback was
            // already registered, so calling this again refreshes the callback's view.
            if (!CommManager.netConnectStatusListeners.contains(callback)) {
                CommManager.netConnectStatusListeners.add(callback);
            }

            // 立即推送当前差分连接状态
            callback.onChanged(CommManager.netConnectStatus);
        }
    }

    public static void addDiffConnectStatusListenerQbox8u(IBox8UConnectStatusListener callback) {
        if (callback != null) {
            // Only a non-null callback is passed on to CommManager.
            CommManager.setBox8Listener(callback);
        }
    }

    /**
     * 删除差分连接状态监听
     *
     * @param callback
     */
    public static void removeDiffConnectStatusListener(IConnectStatusListener callback) {
        // Same rule as the other removes: null and unregistered callbacks are ignored.
        if (callback != null && CommManager.netConnectStatusListeners.contains(callback)) {
            CommManager.netConnectStatusListeners.remove(callback);
        }
    }

    /**
     * 清除差分连接状态监听
     */
    public static void clearDiffConnectStatusListener() {
        CommManager.netConnectStatusListeners.clear();
    }

    /**
     * 差分数据传输速度监听
     *
     * @param callback
     */
    public static void addDiffDataStatusListener(IDataTransSpeedListener callback) {
        if (callback != null) {
            // As with the status listener, the current transferSpeed is pushed on every call,
            // whether or not the callback was already in the list.
            if (!CommManager.speedListeners.contains(callback)) {
                CommManager.speedListeners.add(callback);
            }
            // 更新传输速度显示
            callback.onUpdated(CommManager.transferSpeed);
        }
    }

    /**
     * 删除差分数据传输速度监听
     *
     * @param callback
     */
    public static void removeDiffDataStatusListener(IDataTransSpeedListener callback) {
        if (callback != null && CommManager.speedListeners.contains(callback)) {
            CommManager.speedListeners.remove(callback);
        }
    }

    /**
     * 清除差分数据传输速度监听
     */
    public static void clearDiffDataStatusListener() {
        // Empties speedListeners for every caller at once.
        CommManager.speedListeners.clear();
    }

    // endregion
}

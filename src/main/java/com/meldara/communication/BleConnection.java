/*
 * Connects to a Bluetooth Low Energy device over GATT and turns its notifications and
 * characteristic writes into a byte-queue read/write interface. open() calls connectGatt, then
 * polls once a second until the callback chain (connected, services discovered, notifications
 * enabled, write characteristic found) sets mIsOpen. Incoming notification bytes go to the
 * listeners and then into a bounded read queue, which read() drains. write() fills a bounded write
 * queue that doNextWrite() sends in chunks, one GATT write at a time, and each
 * onCharacteristicWrite starts the next chunk. closeGatt() is the shared teardown that clears both
 * queues and the open flag.
 */
package com.meldara.communication;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.Build;
import android.support.annotation.NonNull;

import com.meldara.communication.listener.IDataListener;

import java.io.InputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * 蓝牙BLE通讯类
 */
@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
class BleConnection extends Communication implements Serializable {
	/**
	 * Each attempt in open() waits up to WAIT_LOOPS one-second polls. With 4 retries and 10 loops,
	 * a device that never finishes discovery blocks open() for about 40 seconds.
	 */
	public static int CONNECT_RETRIES = 4;

    /**
     * Pause taken on the GATT callback thread after each successful characteristic write, before
     * the next chunk is sent.
     */
    public static int WRITE_DELAY_MS = 20;
    public static int MAX_WRITE_CHUNK = 100;
    /**
     * The two buffer sizes are read when an instance is created, so changing these static values
     * only affects connections built afterwards.
     */
    public static int WRITE_BUFFER_SIZE = 10000;
    public static int READ_BUFFER_SIZE = 10000;

    /**
     * Android 应用上下文
     */
    private Context context = null;
    private BluetoothDevice device = null;
    private BluetoothGatt gatt = null;
    private boolean autoConnect = false;
    private BluetoothGattCharacteristic writeCharacteristic = null;
    /**
     * When full, the oldest byte is dropped to make room, so a reader that falls more than 10000
     * bytes behind loses the earliest data.
     */
    private BlockingQueue<Byte> readBuffer = new LinkedBlockingQueue<>(READ_BUFFER_SIZE);
    /**
     * A deque, so that a chunk the stack refuses can be pushed back onto the front in its original
     * order.
     */
    private LinkedBlockingDeque<Byte> writeBuffer = new LinkedBlockingDeque<>(WRITE_BUFFER_SIZE);
    private boolean writeReady = true; //indicates if there is a write pending, wait for callback
    /**
     * Counts write() calls made while a write is still pending (see write()).
     */
    private int writeSkipCount = 0;

    /**
     * Listeners get every notification payload as it arrives, before its bytes are queued for
     * read(). Null and duplicate listeners are refused.
     */
    private List<IDataListener> listeners = new ArrayList<>();
    public void addListener(IDataListener listener) {
        if (listener != null && !listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void removeListener(IDataListener listener) {
        if (listener != null && listeners.contains(listener)) {
            listeners.remove(listener);
        }
    }

    //when connecting we can be cancelled by calling cancel method
    private boolean cancelled = false;

    /**
     * Only sets a flag. open() checks it between connect steps and once a second while waiting,
     * and onServicesDiscovered checks it before marking the link open. open() clears the flag on
     * entry, while reconnect() checks it first.
     */
    public void cancel() {
        this.cancelled = true;
    }

    private BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            super.onConnectionStateChange(gatt, status, newState);
            // A non-success status is ignored, so a failed connect simply times out in open(); a
            // disconnect is taken whatever its status (a link lost out of range reports an error).
            if(status == BluetoothGatt.GATT_SUCCESS || newState == BluetoothProfile.STATE_DISCONNECTED){
                // Success here only means the link is up. mIsOpen is set later, in
                // onServicesDiscovered, once the needed service and characteristics are found.
                if (newState == BluetoothProfile.STATE_CONNECTED) {
                    BleConnection.this.gatt.discoverServices();
                }else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                    // closeGatt clears mIsOpen, which lets the wait loop in close() end early.
                    BleConnection.this.closeGatt();
                }
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            super.onServicesDiscovered(gatt, status);

            // Repeat discovery results are ignored once the link is open. If the service, a
            // characteristic or the descriptor is missing below, the method returns without
            // setting mIsOpen, so open() keeps waiting and then retries the connect.
            if (BleConnection.this.mIsOpen || gatt == null) {
                return;
            }

            BluetoothGattService service =
                    gatt.getService(UUID.fromString("0783b03e-8535-b5a0-7140-a304d2495cb7"));
            if (service == null) {
                return;
            }

            BluetoothGattCharacteristic notifyCharacteristic =
                    service.getCharacteristic(
                            UUID.fromString("0783b03e-8535-b5a0-7140-a304d2495cb8"));
            if (notifyCharacteristic == null) {
                return;
            }

            // Local registration alone does not make the device send notifications. The enable
            // value written into the descriptor below asks the device to do so.
            BleConnection.this.gatt.setCharacteristicNotification(notifyCharacteristic, true);
            BluetoothGattDescriptor descriptor =
                    notifyCharacteristic.getDescriptor(
                            UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"));
            if (descriptor == null) {
                return;
            }
            descriptor.setValue(
                    BluetoothGattDescriptor
                            .ENABLE_NOTIFICATION_VALUE);
            gatt.writeDescriptor(descriptor);

            //write characteristic
            writeCharacteristic = service.getCharacteristic(UUID.fromString("0783b03e-8535-b5a0-7140-a304d2495cba"));
            if (writeCharacteristic == null) {
                return;
            }

            //close if cancelled
            if(BleConnection.this.cancelled){
                closeGatt();
                return;
            }

            //connected completed
            mIsOpen = true;
        }



        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt,
                                            BluetoothGattCharacteristic characteristic) {
            super.onCharacteristicChanged(gatt, characteristic);

            // The same array goes to every listener and is then copied byte by byte into
            // readBuffer, so a listener that changes it also changes what read() later returns.
            byte[] received = characteristic.getValue();
            if (received != null && received.length > 0) {
                for (IDataListener listener : listeners)
                    listener.onReceived(received);

                for (byte aReceived : received) {
                    // When the queue is full, the oldest byte is dropped and the offer is retried,
                    // which keeps the newest data.
                    if (!readBuffer.offer(aReceived)){
                        readBuffer.poll();
                        readBuffer.offer(aReceived);
                    }
                }
            }
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            super.onCharacteristicWrite(gatt, characteristic, status);
            // On success, the next chunk follows after WRITE_DELAY_MS. On failure the chunk is not
            // resent, and setting writeReady lets the next write() call carry on with what is left
            // in the queue.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                try {
                    Thread.sleep(WRITE_DELAY_MS);
                } catch (InterruptedException e) {
                    CommLogger.logError(e);
                }
                BleConnection.this.doNextWrite();
            } else {
                writeReady = true;
            }
        }
    };

    public BleConnection(@NonNull Context context, @NonNull BluetoothDevice device) {
        this.context = context;
        this.device = device;
    }

    @Override
    public InputStream getInputStream() {
        // There are no streams; data moves only through read(), write() and the listeners.
        return null;
    }

    @Override
    public OutputStream getOutputStream() {
        return null;
    }

    @Override
    public boolean isOpen() {
        return mIsOpen;
    }

    public static int WAIT_LOOPS = 10;
    @Override
    public boolean open() {
        // Clears any earlier cancel so this call can go ahead; a cancel() that arrives during the
        // call still stops it.
        cancelled = false;
        //already connected OR param is null
        if(context == null  || device == null || mIsOpen) {
            return mIsOpen;
        }

        int connRetry = CONNECT_RETRIES;
        while(!mIsOpen && connRetry>0) {
            // Releases any GATT handle left by a failed attempt before connecting again; this also
            // empties both queues.
            closeGatt();
            //whether cancelled?
            if(cancelled){
                return false;
            }

            //connect
            gatt = device.connectGatt(context, autoConnect, gattCallback);
            if(gatt == null){
                return false;
            }

            //whether cancelled?
            if(cancelled){
                closeGatt();
                return false;
            }

            int i = WAIT_LOOPS;
            // Polls once a second for up to WAIT_LOOPS seconds. An interrupted sleep is logged and
            // still counts as one loop.
            while(!mIsOpen && i>0){
                try{
                    Thread.sleep(1000);
                    //whether cancelled?
                    if(cancelled){
                        closeGatt();
                        return false;
                    }
                }
                catch(InterruptedException e){
                    CommLogger.logError(e);
                }

                i--;
            }
            connRetry--;
        }
        //if not connected close
        if (!mIsOpen) {
            // Final teardown, so a failed open leaves no GATT handle or queued bytes behind.
            closeGatt();
        }
        return mIsOpen;
    }

    @Override
    public boolean reconnect() {
        // Honours a cancel() made since the last open(), which open() itself would otherwise
        // clear.
        if(cancelled){
            closeGatt();
            return false;
        }
        return open();
    }

    @Override
    public void close() {
        //disconnect if connected
        if(gatt != null && mIsOpen) {
            gatt.disconnect();
        }

        //wait to disconnect
        int i = WAIT_LOOPS;
        // Waits up to WAIT_LOOPS seconds for that callback, then forces closeGatt if mIsOpen is
        // still set.
        while(mIsOpen && i>0){
            try{
                Thread.sleep(1000);
            }
            catch(InterruptedException e){
                CommLogger.logError(e);
            }
            i--;
        }

        if (mIsOpen) {
            closeGatt();
        }
    }

    /**
     * Shared teardown for open(), close(), the cancel paths and the disconnect callback. It
     * releases the GATT handle, drops all unread and unsent bytes and marks the link closed.
     */
    private void closeGatt(){
        if(gatt != null){
            gatt.close();
            gatt = null;
        }
        //reset reading buffer
        readBuffer.clear();
        writeBuffer.clear();
        // No write is pending on a closed link.
        writeReady = true;
        mIsOpen = false;
    }


    @Override
    public int read(byte[] outBuffer) {
        return read(outBuffer, 0 ,outBuffer.length);
    }

    /**
     *
     * @param outBuffer
     * @param offset
     * @param count
     * @return result  实际读取到的字节数 ；
     *                  0 表示队列为空  非负数，实际读取到的字节数
     *                  -2 参数错误或在执行过程中抛出异常
     */
    @Override
    public int read(byte[] outBuffer, int offset, int count) {
        //读取buff为空
        if(readBuffer.isEmpty()){
            // The empty check comes before the argument check, so an empty queue returns 0 even
            // for a null or too-small outBuffer.
            return 0;
        }

        try{
            //验证参数
            if(outBuffer == null || outBuffer.length < offset + count)
                return -2;
            //读取字节数组
            for(int i=0; i < count; i++) {
                //读取完毕 超出范围
                if(readBuffer.isEmpty())
                    return i;
                // Returns early with the number of bytes copied so far. For example, count 8 with
                // 3 bytes queued fills outBuffer[offset] to outBuffer[offset+2] and returns 3.
                Byte b = readBuffer.poll();
                //实际拷贝完毕 返回
                if(b == null)
                    return i;
                //从队列里面获取 传入数组
                outBuffer[offset+i] = b;
            }
            //正常执行 返回实际读取字节数
            return count;
        }catch(Exception e){

        }

        // Reached only when an exception was caught inside the copy loop.
        return -2;
    }


    /**
     * Queues the whole array through write().
     */
    public boolean writeBytes(byte[] buffer) {
        return write(buffer, 0, buffer.length);
    }

    @Override
    public boolean write(byte[] buffer, int offset, int count) {
        try{
            //验证参数
            if(buffer == null || buffer.length < offset + count)
                return false;
            //添加队列
            for(int i=0; i< count; i++) {
                byte b = buffer[offset+i];
                // When the queue is full, the oldest unsent byte is dropped to make room for the
                // new one.
                if(!writeBuffer.offer(b)) {
                    //warning: remove first char
                    writeBuffer.poll();
                    writeBuffer.offer(b);
                }
            }

            //do write
            if(this.writeReady){
                // Sending starts only when no write is outstanding; otherwise the bytes wait until
                // the pending write's callback pulls them.
                writeSkipCount = 0;
                doNextWrite();
            }
            else{
                writeSkipCount++;
                // On the 11th call in a row made while a write is pending, sending is forced
                // anyway, so the queue still drains if no write callback arrives.
                if(writeSkipCount > 10){
                    writeSkipCount = 0;
                    doNextWrite();
                }
            }
        }
        catch(Exception e){

        }

        return false;
    }


    /**
     * Sends at most MAX_WRITE_CHUNK bytes per GATT write. For example, 250 queued bytes go out as
     * 100, 100 and 50, each started by the previous write's success callback. The method marks
     * itself not ready first, so write() does not start a second write meanwhile.
     */
    private void doNextWrite() {
        writeReady = false;
        if (writeCharacteristic == null || gatt == null) {
            return;
        }

        //copy buffers
        try {
            if (writeBuffer.isEmpty()) {
                writeReady = true; //if there are no characteristics added, need to reset here
                return;
            }

            List<Byte> data = new ArrayList<>();
            for (int i = 0; i < MAX_WRITE_CHUNK; i++) {
                if (writeBuffer.isEmpty()) {
                    break;
                }
                Byte b = writeBuffer.poll();
                if (b == null) {
                    break;
                }
                data.add(b);
            }

            //nothing to write, return
            if (data.size() < 1) {
                return;
            }

            //create bytes object
            byte[] chunk = new byte[data.size()];
            for (int i = 0; i < data.size(); i++) {
                chunk[i] = data.get(i);
            }

            if (writeCharacteristic != null && gatt != null) {
                writeCharacteristic.setValue(chunk);
                // Stays not ready while the write is pending: onCharacteristicWrite sends the next
                // chunk. A write the stack refuses goes back to the front of the queue.
                if (!gatt.writeCharacteristic(writeCharacteristic)) {
                    for (int i = chunk.length - 1; i >= 0; i--) {
                        writeBuffer.offerFirst(chunk[i]);
                    }
                    writeReady = true;
                }
            }
        }
        catch(Exception er) {
            CommLogger.logError(er, "BluetoothBleComm -> doNextWrite");
        }

    }

    @Override
    public String getDeviceSetting() {
        //mac
        String addr = null;
        // Returns the device MAC in upper case, or null when no device is set.
        if(device != null)
            addr = device.getAddress().toUpperCase();

        return addr;
    }

    @Override
    public boolean setDeviceSetting(String mac) {
        //param is null
        if(mac == null)
            return false;

        //local device is null
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // Replaces only the device. An existing GATT connection is untouched, and the new device
        // is used by the next connect in open().
        if(adapter == null)
            return false;

        //wrong mac address
        if(!BluetoothAdapter.checkBluetoothAddress(mac))
            return false;

        //remote device
        device = adapter.getRemoteDevice(mac);
        return device != null;
    }

    //region 扫描BLE设备

    public static int SCAN_TIMEOUT_MS = 2000;
    /**
     * Scan state is static, so it is shared by all instances.
     */
    private static boolean scanRunning = false;
    private static boolean scanDeviceFound = false;
    private static String scanAddress = null;
    private static BluetoothDevice scannedDevice = null;

    private static BluetoothAdapter.LeScanCallback leScanCallback =
            new BluetoothAdapter.LeScanCallback() {
                @Override
                public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
                    // Keeps the scanned device whose address matches scanAddress exactly; the
                    // comparison is case-sensitive.
                    if(device.getAddress().equals(scanAddress)){
                        scanDeviceFound = false;
                        scannedDevice = device;
                    }
                }

            };
    //endregion
}

/*
 * Opens a classic Bluetooth RFCOMM socket to a device and exposes the socket's input and output
 * streams. connectMode holds one of two ways to connect: 0 creates an insecure socket to the SPP
 * service UUID, and 1 calls the device's createRfcommSocket on channel 1 by reflection. open()
 * tries the current mode and, if that fails, waits a second and tries the other. reconnect() tries
 * only the current mode. A successful connect records its mode, so later reconnects reuse
 * whichever way last worked.
 */
package com.meldara.communication;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.lang.reflect.Method;
import java.util.UUID;

/**
 * 蓝牙通讯类
 */
class BluetoothChannel extends Communication implements Serializable{
	private static final long serialVersionUID = 1L;

	/**
     * SPP Profile UUID
     */
    private static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    /**
     * 输入流
     */
    private InputStream inputStream;

    /**
     * 输出流
     */
    private OutputStream outputStream;

    /**
     * 设备
     */
    private BluetoothDevice device;
    private BluetoothSocket socket;
    //0: UUID, 1: port
    private int connectMode = 0;

    public BluetoothChannel(BluetoothDevice device) {
        this(device, 0);
    }
    /**
     * open() and reconnect() treat any mode other than 1 as UUID mode.
     */
    public BluetoothChannel(BluetoothDevice device, int mode) {
        super();
        this.device = device;
        this.connectMode = mode;
    }

    public InputStream getInputStream() {
        return inputStream;
    }

    public OutputStream getOutputStream() {
        return outputStream;
    }

    /**
     * Counts as open only once the streams have been obtained; close() clears both.
     */
    public boolean isOpen() {
        return mIsOpen && inputStream != null;
    }

    public boolean open() {
        //has opened OR param is null
        if(device == null || mIsOpen)
        {
            return mIsOpen;
        }

        //close the previous socket
        if (socket != null) {
            // Drops any half-open socket left by an earlier failed attempt before connecting
            // again.
            try{
                socket.close();
            }catch(java.io.IOException e){
            }finally{
                socket = null;
            }
        }

        if(connectMode == 1)
            connectByPort(1,true);
        else
            connectByUuid(true);

        // The socket is non-null here only after connect() succeeded, because the helpers set it
        // to null when they fail.
        if(socket != null)
        {
            //get inputStream / outputStream
            try{
                inputStream = socket.getInputStream();
                outputStream= socket.getOutputStream();
                // If either stream is null, mIsOpen stays false and the caller sees a failed open.
                if(inputStream != null && outputStream != null)
                    mIsOpen = true;
            }catch(java.io.IOException e){
                try{
                    socket.close();
                }catch(java.io.IOException e2){
                }finally {
                    socket = null;
                }
                CommLogger.logError(e, "BluetoothComm -> open");
            }
        }


        return mIsOpen;
    }

    /**
     * Same steps as open() but without falling back to the other connect mode, so each reconnect
     * costs a single connect try.
     */
    public boolean reconnect() {
        //has opened OR param is null
        if(device == null || mIsOpen)
        {
            return mIsOpen;
        }

        //close the previous socket
        if (socket != null) {
            try{
                socket.close();
            }catch(java.io.IOException e){
            }finally{
                socket = null;
            }
        }

        if(connectMode == 1)
            connectByPort(1,false);
        else
            connectByUuid(false);

        if(socket != null)
        {
            //get inputStream / outputStream
            try{
                inputStream = socket.getInputStream();
                outputStream= socket.getOutputStream();

                if(inputStream != null && outputStream != null )
                    mIsOpen = true;
            }catch(java.io.IOException e){
                try{
                    socket.close();
                }catch(java.io.IOException e2){
                }finally {
                    socket = null;
                }
                CommLogger.logError(e, "BluetoothComm -> reconnect");
            }
        }
        return mIsOpen;
    }

    private void connectByPort(int port,boolean retry){
        //no device or already opened -- exit
        if(device == null || mIsOpen) {
            return;
        }
        try{
            // createRfcommSocket is reached by reflection. Any reflection failure, or any other
            // exception not handled by the inner catch, lands in the outer catch and leaves socket
            // null.
            Class<?> clazz = device.getClass();
            Class<?>[] paramType = new Class<?>[]{Integer.TYPE};
            Method m = clazz.getMethod("createRfcommSocket", paramType);
            socket = (BluetoothSocket) m.invoke(device, port);
            if(socket != null){
                try{
                    socket.connect();
                    // Records port mode so that later reconnects use it.
                    connectMode = 1;
                }catch(java.io.IOException e){
                    try{
                        if(socket != null)
                        {
                            socket.close();
                            socket = null;
                        }
                        //fall back to UUID connection
                        if(retry)
                        {
                            try{
                                Thread.sleep(1000);
                            } catch (InterruptedException e1){
                                CommLogger.logError(e1);
                            }
                            // The fallback is called with retry set to false, so the two helpers
                            // cannot keep calling each other.
                            connectByUuid(false);
                        }
                    }catch(java.io.IOException e2){
                    }
                    CommLogger.logError(e, "BluetoothComm -> connectByPort");
                }
            }
        }catch (Exception e) {
            socket = null;
        }
    }

    private void connectByUuid(boolean retry){
        //no device or already opened -- exit
        if(device == null || mIsOpen) {
            return;
        }

        try{
            // An insecure socket connects without requiring an authenticated, encrypted link.
            socket = device.createInsecureRfcommSocketToServiceRecord(SPP_UUID);
            if(socket != null){
                try{
                    socket.connect();
                    connectMode = 0;
                }catch(java.io.IOException e){
                    CommLogger.writeOperatorLog("UUID bluetooth connect exception");
                    CommLogger.logError(e);
                    try{
                        if(socket != null)
                        {
                            socket.close();
                            socket = null;
                        }

                        //fall back to port connection
                        if(retry)
                        {
                            try{
                                Thread.sleep(1000);
                            } catch (InterruptedException e1){
                                CommLogger.logError(e1);
                            }
                            connectByPort(1,false);
                        }
                    }catch(java.io.IOException e2){
                        CommLogger.writeOperatorLog("UUID bluetooth close exception");
                    }
                    // The error log is skipped while the device manager reports a reconnect in
                    // progress; the operator log lines above are still written.
                    if(!DeviceManager.getInstance().isReconnecting())
                        CommLogger.logError(e, "BluetoothComm -> connectByUUID");
                }
            }
        }catch (java.io.IOException e) {
            socket = null;
        }
    }

    /**
     * Does nothing unless a socket exists and mIsOpen is set. Closes input, then output, then
     * socket. An exception at any step still closes the socket and clears mIsOpen and the fields.
     */
    @Override
    public void close() {
        //already is closed
        if(socket == null || !mIsOpen) {
            return;
        }

        try{
            inputStream.close();
            inputStream = null;

            outputStream.close();
            outputStream = null;

            socket.close();
            socket = null;

            mIsOpen = false;
        } catch(java.io.IOException e){
            CommLogger.logError(e, "BluetoothComm -> close");
            try{
                socket.close();
            } catch(java.io.IOException e2){
            }
            inputStream = null;
            outputStream = null;
            socket = null;
            mIsOpen = false;
        }

    }

    @Override
    public String getDeviceSetting() {
        //mac
        String addr = null;
        // Returns the MAC in upper case, or null when no device is set.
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
        // The new device is used from the next open(); a socket that is already open stays
        // connected to the old device.
        if(adapter == null)
            return false;

        //wrong mac address
        if(!BluetoothAdapter.checkBluetoothAddress(mac))
            return false;

        //remote device
        device = adapter.getRemoteDevice(mac);
        return device != null;
    }


}

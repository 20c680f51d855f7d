/*
 * Connects to a configured server over a socket, checks that the device is known to the server,
 * then logs in, while showing a progress dialog. start() posts UI work to a main-looper handler
 * and runs connect() on a worker thread. connect() runs three steps in order: socket open, online
 * check, login. It reports each step as an integer message code that NetworkHandler turns into
 * progress updates and one listener callback. The running flag is shared between the two threads,
 * so stop() or a cancelled dialog ends the read loops. Settings come from default shared
 * preferences and are written back only after a successful login.
 */
package com.meldara.communication;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.preference.PreferenceManager;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Arrays;

public class NetworkConnect {
    private SocketConnection socket;
    private DeviceInfo config;
    /**
     * Set true by connect() and cleared by stop(), message 1 or a failed step; both reply loops
     * poll it and give up once it turns false.
     */
    private boolean running;
    private ProgressDialog progressDialog;
    private NetworkHandler handler;
    private ConnectListener listener;
    /**
     * Written by the worker before each connect attempt (1 to 3) and read by the handler to set
     * the progress bar.
     */
    private int attemptCount;
    private Context context;
    private SharedPreferences preferences;

    public NetworkConnect(Context context) {
        this(context, null);
        // The delegated constructor has already created preferences, so loadSettings() can read
        // from it here; the context assignment repeats what the delegate did.
        this.context = context;
        config = loadSettings();
    }

    public NetworkConnect(Context context, DeviceInfo config) {
        socket = null;
        running = false;
        handler = null;
        listener = null;
        attemptCount = 0;
        this.context = context;
        this.config = config;
        preferences = PreferenceManager.getDefaultSharedPreferences(context);
    }

    public SocketConnection getSocket() {
        return socket;
    }

    /**
     * Shows the progress dialog (cancelling it stops the login) and runs connect() on its own
     * thread; the result goes to the listener on the main thread.
     */
    public void start(ConnectListener listener) {
        this.listener = listener;
        // The handler is created before any message is sent; sendMessage() drops codes while
        // handler is still null, so calling connect() without start() touches no UI.
        handler = new NetworkHandler();
        progressDialog = new ProgressDialog(context);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dialog) {
                stop();
            }
        });
        // Code 0 shows the dialog with a maximum of 6, set on the main thread before the worker
        // posts its first progress step.
        handler.obtainMessage(0).sendToTarget();
        new Thread(new Runnable() {
            public void run() {
                connect();
            }
        }).start();
    }

    /**
     * Every UI change goes through these codes so that the dialog and listener are only touched on
     * the main looper.
     */
    private void sendMessage(int what) {
        if (handler != null)
            handler.obtainMessage(what).sendToTarget();
    }

    /**
     * Clearing running lets the reply loops in checkServerOnline() and login() exit, and code 1
     * hides the dialog and reports failure.
     */
    public void stop() {
        running = false;
        sendMessage(1);
    }

    private boolean connectServer() {
        try {
            String address = config.getAddress();
            String socketIp = "";
            int port = config.getPort();
            if (address.toUpperCase().startsWith("WWW.")) {
                InetAddress iadr = InetAddress.getByName(config.getAddress());
                socketIp = iadr.getHostName();
            } else
                socketIp = config.getAddress();
            socket = new SocketConnection(socketIp, port);
            socket.open();
            return socket.isOpen();
        } catch (Exception e) {
            // Any failure, including resolution or open errors, leaves socket null and counts as
            // one failed attempt in connect().
            socket = null;
            CommLogger.logError(e, "NetworkConnect -> connectServer");
            return false;
        }
    }

    private boolean checkServerOnline(String serialNumber) {
        try {
            // The request body is 41 zero bytes. The serial, encoded as GB2312, is copied at
            // offset 27 and cut to 9 bytes, so a 12-byte serial keeps only its first 9.
            byte content[] = new byte[41];
            content[25] = 0;
            byte snBuffer[] = serialNumber.getBytes("GB2312");
            System.arraycopy(snBuffer, 0, content, 27, snBuffer.length <= 9 ? snBuffer.length : 9);
            byte command[] = ZhdGpsProtocol.buildCommand("$$NC", content);
            socket.write(command, 0, command.length);
            byte buffer[] = new byte[16];
            ArrayList buffers = new ArrayList(64);
            long startTime = System.currentTimeMillis();
            while (running) {
                // The 10 second limit runs from just after the request is written and is checked
                // only between reads.
                if (System.currentTimeMillis() - startTime > 10000)
                    return false;
                int read = socket.read(buffer);
                if (read > 0) {
                    ByteUtil.addBytes(buffers, Arrays.copyOfRange(buffer, 0, read));
                    // Replies are added to buffers and the whole list is rescanned from index 0
                    // after each read. A match needs at least 7 bytes from i; for example, with 5
                    // bytes buffered the scan waits for the next read.
                    int i = 0;
                    // the status byte sits at offset 6 of the "$$NR" reply
                    while (i < buffers.size() && buffers.size() - i >= 7) 
                        if (((Byte)buffers.get(i)).byteValue() == 36 && ((Byte)buffers.get(i + 1)).byteValue() == 36 && ((Byte)buffers.get(i + 2)).byteValue() == 78 && ((Byte)buffers.get(i + 3)).byteValue() == 82) {
                            // A zero status byte means online. Any other value returns false at
                            // once, without looking for a later header.
                            if (((Byte)buffers.get(i + 6)).byteValue() == 0)
                                return true;
                            return false;
                        } else
                            i++;
                }
            }

            // The loop only ends here after stop() or a failed step, so this always yields false.
            return running;
        }
        catch(Exception e) {
            CommLogger.logError(e, "NetworkConnect -> checkGpsIsOnline");
        }
        return false;
    }

    private boolean login(String userId, String password, ValueHolder<Integer> result) {
        try {
            // Layout: user id (GB2312, cut to 9 bytes) at offset 1 and the GB2312 bytes of
            // MD5Maker.md5(password) at offset 10. That digest is copied whole, so it must fit in
            // the 32 bytes up to index 41; otherwise arraycopy throws and result becomes -2.
            byte content[] = new byte[42];
            byte userIdMd5Value[] = userId.getBytes("GB2312");
            System.arraycopy(userIdMd5Value, 0, content, 1, userIdMd5Value.length <= 9 ? userIdMd5Value.length : 9);
            userIdMd5Value = MD5Maker.md5(password).getBytes("GB2312");
            System.arraycopy(userIdMd5Value, 0, content, 10, userIdMd5Value.length);
            byte command[] = ZhdGpsProtocol.buildCommand("$$NL", content);
            socket.write(command, 0, command.length);
            byte buffer[] = new byte[256];
            ArrayList buffers = new ArrayList(1024);
            long startTime = System.currentTimeMillis();
            while (running) {
                // result codes: 1 accepted, 0 rejected by the server, -1 after 12 seconds without
                // a matching reply, -2 on an exception. A cancel leaves the caller's initial
                // value.
                if (System.currentTimeMillis() - startTime > 12000) {
                    result.value = -1;
                    return false;
                }
                int read = socket.read(buffer);
                if (read > 0) {
                    ByteUtil.addBytes(buffers, Arrays.copyOfRange(buffer, 0, read));
                    int i = 0;
                    // the status byte sits at offset 6 of the "$$NL" reply
                    while (i < buffers.size() && buffers.size() - i >= 7) 
                        if (((Byte)buffers.get(i)).byteValue() == 36 && ((Byte)buffers.get(i + 1)).byteValue() == 36 && ((Byte)buffers.get(i + 2)).byteValue() == 78 && ((Byte)buffers.get(i + 3)).byteValue() == 76) {
                            if (((Byte)buffers.get(i + 6)).byteValue() == 0) {
                                result.value = 1;
                                return true;
                            }
                            // A non-zero status is the only case that sets 0. connect() maps it to
                            // code 7 and every other failure to 8.
                            result.value = 0;
                            return false;
                        } else
                            i++;
                }
            }

            return running;
        }
        catch(Exception e) {
            result.value = -2;
            CommLogger.logError(e, "NetworkConnect -> sendUserNameAndPassword");
        }
        return false;
    }

    private void disconnect() {
        socket.close();
        socket = null;
    }

    private void saveSettings() {
        // Called only from handler code 9, so credentials are stored only after the server
        // accepted them.
        preferences.edit().putString("key_address", config.getAddress()).apply();
        preferences.edit().putInt("key_port", config.getPort()).apply();
        preferences.edit().putString("key_id", config.getId()).apply();
        preferences.edit().putString("key_password", config.getPassword()).apply();
    }

    private DeviceInfo loadSettings() {
        // Each key falls back to a built-in default when nothing has been saved yet.
        String address = preferences.getString("key_address", "www.caster.example");
        int port = preferences.getInt("key_port", 8999);
        String id = preferences.getString("key_id", "0961234");
        String password = preferences.getString("key_password", "123");
        DeviceInfo info = new DeviceInfo();
        info.setAddress(address);
        info.setPort(port);
        info.setId(id);
        info.setPassword(password);
        return info;
    }

    public boolean connect() {
        running = true;
        boolean result = false;
        // Up to three socket attempts with no delay between them; each sends code 2 so the bar
        // shows 1, 2 or 3 of 6.
        for(int i = 0; i < 3; i++) {
            attemptCount = i + 1;
            sendMessage(2);
            // The assignment inside the condition keeps the last attempt's outcome for the check
            // below.
            if(result = connectServer())
                break;
        }

        if(!result) {
            running = false;
            sendMessage(5);
            return false;
        }
        sendMessage(3);
        // The online check uses the configured id as the serial number; a false result closes the
        // socket before code 6.
        if(!checkServerOnline(config.getId())) {
            running = false;
            disconnect();
            sendMessage(6);
            return false;
        }
        sendMessage(4);
        // Starts at -1, so a login cut short by stop() is reported with code 8, not 7.
        ValueHolder value = new ValueHolder(-1);
        if(!login(config.getId(), config.getPassword(), value)) {
            disconnect();
            sendMessage(Integer.valueOf(0).equals(value.value) ? 7 : 8);
            return false;
        } else {
            sendMessage(9);
            return true;
        }
    }

    public interface ConnectListener {
        void onConnectResult(boolean success);
    }

    /**
     * Runs on the main looper. Codes 2 to 4 advance the bar through 1–3 (connect attempts), 4
     * (online check) and 5 (login), and code 9 fills it to 6.
     */
    private class NetworkHandler extends Handler {

        public NetworkHandler() {
            super(Looper.getMainLooper());
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch(msg.what) {
                case 0:
                {
                    // The dialog is only shown if it is not already visible, so a second start()
                    // on the same dialog does not show it twice.
                    if(!progressDialog.isShowing()) {
                        progressDialog.setMax(6);
                        progressDialog.show();
                    }
                    return;
                }
                case 1:
                {
                    // Repeats the flag clear on the main thread, in case code 1 is sent by a path
                    // other than stop().
                    running = false;
                    progressDialog.hide();
                    if(listener != null)
                        listener.onConnectResult(false);
                    return;
                }
                case 2:
                {
                    progressDialog.setProgress(attemptCount);
                    progressDialog.setMessage(context.getString(R.string.communication_wait_to_log_in));
                    return;
                }
                case 3:
                {
                    progressDialog.setProgress(4);
                    progressDialog.setMessage(context.getString(R.string.communication_wait_to_check_is_online));
                    return;
                }
                case 4:
                {
                    progressDialog.setProgress(5);
                    progressDialog.setMessage(context.getString(R.string.communication_wait_to_check_user_and_password));
                    return;
                }
                // Codes 5 to 8 (connect, online check, rejected login, other login failure) all
                // hide the dialog and report false the same way.
                case 5:
                {
                    progressDialog.hide();
                    if(listener != null)
                        listener.onConnectResult(false);
                    return;
                }
                case 6:
                {
                    progressDialog.hide();
                    if(listener != null)
                        listener.onConnectResult(false);
                    return;
                }
                case 7:
                {
                    progressDialog.hide();
                    if(listener != null)
                        listener.onConnectResult(false);
                    return;
                }
                case 8:
                {
                    progressDialog.hide();
                    if(listener != null)
                        listener.onConnectResult(false);
                    return;
                }
                case 9:
                {
                    // The bar is filled before hiding, and settings are saved before the listener
                    // hears of success, so a listener that reads the stored preferences sees the
                    // values that just logged in.
                    progressDialog.setProgress(6);
                    progressDialog.hide();
                    saveSettings();
                    if(listener != null)
                        listener.onConnectResult(true);
                    return;
                }
            }
        }
    }
}

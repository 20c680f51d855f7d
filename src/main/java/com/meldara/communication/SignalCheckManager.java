/*
 * Polls the device's signal value on a background Timer and delivers it to registered
 * ISignalListener callbacks on the Android main thread. The timer task reads DeviceManager only
 * while it reports online, stores the value and posts it as Message.what to a main-Looper Handler,
 * which passes it to every listener.
 */
package com.meldara.communication;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.meldara.communication.listener.ISignalListener;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class SignalCheckManager {
    private static SignalCheckManager instance;
    private final List<ISignalListener> listeners = new ArrayList();
    private int signalValue = -1;
    private Timer timer = new Timer();
    private Handler handler = new Handler(Looper.getMainLooper()) {
        public void handleMessage(Message message) {
            SignalCheckManager.this.notifyListeners(message.what);
        }
    };

    public static SignalCheckManager getInstance() {
        if (instance == null) {
            instance = new SignalCheckManager();
        }

        return instance;
    }

    private void notifyListeners(int value) {
        Iterator iterator = this.listeners.iterator();

        while(iterator.hasNext()) {
            ISignalListener listener = (ISignalListener)iterator.next();
            if (listener != null) {
                listener.onUpdated(value);
            }
        }

    }

    public void addListener(ISignalListener listener) {
        if (listener != null) {
            if (!this.listeners.contains(listener)) {
                this.listeners.add(listener);
            }

            // Sends the stored value (-1 before any poll) to every registered listener, not only
            // the new one, and does so even when the listener was already registered.
            this.notifyListeners(this.signalValue);
        }
    }

    public void removeListener(ISignalListener listener) {
        if (listener != null && this.listeners.contains(listener)) {
            this.listeners.remove(listener);
        }
    }

    public void clearListeners() {
        this.listeners.clear();
    }

    public void start() {
        try {
            if (this.timer == null) {
                this.timer = new Timer();
            }

            this.scheduleCheck();
        } catch (IllegalStateException e) {
            CommLogger.logError(e, "SignalCheckManager -> start");
        }

    }

    public void stop() {
        // Listeners receive -1, but signalValue keeps the last polled value, so a listener added
        // later still receives that value.
        this.handler.sendEmptyMessage(-1);
        if (this.timer != null) {
            this.timer.cancel();
            // A cancelled Timer cannot schedule again, so it is dropped and start builds a new
            // one.
            this.timer = null;
        }

    }

    private void scheduleCheck() {
        TimerTask task = new TimerTask() {
            public void run() {
                if (DeviceManager.getInstance().isOnline()) {
                    SignalCheckManager.this.signalValue = DeviceManager.getInstance().getSignalValue();
                    SignalCheckManager.this.handler.sendEmptyMessage(SignalCheckManager.this.signalValue);
                }

            }
        };
        // First run after 10 ms, then every 10000 ms; each start call adds one more such task
        // until stop cancels the timer.
        this.timer.schedule(task, 10L, 10000L);
    }
}

/*
 * Keeps listeners informed of the device's power rate. A Timer thread polls DeviceManager every
 * 300000 ms (five minutes) while the device is online and hands the rate to a main-looper Handler,
 * which calls the listeners on the main thread. updatePowerRate instead polls and notifies on the
 * caller's thread. stop sends -1 through the same Handler and cancels the timer, so start must be
 * called again to resume polling.
 */
package com.meldara.communication;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.meldara.communication.listener.IPowerListener;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

class PowerCheckManager {
   private static PowerCheckManager instance;
   /**
    * Stays -1 until the first successful read; addListener sends this value to each new listener.
    */
   private int powerRate = -1;
   private final List<IPowerListener> listeners = new ArrayList();
   private Timer timer = new Timer();
   /**
    * The rate is carried in Message.what.
    */
   private Handler handler = new Handler(Looper.getMainLooper()) {
      @Override
      public void handleMessage(Message msg) { PowerCheckManager.this.notifyListeners(msg.what); }
   };

   private PowerCheckManager() {}

   public static PowerCheckManager getInstance() {
      if (instance == null) { instance = new PowerCheckManager(); }

      return instance;
   }

   private void notifyListeners(int rate) {
      Iterator i = this.listeners.iterator();

      while (i.hasNext()) {
         IPowerListener listener = (IPowerListener) i.next();
         if (listener != null) { listener.onUpdated(rate); }
      }
   }

   public void addListener(IPowerListener listener) {
      if (listener != null) {
         if (!this.listeners.contains(listener)) { this.listeners.add(listener); }
         // A listener is told the last known rate at once, whether it is new or already
         // registered.
         listener.onUpdated(this.powerRate);
      }
   }

   public void removeListener(IPowerListener listener) {
      if (listener != null) {
         if (this.listeners.contains(listener)) { this.listeners.remove(listener); }
      }
   }

   public void clearListeners() { this.listeners.clear(); }

   /**
    * A cancelled Timer cannot take new tasks, so a fresh one is created after stop. An
    * IllegalStateException from scheduling is logged, not thrown.
    */
   public void start() {
      try {
         if (this.timer == null) {
            this.timer = new Timer();
         }

         this.schedulePolling();
      } catch (IllegalStateException e) {
         CommLogger.logError(e, "PowerCheckManager -> start");
      }
   }

   public void stop() {
      this.handler.sendEmptyMessage(-1);
      if (this.timer != null) {
         this.timer.cancel();
         this.timer = null;
      }
   }

   public void updatePowerRate() {
      synchronized (this.listeners) {
         if (DeviceManager.getInstance().isOnline()) {
            this.powerRate = DeviceManager.getInstance().getPowerRate();
            this.notifyListeners(this.powerRate);
         }
      }
   }

   private void schedulePolling() {
      // The first run comes after 10 ms and then every 300000 ms. A poll while the device is
      // offline sends nothing.
      this.timer.schedule(new TimerTask() {
         @Override
         public void run() {
            if (DeviceManager.getInstance().isOnline()) {
               PowerCheckManager.this.powerRate = DeviceManager.getInstance().getPowerRate();
               PowerCheckManager.this.handler.sendEmptyMessage(PowerCheckManager.this.powerRate);
            }
         }
      }, 10L, 300000L);
   }
}

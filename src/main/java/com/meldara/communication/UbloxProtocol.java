/*
 * GPS protocol that reuses GpsProtocol's buffer scanning and processing, then adds one step in
 * process: it reads X, Y and height RMS accuracy from the text line held in xyzData. The
 * configuration and output-setting overrides do nothing, and those with a boolean result return
 * true.
 */
package com.meldara.communication;

import android.os.Handler;

import com.meldara.communication.object.GpsPoint;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

class UbloxProtocol extends GpsProtocol {
   public UbloxProtocol(Communication comm, Handler handler) {
      super(new StatusCache(), comm, handler);
   }

   @Override
   public void analyze(ValueHolder<ArrayList<Byte>> buffer) { super.analyze(buffer); }

   @Override
   public void process() {
      super.process();
      // The accuracy line is parsed only while there is no fix; with a fix it is dropped, as the
      // fix brings its own accuracy.
      if (this.xyzData != null && !this.hasFix) {
         try {
            if (this.parseRmsAccuracy(new String(this.xyzData, 0, this.xyzData.length, "US-ASCII"))) {
               this.sendEvent(31120);
            }
         } catch (UnsupportedEncodingException e) {
            CommLogger.logError(e, "ProtocolGpsUblox -> analyze");
         }
      }
      // Cleared on every call, whether it was parsed or not, so one line is never applied twice.
      this.xyzData = null;
   }

   /**
    * Splits on commas and on the asterisk, so "tag,0.5,0.6,1.2*cs" gives five fields, and fields 1
    * to 3 become XRms 0.5, YRms 0.6 and HRms 1.2. Fewer than four fields returns false. A field
    * that fails to parse is logged and returns false, and any fields already written stay set.
    */
   private boolean parseRmsAccuracy(String line) {
      String[] data = line.split(",|\\*");
      if (data != null && data.length > 3) {
         try {
            // The point is created on demand, so an accuracy line can be stored before any
            // position has arrived.
            if (this.getMessage().getGpsPoint().value == null) {
               this.getMessage().getGpsPoint().value = new GpsPoint();
            }

            this.getMessage().getGpsPoint().value.XRms = Float.parseFloat(data[1]);
            this.getMessage().getGpsPoint().value.YRms = Float.parseFloat(data[2]);
            this.getMessage().getGpsPoint().value.HRms = Float.parseFloat(data[3]);
            return true;
         } catch (Exception e) {
            CommLogger.logError(e, "ProtocolUblox -> analyzeGZXYZ");
            return false;
         }
      } else {
         return false;
      }
   }

   @Override
   public boolean applySettings(ConnectionSettings setting) { return true; }

   @Override
   public boolean configure(boolean gnssSat, boolean rtkSolution, boolean rawData, boolean setting) {
      return true;
   }

   @Override
   public boolean readConfig(ValueHolder<AltitudeRecord> config) { return true; }

   @Override
   public boolean storeConfig(RtkConfig config, String cmd) {
      return true;
   }

   @Override
   public void clearData() {}

   @Override
   public void setLocation(Coordinate trigger, float interval) {}

   @Override
   public void setEphemeris(Coordinate trigger, float interval) {}

   @Override
   public void setDop(Coordinate trigger, float interval) {}

   @Override
   public void setBaseLocation(Coordinate trigger, float interval, boolean isBase) {}

   @Override
   public void setTime(Coordinate trigger, float interval) {}
}

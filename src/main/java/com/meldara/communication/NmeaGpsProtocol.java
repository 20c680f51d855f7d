/*
 * Parses NMEA text sentences one at a time and routes each one, by the sentence type it contains,
 * to the GpsProtocol parsers. Satellite-view sentences are collected until some other sentence
 * arrives, then parsed together as a group. The configuration and output-setting overrides do
 * nothing, and those with a boolean result return true.
 */
package com.meldara.communication;

import android.os.Handler;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

class NmeaGpsProtocol extends GpsProtocol {
   /**
    * Holds the GSV sentences of the group in progress; it is cleared right after parseGsv reads
    * them.
    */
   private List<String> pendingGsvSentences = new ArrayList();

   public NmeaGpsProtocol(Communication comm, Handler msgHandler) {
      super(new StatusCache(), comm, msgHandler);
   }

   /**
    * Null or empty input is ignored. Matching is by substring anywhere in the sentence, so any
    * sentence containing GSV is buffered. Every other sentence first flushes the buffer, even when
    * it is empty, so a group is parsed only once a later sentence arrives. Of the types shown,
    * only GGA sentences are also passed to CommManager as raw bytes.
    */
   public void analyzeSentence(String sentence) {
      if (!TextUtils.isEmpty(sentence)) {
         if (sentence.contains("GSV")) {
            this.pendingGsvSentences.add(sentence);
         } else {
            this.parseGsv(this.pendingGsvSentences);
            this.pendingGsvSentences.clear();
            if (!sentence.contains("$GPGGA") && !sentence.contains("$GNGGA")
                    && !sentence.contains("$GLGGA") && !sentence.contains("$BDGGA")) {
               if (!sentence.contains("$GPGST") && !sentence.contains("$GNGST")
                       && !sentence.contains("$GLGST") && !sentence.contains("$BDGST")) {
                  if (!sentence.contains("$GPRMC") && !sentence.contains("$GNRMC")
                          && !sentence.contains("$GLRMC") && !sentence.contains("$BDRMC")) {
                     if (sentence.contains("$GPVTG") || sentence.contains("$GNVTG")
                             || sentence.contains("$GLVTG") || sentence.contains("$BDVTG")) {
                        this.parseVtg(sentence);
                     }
                  } else {
                     this.parseRmc(sentence);
                  }
               } else {
                  this.parseGst(sentence);
               }
            } else {
               CommManager.notifyRawDataReceived(sentence.getBytes());
               this.parseGga(sentence);
            }
         }

      }
   }

   @Override
   public boolean applySettings(ConnectionSettings setting) { return true; }

   @Override
   public boolean configure(boolean gnssSat, boolean rtkSolution, boolean rawData, boolean setting)
   { return true; }

   @Override
   public boolean readConfig(ValueHolder<AltitudeRecord> config) { return true; }

   @Override
   public boolean storeConfig(RtkConfig config, String cmd) { return true; }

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

/*
 * Gives receiver protocols a shared parsed-data object, a connection and blocking command helpers.
 * sendCommandForMatch writes a text line and matches the replies against a regex, while
 * sendCommandAwaitAnyReply writes raw bytes and searches the replies for byte signatures. Both
 * switch CommManager.syncLock to Command mode and wait up to 500 ms for a running read to finish.
 * They then poll the connection in slices of about 50 ms until a match, the timeout, the attempt
 * limit, a closed connection or a cleared running flag. analyze and process do nothing here and
 * are left for subclasses to override.
 */
package com.meldara.communication;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Base for receiver protocols. message is the shared object that parsing fills, and connection
 * carries the commands. The command helpers put the shared read lock in Command mode while
 * awaiting a reply and in Data mode afterwards.
 */
abstract class Protocol<Data> {
   protected Data message;
   protected Communication connection;
   protected ConnectionType transportType = ConnectionType.SerialPort;
   /**
    * Shared by every instance. Clearing it makes any running command loop stop at its next check.
    */
   public static boolean running = false;
   /**
    * Can never find a match. It is returned on failure so callers always get a non-null Matcher
    * and must check bRet.
    */
   private static Matcher noMatchMatcher = Pattern.compile("b").matcher("a");

   public Protocol(Data msg, Communication comm) {
      // msg must be non-null.
      if (msg == null) {
         throw new NullPointerException("Protocol construct with a null msg");
      }
      this.message = msg;
      // comm is stored unchecked. Every helper below calls connection.isOpen, so it must be set
      // before any command is sent.
      this.connection = comm;
   }

   public final Data getMessage() { return this.message; }

   public final Communication getConnection() { return this.connection; }

   public void analyze(ValueHolder<ArrayList<Byte>> data) {}

   public void process() {}

   /**
    * Sends the command up to tryTime times, waiting up to timeout ms each time. Returns the first
    * match of pattern against all text received so far, read as ASCII. The text is not cleared
    * between attempts, so a reply split across attempts can still match. Success sets Data mode,
    * not the mode saved on entry.
    */
   public Matcher sendCommandForMatch(String command, Pattern pattern, int tryTime, int timeout, ValueHolder<Boolean> bRet) {
      // Collects all reply text across attempts; 2048 is only the starting capacity.
      StringBuilder sb = new StringBuilder(2048);
      // Setting running here means a stop requested before this call is ignored. Only a clear that
      // happens during the loop ends it.
      running = true;
      bRet.value = false;
      Matcher matcher = noMatchMatcher;
      // The saved mode is restored only on the busy-reader path; every other exit forces Data
      // mode.
      ReadStatus.DataMode saved = CommManager.syncLock.getMode();
      CommManager.syncLock.setMode(ReadStatus.DataMode.Command);
      // If the reader is still busy after 500 ms, the previous mode is restored and nothing is
      // sent.
      if (!this.waitForIdle(500)) {
         CommManager.syncLock.setMode(saved);
         return noMatchMatcher;
      }

      // For example, tryTime 3 with timeout 1000 allows at most three writes and about three
      // seconds of reading, on top of up to 500 ms spent waiting for idle.
      for (int i = 0; i < tryTime && running; i++) {
         // A closed connection ends the attempts; the read lock goes back to Data mode below.
         if (!this.connection.isOpen()) {
            break;
         }

         this.writeLine(command);
         // The timeout clock restarts with each attempt, not once per call.
         long startTime = System.currentTimeMillis();

         while (System.currentTimeMillis() - startTime < timeout && running) {
            double innerTime = System.currentTimeMillis();
            // A fresh buffer of 1024 bytes is used on each pass. More data than that waits for the
            // next read.
            byte[] buffer = new byte[1024];
            int n = 0;

            // Polls for up to about 50 ms, sleeping 10 ms between empty reads, so the outer
            // timeout is rechecked roughly every 50 ms.
            for (n = this.connection.read(buffer, 0, buffer.length); n <= 0 && System.currentTimeMillis() - innerTime < 50.0; n = this.connection.read(buffer, 0, buffer.length)) {
               try {
                  Thread.sleep(10L);
               } catch (Exception e) {  // NOSONAR
                  CommLogger.logException(e);
               }
            }

            // When n is still not positive, nothing arrived in this slice and the loop goes back
            // to check the outer timeout.
            if (n > 0) {
               try {
                  sb.append(new String(buffer, 0, n, "US-ASCII"));
               } catch (UnsupportedEncodingException e) {  // NOSONAR
                  CommLogger.logError(e, "Protocol -> sendCommand");
               }

               // The whole collected text is matched again after each chunk, so a reply spread
               // across chunks is found once its last byte arrives. find returns the earliest
               // match in the text, which may belong to an earlier reply.
               matcher = pattern.matcher(sb.toString());
               if (matcher.find()) {
                  CommManager.syncLock.setMode(ReadStatus.DataMode.Data);
                  bRet.value = true;
                  return matcher;
               }
            }
         }
      }

      CommManager.syncLock.setMode(ReadStatus.DataMode.Data);
      return noMatchMatcher;
   }

   /**
    * Wraps the three signatures in a list, so index gets 0, 1 or 2 for msg1, msg2 or msg3.
    */
   public final boolean sendCommandExpectAny(byte[] cmd, byte[] msg1, byte[] msg2, byte[] msg3, int timeTry, int timeout, ValueHolder<Integer> index) {
      ArrayList msgs = new ArrayList();
      msgs.add(msg1);
      msgs.add(msg2);
      msgs.add(msg3);
      return this.sendCommandAwaitAnyReply(cmd, msgs, timeTry, timeout, index);
   }

   /**
    * Writes cmd up to nTryTime times and scans each attempt's received bytes for any entry of msgs
    * at any offset. bIndex gets the index of the first hit, earliest offset first, then list
    * order. Returns false with bIndex -1 when nothing matches.
    */
   public final boolean sendCommandAwaitAnyReply(byte[] cmd,
                                                 ArrayList<byte[]> msgs,
                                                 int nTryTime, int nTimeout,
                                                 ValueHolder<Integer> bIndex) {
      ReadStatus.DataMode saved = CommManager.syncLock.getMode();
      CommManager.syncLock.setMode(ReadStatus.DataMode.Command);
      // As in sendCommandForMatch, a reader still busy after 500 ms gets the previous mode back
      // and nothing is sent.
      if (!this.waitForIdle(500)) {
         CommManager.syncLock.setMode(saved);
         return false;
      }

      // This reset comes only after the idle wait, so on the busy-reader path bIndex keeps its
      // previous value.
      bIndex.value = -1;
      ArrayList bs = new ArrayList(2048);
      running = true;

      for (int i = 0; i < nTryTime && running && bIndex.value == -1; i++) {
         if (!this.connection.isOpen()) { break; }
         // Bytes from the previous attempt are discarded before resending.
         bs.clear();
         this.writeBytes(cmd, 0, cmd.length);
         long startTime = System.currentTimeMillis();

         while (System.currentTimeMillis() - startTime < nTimeout
                 && running && bIndex.value == -1) {
            double innerTime = System.currentTimeMillis();
            byte[] buffer = new byte[1024];
            int n;
            for (n = this.connection.read(buffer, 0, buffer.length);
                 n <= 0 && System.currentTimeMillis() - innerTime < 50.0
                            && bIndex.value == -1;
                 n = this.connection.read(buffer, 0, buffer.length)) {
               try {
                  Thread.sleep(10L);
               } catch (InterruptedException ex) {
                  CommLogger.logException(ex);
               }
            }

            ByteUtil.addBytes(bs, Arrays.copyOfRange(buffer, 0, n));

            // bs is scanned again from offset 0 after every slice. For example, with a 6-byte bs,
            // a 3-byte signature is tried at offsets 0 to 3 and a 5-byte one at offsets 0 to 1.
            for (int j = 0; j < bs.size(); j++) {
               boolean flag = false;

               for (int k = 0; k < msgs.size(); k++) {
                  // An entry is compared only when it fits in the bytes remaining from offset j.
                  if (bs.size() - j >= msgs.get(k).length) {
                     flag = false;
                     boolean isFind = true;

                     for (int l = 0; l < msgs.get(k).length; l++) {
                        // The stored element is cast to Byte and unboxed before it is compared
                        // with the signature byte.
                        if ((Byte) bs.get(j + l) != msgs.get(k)[l]) {
                           isFind = false;
                           break;
                        }
                     }

                     if (isFind) {
                        bIndex.value = k;
                        CommManager.syncLock.setMode(ReadStatus.DataMode.Data);
                        return true;
                     }
                  } else if (k == 0) {
                     flag = true;
                  } else {
                     flag &= true;
                  }
               }

               // Later offsets leave even fewer bytes, so no entry could fit there either.
               if (flag) { break; }
            }
         }
      }

      CommManager.syncLock.setMode(ReadStatus.DataMode.Data);
      return false;
   }

   /**
    * Polls every 10 ms. Returns true once the lock is no longer Reading, and false if it is still
    * Reading after timeout ms.
    */
   public final boolean waitForIdle(int timeout) {
      long startTime = System.currentTimeMillis();

      // The state field is read directly on every check. With a timeout of 0 the loop body never
      // runs and the state is checked only once.
      while (CommManager.syncLock.state == ReadStatus.ReadState.Reading && System.currentTimeMillis() - startTime < timeout) {
         try {
            Thread.sleep(10L);
         } catch (Exception ie) {  // NOSONAR
            CommLogger.logException(ie);
         }
      }

      // The state is checked again after the loop, so a read that ends during the last sleep still
      // counts as idle.
      return CommManager.syncLock.state != ReadStatus.ReadState.Reading;
   }

   /**
    * Writes are skipped while the connection is closed, and write errors are only logged, so
    * callers get no failure signal.
    */
   public final void writeBytes(byte[] data, int offset, int count) {
      if (this.connection.isOpen()) {
         try {
            this.connection.write(data, offset, count);
         } catch (Exception e) {  // NOSONAR
            CommLogger.logError(e, "Protocol -> write");
         }
      }
   }

   public final void writeString(String data) {
      if (this.connection.isOpen()) {
         try {
            this.connection.write(data);
         } catch (Exception e) {  // NOSONAR
            CommLogger.logError(e, "Protocol -> write");
         }
      }
   }

   public final void writeLine(String message) {
      // A bare line break goes out first, ahead of the command and its own line break.
      this.writeString("\r\n");
      // Each write checks isOpen on its own, so a connection that closes between the two writes
      // drops only the second one.
      this.writeString(message + "\r\n");
   }

   public final double parseDouble(String s) {
      // Null or empty text yields 0.0.
      return s != null && !s.equals("") ? ByteUtil.parseDouble(s) : 0.0D;
   }

   /**
    * In ASCII, 48–57 are '0'–'9', 65–70 are 'A'–'F' and 97–102 are 'a'–'f'. For example, 'F' (70)
    * passes and 'G' (71) fails.
    */
   protected static boolean isHexDigit(byte b) {
      // Bytes are signed, so negative values never match.
      return b >= 48 && b <= 57 || b >= 65 && b <= 70 || b >= 97 && b <= 102;
   }
}

/*
 * Parses a binary receiver protocol from a shared byte buffer and turns its frames into tilt
 * readings, an enabled state, power flags and device details. analyze scans the buffer, cuts out
 * each complete frame, checks its XOR checksum and keeps the latest frame of each kind in a field.
 * process then reads those fields, fills the settings holder or posts handler messages, and clears
 * each field, so process is meant to follow analyze. Two framings are handled: when
 * CommManager.isQbox accepts the current device type, frames carry a two-byte little-endian
 * payload length; otherwise a 13, 10 trailer ends each frame. sendConfigWithRetry builds outgoing
 * frames in the trailer layout, with the checksum just before the trailer.
 */
package com.meldara.communication;

import android.os.Handler;

import com.meldara.communication.object.EnumDeviceType;
import com.meldara.communication.object.EnumWorkMode;

import java.util.ArrayList;
import java.util.Date;

class BinaryProtocol extends Protocol<SettingsHolder> {
   /**
    * Receives every message this class posts, both the raw Qbox frames from analyze and the
    * results from process.
    */
   private Handler handler;
   /**
    * Latest frame of each kind found by analyze and not yet used by process. A newer frame of the
    * same kind overwrites an unused one, and process nulls each field after reading it.
    */
   private byte[] positionFrame = null;
   private byte[] statusFrame = null;
   private byte[] deviceInfoFrame = null;
   private byte[] powerFrame = null;
   /**
    * When false, process stores -1 as the heading instead of reading it from the position frame.
    */
   private boolean headingEnabled;

   public BinaryProtocol(SettingsHolder msg, Communication comm, Handler handler) {
      super(msg, comm);
      this.handler = handler;
   }

   public void setDirectionEnabled(boolean value) { this.headingEnabled = value; }

   @Override
   public void analyze(ValueHolder<ArrayList<Byte>> buffer) {
      // parseDeviceInfo sets this device type, so a device-info frame can change how later calls
      // scan the buffer.
      if (CommManager.isQbox(CommManager.getGps().deviceType)) {
         // Scan state is local, so each call starts again at index 0. A frame cut off at the end
         // of the buffer stays there and is read whole on a later call.
         int i = 0;

         while (i < buffer.value.size()) {
            int m = buffer.value.size();
            // Six bytes must be present before the length can be read: two start bytes, two type
            // bytes and two length bytes.
            if (i + 5 >= m) {
               break;
            }

            if (buffer.value.get(i) == 36 && buffer.value.get(i + 1) == 36) {
               byte b1 = buffer.value.get(i + 2);
               byte b2 = buffer.value.get(i + 3);
               if ((b1 == 86 && (b2 == 66 || b2 == 67)) || b1 == 87 && b2 == 120) {
                  int len = readLength(buffer.value.get(i + 4), buffer.value.get(i + 5));
                  // Total size is the payload length plus 7: four header bytes, two length bytes
                  // and one checksum byte. A payload of 48 gives 55 bytes, the minimum
                  // parseDeviceInfo accepts.
                  len += 7;
                  if (i + len > m) {
                     break;
                  }

                  byte[] data = new byte[len];
                  ByteUtil.copyToBytes(buffer.value, i, data, 0, len);
                  // The frame leaves the buffer before its checksum is tested, so a corrupt frame
                  // is discarded as well. The decrement cancels the ++i below, so the byte that
                  // slid into index i is examined next.
                  ByteUtil.removeRange(buffer.value, i, len);
                  --i;
                  ValueHolder<Byte> result = new ValueHolder<Byte>((byte) 0);
                  // The XOR runs from index 2 up to the byte before the last, and the last byte
                  // holds the expected value.
                  computeChecksum(data, 2, data.length - 3, result);
                  if (result.value == data[data.length - 1]) {
                     // Every Qbox frame that passes the checksum is posted raw, whatever its kind.
                     this.handler.obtainMessage(CommConstant.HANDLER_WHAT_COMM, 311, 31101, data).sendToTarget();
                     if (data[2] == 86 && (data[3] == 66 || data[3] == 67)) {
                        if (len < 55) { break; }
                        this.deviceInfoFrame = data;
                     } else if (data[2] == 87 && data[3] == 120) {
                        if (len < 8) {
                           break;
                        }

                        // A power frame needs at least one payload byte, index 6, which process
                        // reads.
                        this.powerFrame = data;
                     }
                  }
               }
            }

            ++i;
         }

      } else {
         // phaseAdv steps through the four-byte header, either 38, 38, 75, 66 or 36, 36, 75, 67.
         // Phase 1 waits for the 13, 10 trailer, and start records where the header began.
         int phase = 0;
         int phaseAdv = 0;
         int stage = 0;
         int start = 0;
         int i = 0;

         while (i < buffer.value.size()) {
            byte data = buffer.value.get(i);
            switch (phase) {
               case 0:
                  switch (phaseAdv) {
                     case 0:
                        if (data == 38) {
                           phaseAdv = 1;
                        } else if (data == 36) {
                           phaseAdv = 4;
                        }
                        break;
                     case 1:
                        if (data == 38) {
                           phaseAdv = 2;
                        } else {
                           phaseAdv = 0;
                        }
                        break;
                     case 2:
                        if (data == 75) {
                           phaseAdv = 3;
                        } else {
                           phaseAdv = 0;
                        }
                        break;
                     case 3:
                        if (data == 66) {
                           phase = 1;
                           // The current byte is the fourth header byte, so the frame began three
                           // bytes earlier.
                           start = i - 3;
                           phaseAdv = 0;
                        } else {
                           phaseAdv = 0;
                        }
                        break;
                     case 4:
                        if (data == 36) {
                           phaseAdv = 5;
                        } else {
                           phaseAdv = 0;
                        }
                        break;
                     case 5:
                        if (data == 75) {
                           phaseAdv = 6;
                        } else {
                           phaseAdv = 0;
                        }
                        break;
                     case 6:
                        if (data == 67) {
                           phase = 1;
                           start = i - 3;
                           phaseAdv = 0;
                        } else {
                           phaseAdv = 0;
                        }
                  }
                  break;
               case 1:
                  switch (stage) {
                     case 0:
                        // Any byte other than 13 is treated as part of the frame body.
                        if (data == 13) {
                           stage = 1;
                        }
                        break;
                     case 1:
                        // A 13 that is not followed directly by 10 abandons this frame, and the
                        // header search resumes at the next byte.
                        if (data != 10) {
                           phase = 0;
                           stage = 0;
                        } else {
                           // The frame runs from start to the byte before the 13, so the trailer
                           // is left out. With start 0 and the 10 at index 18, the frame has 17
                           // bytes (indices 0 to 16).
                           byte[] frame = new byte[i - start - 1];
                           ByteUtil.copyToBytes(buffer.value, start, frame, 0, i - 1 - start);
                           ValueHolder<Byte> checksum = new ValueHolder<Byte>((byte) 0);
                           computeChecksum(frame, 2, frame.length - 3, checksum);
                           if (checksum.value != frame[frame.length - 1]) {
                              // A corrupt frame is dropped too, and the bytes after it are scanned
                              // next.
                              phase = 0;
                              stage = 0;
                              ByteUtil.removeRange(buffer.value, start, i - start + 1);
                              i = start - 1;
                              break;
                           }

                           phaseAdv = 0;
                           phase = 0;
                           stage = 0;
                           // Removes the frame together with its trailer, i - start + 1 bytes.
                           ByteUtil.removeRange(buffer.value, start, i - start + 1);
                           if (frame[2] == 75 && frame[3] == 67) {
                              this.statusFrame = frame;
                           } else if (frame[2] == 75 && frame[3] == 66 && i - start - 1 == 17) {
                              this.positionFrame = frame;
                           }
                           // The bytes after the frame now start at index start; scan them next.
                           i = start - 1;
                        }
                  }
            }

            ++i;
         }

      }
   }

   @Override
   public void process() {
      // Each tilt axis is a sign byte (0 positive, 1 negative) followed by a big-endian value in
      // hundredths of a degree, which is converted to radians. For example, bytes 1 and 44 give
      // 300, that is 3.00 degrees, about 0.0524 rad.
      if (this.positionFrame != null) {
         int xSign = 0;
         int ySign = 0;
         // A sign byte other than 0 or 1 leaves the sign at 0, so that axis reads as zero.
         if (this.positionFrame[6] == 0 || this.positionFrame[6] == 1) {
            xSign = this.positionFrame[6] == 0 ? 1 : -1;
         }
         if (this.positionFrame[9] == 0 || this.positionFrame[9] == 1) {
            ySign = this.positionFrame[9] == 0 ? 1 : -1;
         }

         this.getMessage().bubbleBias.value.X = xSign * Math.toRadians(((this.positionFrame[7] & 0xff) * 256 + (this.positionFrame[8] & 0xff)) / 100.0D);
         this.getMessage().bubbleBias.value.Y = ySign * Math.toRadians(((this.positionFrame[10] & 0xff) * 256 + (this.positionFrame[11] & 0xff)) / 100.0D);
         if (this.headingEnabled) {
            // The heading uses bytes 12 and 13 in the same unsigned hundredths-of-a-degree form,
            // with no sign byte.
            this.getMessage().bubbleBias.value.Dir = Math.toRadians(((this.positionFrame[12] & 0xff) * 256 + (this.positionFrame[13] & 0xff)) / 100.0D);
         } else {
            this.getMessage().bubbleBias.value.Dir = -1.0D;
         }

         this.handler.obtainMessage(CommConstant.HANDLER_WHAT_COMM, 311, 31130).sendToTarget();
         this.positionFrame = null;
      }

      if (this.statusFrame != null) {
         // Status byte 6 equal to 0 enables the data buffer; any other value disables it.
         this.getMessage().getDataBuffer().value.setEnabled(this.statusFrame[6] == 0);
         this.handler.obtainMessage(CommConstant.HANDLER_WHAT_COMM, 311, 31129).sendToTarget();
         this.statusFrame = null;
      }

      if (this.deviceInfoFrame != null) {
         ReceiverInfo deviceInfo = this.parseDeviceInfo(this.deviceInfoFrame);
         if (deviceInfo != null) {
            this.handler.obtainMessage(CommConstant.HANDLER_WHAT_COMM, 311, 31103, deviceInfo).sendToTarget();
            // flag comes from a power frame. A device-info frame updates the connection state only
            // while flag is 0, then resets flag to null so this happens once. The power frame is
            // read below, so a flag set in this call applies to the next device-info frame, not
            // this one.
            if (this.getMessage().flag != null &&
               this.getMessage().flag == 0) {
               CommManager.getGps().setConnected(deviceInfo.isConnected());
               this.getMessage().flag = null;
            }
         }

         this.deviceInfoFrame = null;
      }

      if (this.powerFrame != null) {
         this.getMessage().flag = this.powerFrame[6];
         this.powerFrame = null;
      }

   }

   /**
    * Fields sit at fixed offsets from index 6: eight serial bytes, two year bytes, month, day,
    * connection byte and hardware version, then the device type at index 21, firmware at 22 and
    * timeout at 34. Bytes are signed, so values over 127 read as negative.
    */
   private ReceiverInfo parseDeviceInfo(byte[] data) {
      if (data != null && data.length >= 55) {
         byte startIndex = 6;
         ReceiverInfo deviceInfo = new ReceiverInfo();
         deviceInfo.setWorkMode(EnumWorkMode.RoverStation);
         byte[] serialData = new byte[8];
         System.arraycopy(data, startIndex, serialData, 0, 8);
         // new String(byte[]) decodes the serial with the platform default charset.
         deviceInfo.setSerial(new String(serialData));
         // The year is the first byte times 100 plus the second. The frame's month is 1-based and
         // is shifted to the 0-based month the deprecated Date constructor expects, which also
         // counts years from 1900. The time is set to 23:59:59 local time, the last second of that
         // day.
         int year = data[startIndex + 8] * 100 + data[startIndex + 9];
         byte month = data[startIndex + 10];
         byte day = data[startIndex + 11];
         deviceInfo.setTime(new Date(year - 1900, month - 1, day, 23, 59, 59));
         CommManager.deviceTime = deviceInfo.getTime();
         if (data[startIndex + 12] == 1) {
            deviceInfo.setConnected(true);
         } else {
            deviceInfo.setConnected(false);
         }

         // The hardware version is stored in tenths, so 12 gives 1.2. The firmware version below
         // is in hundredths, so 105 gives 1.05.
         deviceInfo.setHardwareVersion(data[startIndex + 13] / 10.0F);
         // Type byte 17 selects QBOX6, and every other value, 16 included, selects QBOX5.
         if( data[21] == 17 ) {
            CommManager.getGps().deviceType = EnumDeviceType.QBOX6;
         } else if (data[21] == 16){
            CommManager.getGps().deviceType = EnumDeviceType.QBOX5;
         } else {
            CommManager.getGps().deviceType = EnumDeviceType.QBOX5;
         }
         deviceInfo.setFirmwareVersion(data[startIndex + 16] / 100.0F);
         deviceInfo.setTimeoutSec(data[startIndex + 28]);
         return deviceInfo;
      } else {
         return null;
      }
   }

   public int sendConfig(int frequency, int baudRate, boolean receiveResponse) {
      // Passes 3 as the retry count and 2000 as the timeout.
      return this.sendConfigWithRetry(frequency, baudRate, receiveResponse, 3, 2000);
   }

   /**
    * Returns -2 when the frame is only written, -1 when sendCommandExpectAny reports failure, and
    * otherwise the value it stores in result. Frequency is clamped to 1..20, so 0 sends 1 and 50
    * sends 20.
    */
   public int sendConfigWithRetry(int frequency, int baudRate, boolean receiveResponse, int retryCount, int timeout) {
      if (frequency > 20) {
         frequency = 20;
      } else if (frequency < 1) {
         frequency = 1;
      }

      byte[] cmdBytes = this.buildConfigFrame(frequency, baudRate);
      if (!receiveResponse) {
         this.writeBytes(cmdBytes, 0, cmdBytes.length);
         return -2;
      } else {
         ValueHolder<Integer> result = new ValueHolder<Integer>(-1);
         if (this.sendCommandExpectAny(cmdBytes, this.buildQueryFrame(0),
                                       this.buildQueryFrame(1),  this.buildQueryFrame(2),
                                       retryCount, timeout, result)) {
            return result.value;
         } else {
            return -1;
         }
      }
   }

   /**
    * Builds an 11-byte frame: header 36, 36, 75, 66, a payload length of 2 (little-endian), the
    * baud index, the frequency, a checksum slot, then 13, 10. A baud index outside 0..4 falls back
    * to 0. The checksum covers indices 2 to 7 and goes at index 8; for baud 0 and frequency 1 it
    * is 75^66^2^0^0^1 = 10.
    */
   private byte[] buildConfigFrame(int frequency, int baudrate) {
      if (baudrate < 0 || baudrate > 4) { baudrate = 0; }

      byte[] frame = new byte[] {36, 36, 75, 66, 2, 0, (byte) baudrate, (byte) (frequency & 255), 0, 13, 10};
      ValueHolder<Byte> checksum = new ValueHolder<Byte>((byte) 0);
      computeChecksum(frame, 2, 6, checksum);
      frame[frame.length - 3] = checksum.value;
      return frame;
   }

   /**
    * Uses the same layout with a one-byte payload, giving 10 bytes. The checksum over indices 2 to
    * 6 is stored at index 7.
    */
   private byte[] buildQueryFrame(int code) {
      byte[] frame = new byte[] {36, 36, 75, 66, 1, 0, (byte) code, 0, 13, 10};
      ValueHolder<Byte> checksum = new ValueHolder<Byte>((byte) 0);
      computeChecksum(frame, 2, 5, checksum);
      frame[frame.length - 3] = checksum.value;
      return frame;
   }

   /**
    * XORs count bytes starting at offset and returns the result through checksum. Because & binds
    * tighter than ^, each byte is masked before it is XORed.
    */
   public static void computeChecksum(byte[] data, int offset, int count, ValueHolder<Byte> checksum) {
      byte result = 0;

      for (int i = offset; i < offset + count; ++i) {
         result = (byte) (result ^ data[i] & 255);
      }

      checksum.value = result;
   }

   /**
    * Little-endian: b1 is the low byte, so 48, 0 gives 48 and 0, 1 gives 256.
    */
   public static int readLength(byte b1, byte b2) { return (b1 & 255) + (b2 & 255) * 256; }
}

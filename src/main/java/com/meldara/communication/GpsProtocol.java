/*
 * Turns a receiver's raw byte stream into position, time, precision, satellite and RTCM data in a
 * shared status cache, and reports changes as numbered events through an Android Handler. analyze
 * cuts checksummed sentences, acknowledgements and binary frames out of a growing byte list and
 * keeps the latest sentence of each kind in a per-type field. process parses those fields in a
 * fixed order, writes into getMessage(), clears each field, and ends with decodeRtcm. extractRtcm
 * is a second way RTCM frames reach the same fields. Call analyze before process. A PPP fix found
 * first in process sets hasFix, which suppresses GGA, GST, RMC and ZDA parsing in that call.
 */
package com.meldara.communication;

import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;

import com.meldara.communication.object.EnumDeviceType;
import com.meldara.communication.object.Satellite;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Abstract base for receiver-specific protocols. Subclasses implement the configuration and
 * output-request methods and inherit the stream parsing below, which writes into the StatusCache
 * handed to Protocol.
 */
abstract class GpsProtocol extends Protocol<StatusCache> {
    /**
     * Station id strings that mapQuality compares with the differential station id field. A match
     * can raise fix code 2 to quality 9, under the conditions described there.
     */
    protected static String[] hpcIdCodes = {"0129", "0137", "0120", "0134", "0122", "0135", "0138", "0126"};
    /**
     * Each of these arrays holds the most recent checksum-verified sentence of one kind, as cut
     * from the stream by analyze. A newer sentence of the same kind replaces an unprocessed older
     * one. process parses each one and then nulls it, so a sentence is handled at most once.
     */
    protected byte[] ggaData = null;
    protected byte[] gsaData = null;
    protected byte[] zdaData = null;
    protected byte[] gstData = null;
    protected byte[] vtgData = null;
    protected byte[] rmcData = null;
    protected byte[] hdtData = null;
    protected byte[] xyzData = null;
    /**
     * These two hold RTCM frames laid out with the 3-byte frame header first. They are written by
     * analyze or extractRtcm and consumed and cleared by decodeRtcm.
     */
    protected byte[] rtcm1021Data = null;
    protected byte[] rtcm1023Data = null;
    protected byte[] vgkData = null;
    protected byte[] ggkData = null;
    protected byte[] pppData = null;
    /**
     * When true, process parses the PPP sentence first, and a valid solution from it suppresses
     * GGA and GST parsing for that call.
     */
    public boolean pppEnabled = false;
    /**
     * Set only by the PPP branch of process. While it is true, parseRmc and parseZda return early
     * and process skips GGA and GST, so the PPP position and time stay in place. It keeps its
     * value between calls when PPP is enabled but no new PPP sentence has arrived.
     */
    protected boolean hasFix = false;
    public boolean sendPending = false;
    /**
     * Collects GSV sentences across analyze calls until process sees gsvComplete and enough
     * sentences to hand the batch to parseGsv.
     */
    protected final ArrayList<byte[]> gsvSentences = new ArrayList<byte[]>();
    /**
     * True when the last GSV sentence received carried a sentence number equal to its total count.
     * process resets it before parsing the batch.
     */
    private boolean gsvComplete = false;
    protected Handler handler;
    /**
     * Payload of the last binary frame whose sub-type byte is 2. It is replaced under lock, so
     * readers should synchronize on lock as well.
     */
    public byte[] rtcmData = null;
    public Object lock = new Object();
    /**
     * Set when analyze finds the three-byte acknowledgement marker. Nothing in this class resets
     * it.
     */
    public boolean ackReceived = false;

    public void setHandler(Handler handler) {
        this.handler = handler;
    }

    /**
     * Posts an event as a message with arg1 set to 311 and arg2 set to the event number. With no
     * handler set, the event is dropped silently.
     */
    protected void sendEvent(int event) {
        if (handler != null)
            handler.obtainMessage(CommConstant.HANDLER_WHAT_COMM, 311, event).sendToTarget();
    }

    /**
     * Same as sendEvent, but the payload is attached as the message object.
     */
    protected void sendEventWithData(int event, Object data) {
        if (handler != null)
            handler.obtainMessage(CommConstant.HANDLER_WHAT_COMM, 311, event, data).sendToTarget();
    }

    public GpsProtocol(StatusCache cache, Communication communication, Handler handler) {
        super(cache, communication);
        this.handler = handler;
    }

    public abstract boolean applySettings(ConnectionSettings settings);

    public abstract boolean configure(boolean isEG702, boolean beiDou, boolean networkRtk, boolean ppp);

    public abstract boolean readConfig(ValueHolder<AltitudeRecord> config);

    public abstract boolean storeConfig(RtkConfig rtkConfig, String command);

    public abstract void clearData();

    public abstract void setLocation(Coordinate trigger, float interval);

    public abstract void setEphemeris(Coordinate trigger, float interval);

    public abstract void setDop(Coordinate trigger, float interval);

    public abstract void setBaseLocation(Coordinate trigger, float interval, boolean isBase);

    public abstract void setTime(Coordinate trigger, float interval);

    /**
     * Resets the subclass's output setup through clearData, then applies each request in array
     * order according to its type. A later request of the same type calls its setter again, and
     * types without a case here are ignored.
     */
    public void dispatchRecords(DataRequest[] records) {
        clearData();
        for (DataRequest d : records) {
            switch (d.type) {
                case Time:
                    setTime(d.trigger, d.interval);
                    break;
                case Location:
                    setLocation(d.trigger, d.interval);
                    break;
                case Ephemeris:
                    setEphemeris(d.trigger, d.interval);
                    break;
                case Dop:
                    setDop(d.trigger, d.interval);
                    break;
                case BaseLocation:
                    setBaseLocation(d.trigger, d.interval, d.isBase);
                    break;
            }
        }
    }

    public int getProtocolType() {
        return -1;
    }

    @Override
    public void analyze(ValueHolder<ArrayList<Byte>> nmeaData) {
        // Scans the shared byte list in place. Every recognized unit is copied out and removed,
        // and i is stepped back so the next iteration reads the byte that moved into position i.
        // Incomplete units stay in the list for a later call, once more bytes have arrived.
        for (int i = 0; i < nmeaData.value.size(); i++) {
            // Size is re-read on each pass because removals shrink the list. At least three bytes
            // must remain from i, since every branch reads i+1 or i+2.
            int size = nmeaData.value.size();
            if (size < 3 || i + 2 >= size) {
                break;
            }
            // ACK
            if (nmeaData.value.get(i) == 60 && nmeaData.value.get(i + 1) == 79 && nmeaData.value.get(i + 2) == 75) {
                ByteUtil.removeRange(nmeaData.value, i, 3);
                --i;
                ackReceived = true;
            } else if (nmeaData.value.get(i) == 36) {
                // A sentence start byte followed by one of three accepted first talker letters.
                // The text up to '*' plus the two checksum characters after it form one sentence.
                if ((nmeaData.value.get(i + 1) == 71 || nmeaData.value.get(i + 1) == 66 || nmeaData.value.get(i + 1) == 80)) {
                    // j walks forward from the start byte looking for '*'. The sentence is cut out
                    // only when at least one byte beyond its two checksum characters is already
                    // buffered, so a sentence whose checksum has not fully arrived stays in the
                    // list.
                    for (int j = 1; ; j++) {
                        if (i + j + 3 >= size)
                            break;
                        if (nmeaData.value.get(i + j) == '*') {
                            // The length covers the start byte through '*' plus the two checksum
                            // digits. With '*' at offset j = 10, the array holds 13 bytes.
                            byte[] data = new byte[3 + j];
                            ByteUtil.copyToBytes(nmeaData.value, i, data, 0, data.length);
                            // The bytes are removed before validation, so a sentence that fails
                            // the hex or checksum test is dropped rather than retried.
                            ByteUtil.removeRange(nmeaData.value, i, data.length);
                            --i;
                            if (isHexDigit(data[data.length - 2]) == false || isHexDigit(data[data.length - 1]) == false)
                                break;
                            String str;
                            try {
                                str = new String(data, "US-ASCII");
                                String hex = new String(new char[]{(char) data[data.length - 2], (char) data[data.length - 1]});
                                // computeChecksum stops at '*', so the trailing checksum digits
                                // are not part of the value they are compared with.
                                if (hex.equals(computeChecksum(str)) == false)
                                    break;
                                // notify data received
                                sendEventWithData(31131, str);
                            } catch (UnsupportedEncodingException e) {
                                break;
                            }

                            // Qbox receivers also get the raw bytes of every sentence that passed
                            // the checksum, before the length check below.
                            if (CommManager.isQbox(CommManager.getGps().deviceType))
                                sendEventWithData(31101, data);

                            // Sentences shorter than 11 bytes are reported but not stored. This
                            // also keeps the fixed-offset tests below, which read up to data[10],
                            // inside the array.
                            if (data.length < 11)
                                break;

                            // With a two-character talker, bytes 3 to 5 identify the sentence
                            // type; the longer-prefix tests compare from offset 1 instead. The
                            // first test that matches wins.
                            if (data[3] == 71 && data[4] == 71 && data[5] == 65) {
                                this.ggaData = data;
                                Log.d("ZHDTEST", "收到了GGA数据");
                                CommManager.notifyRawDataReceived(this.ggaData);
                            } else if (data[3] == 71 && data[4] == 83 && data[5] == 65) {
                                this.gsaData = data;
                            } else if (data[3] == 90 && data[4] == 68 && data[5] == 65) {
                                this.zdaData = data;
                            } else if (data[3] == 71 && data[4] == 83 && data[5] == 86) {
                                // complete or not
                                this.gsvComplete = data[7] == data[9];
                                this.gsvSentences.add(data);
                            } else if (data[1] == 71 && data[2] == 66 && data[3] == 68 && data[4] == 71 && data[5] == 83 && data[6] == 86) {
                                // With the longer talker prefix, the same two fields sit one byte
                                // later, at offsets 8 and 10.
                                this.gsvComplete = data[8] == data[10];
                                this.gsvSentences.add(data);
                            } else if (data[3] == 71 && data[4] == 83 && data[5] == 84) {
                                this.gstData = data;
                            } else if (data[3] == 86 && data[4] == 84 && data[5] == 71) {
                                this.vtgData = data;
                            } else if (data[3] == 82 && data[4] == 77 && data[5] == 67) {
                                this.rmcData = data;
                            } else if (data[3] == 80 && data[4] == 80 && data[5] == 80) {
                                this.pppData = data;
                            } else if (data[1] == 80 && data[2] == 84 && data[3] == 78 && data[4] == 76 && data[5] == 44 && data[6] == 86 && data[7] == 71 && data[8] == 75) {
                                this.vgkData = data;
                            } else if (data[1] == 80 && data[2] == 84 && data[3] == 78 && data[4] == 76 && data[5] == 44 && data[6] == 71 && data[7] == 71 && data[8] == 75) {
                                this.ggkData = data;
                            } else if (data[3] == 72 && data[4] == 68 && data[5] == 84) {
                                this.hdtData = data;
                            } else if (data[3] == 88 && data[4] == 89 && data[5] == 90) {
                                this.xyzData = data;
                            }
                            // Ends the search for '*' after one sentence. Because i was
                            // decremented, the outer loop resumes at the same index.
                            break;
                        }
                    }
                } else if (nmeaData.value.get(i + 1) == 36) {
                    if (i + 5 >= size)
                        break;
                    int msgLength = BinaryProtocol.readLength(nmeaData.value.get(i + 4), nmeaData.value.get(i + 5));
                    // Seven bytes of framing are added to the payload length, so a payload of 20
                    // makes a 27-byte frame. If that much is not yet buffered, scanning stops and
                    // the partial frame waits.
                    msgLength += 7;
                    if (i + msgLength > size)
                        break;
                    // Only frames with this two-byte type are consumed. Any other frame is stepped
                    // over whole without being removed.
                    if (nmeaData.value.get(i + 2) == 71 && nmeaData.value.get(i + 3) == 73) {
                        byte[] d = new byte[msgLength];
                        ByteUtil.copyToBytes(nmeaData.value, i, d, 0, d.length);
                        ByteUtil.removeRange(nmeaData.value, i, d.length);
                        --i;
                        ValueHolder<Byte> crc = new ValueHolder<Byte>((byte) 0);
                        // The one-byte checksum covers d[2] through d[d.length - 2] and must equal
                        // the final byte.
                        BinaryProtocol.computeChecksum(d, 2, d.length - 3, crc);
                        // Frames of ten bytes or fewer are removed but not stored, since bytes 9
                        // and 10 are read next.
                        if (d.length > 10 && crc.value == d[d.length - 1]) {
                            // RTCM
                            if ((((d[9] & 0xFF) << 4) | ((d[10] & 0xFF) >> 4)) == 1021) {
                                this.rtcm1021Data = new byte[d.length - 6];
                                System.arraycopy(d, 6, rtcm1021Data, 0, rtcm1021Data.length);
                            } else if ((((d[9] & 0xFF) << 4) | ((d[10] & 0xFF) >> 4)) == 1023) {
                                this.rtcm1023Data = new byte[d.length - 6];
                                System.arraycopy(d, 6, rtcm1023Data, 0, rtcm1023Data.length);
                            } else if ((d[6] &0xFF) == 2){
                                // rtcmData is replaced with a fresh array inside the lock, so a
                                // reader holding the lock sees either the old payload or the new
                                // one, whole.
                                synchronized (lock) {
                                    this.rtcmData = new byte[d.length - 8];
                                    System.arraycopy(d, 7, rtcmData, 0, rtcmData.length);
                                }
                            }
                        }
                    } else {
                        // Moves i to the frame's last byte so the loop's increment lands just past
                        // it.
                        i += msgLength - 1;
                        continue;
                    }
                }
            }
        }
    }

    /**
     * XORs every character after the first, up to '*', and formats the result as two uppercase hex
     * digits. For "$AB*" the result is 'A' ^ 'B' = 0x03, giving "03". The string must contain '*'
     * after index 0, otherwise indexing runs past the end.
     */
    public static String computeChecksum(String str) {
        char[] data = str.toCharArray();
        int i = 1;
        int result = 0;
        while (data[i] != '*') {
            result ^= data[i];
            ++i;
        }
        return String.format("%02X", result);
    }

    @Override
    public void process() {
        String str = null;

        // PPP is handled first because a usable PPP fix sets hasFix, which gates GGA, GST, RMC and
        // ZDA further down.
        if (this.pppEnabled) {
            if (this.pppData != null) {
                try {
                    str = new String(this.pppData, 0, this.pppData.length, "US-ASCII");
                    // After splitting on commas and '*', field 1 is the solution state. A 0 means
                    // no fix; any other value fills position, quality, time, satellite counts and
                    // RMS values.
                    String[] values = str.split(",|\\*");
                    if (values[1].equals("0")) {
                        this.hasFix = false;
                    } else {
                        this.hasFix = true;
                        // Latitude and longitude arrive as signed decimal degrees. The sign is
                        // stripped, the magnitude converted to radians, and the sign reapplied, so
                        // -30.5 becomes about -0.5323 rad. An empty field gives 0.
                        if (values[2].equals("")) {
                            getMessage().getGpsPoint().value.B = 0;
                        } else if (values[2].charAt(0) == '-') {
                            getMessage().getGpsPoint().value.B = Math.toRadians(ByteUtil.parseDouble(values[2].substring(1)));
                            getMessage().getGpsPoint().value.B = -getMessage().getGpsPoint().value.B;
                        } else {
                            getMessage().getGpsPoint().value.B = Math.toRadians(ByteUtil.parseDouble(values[2]));
                        }
                        if (values[3].equals("")) {
                            getMessage().getGpsPoint().value.L = 0;
                        } else if (values[3].charAt(0) == '-') {
                            getMessage().getGpsPoint().value.L = Math.toRadians(ByteUtil.parseDouble(values[3].substring(1)));
                            getMessage().getGpsPoint().value.L = -getMessage().getGpsPoint().value.L;
                        } else {
                            getMessage().getGpsPoint().value.L = Math.toRadians(ByteUtil.parseDouble(values[3]));
                        }
                        getMessage().getGpsPoint().value.H = values[4].equals("") ? 0 : ByteUtil.parseDouble(values[4]);
                        // States 1 and 2 map to quality codes 10 and 11 and clear the differential
                        // age. Any other nonzero state sets quality 0 but still counts as a fix.
                        if (values[1].equals("1")) {
                            getMessage().getGpsPoint().value.Quality = 10;
                            getMessage().getGpsPoint().value.DiffAge = 0;
                        } else if (values[1].equals("2")) {
                            getMessage().getGpsPoint().value.Quality = 11;
                            getMessage().getGpsPoint().value.DiffAge = 0;
                        } else {
                            getMessage().getGpsPoint().value.Quality = 0;
                        }

                        int year = ByteUtil.parseInt(values[5]);
                        int month = ByteUtil.parseInt(values[6]);
                        int day = ByteUtil.parseInt(values[7]);
                        int hour = ByteUtil.parseInt(values[8]);
                        int min = ByteUtil.parseInt(values[9]);
                        int sec = ByteUtil.parseInt(values[10]);

                        // The deprecated Date constructor takes years since 1900 and a zero-based
                        // month, and builds the time in the default time zone.
                        getMessage().getGpsPoint().value.Utc = new Date(year - 1900, month - 1, day, hour, min, sec);
                        int s = getMessage().getGpsPoint().value.Utc.getSeconds();
                        // Date normalizes out-of-range fields, so subtracting 16 from second 5
                        // gives second 49 of the previous minute rather than a negative value.
                        getMessage().getGpsPoint().value.Utc.setSeconds(s - 16);
                        CommManager.zdaTime = getMessage().getGpsPoint().value.Utc;
                        sendEvent(31110);

                        getMessage().getGpsPoint().value.SolnL1SVs = ByteUtil.parseInt(values[11]);
                        getMessage().getGpsPoint().value.UsedSats = ByteUtil.parseInt(values[12]);

                        getMessage().getGpsPoint().value.XRms = ByteUtil.parseDouble(values[13]);
                        getMessage().getGpsPoint().value.YRms = ByteUtil.parseDouble(values[14]);
                        getMessage().getGpsPoint().value.HRms = ByteUtil.parseDouble(values[15]);

                        sendEvent(31120);
                        sendEvent(31106);
                        // Dropping the buffered GGA and GST sentences, together with hasFix, keeps
                        // them from replacing the PPP solution in this call.
                        this.ggaData = null;
                        this.gstData = null;
                    }
                } catch (Exception ex) {
                    // A parse error, such as a missing field or a bad number, is logged. hasFix
                    // keeps whatever value it had when the failure happened, and pppData is
                    // cleared either way.
                    CommLogger.writeLog("commlibErr.txt",
                            ByteUtil.formatCurrentDate("yyMMddHHmmss") + "**********Parse_PPP" + ex.getMessage() + "\r\n" + ex.getStackTrace() + "\r\n");
                } finally {
                    this.pppData = null;
                }
            }
        } else {
            // Without PPP, hasFix is reset on every call, so the receiver's own GGA and GST
            // sentences are parsed.
            this.hasFix = false;
        }

        // GGA is parsed only when PPP did not supply a fix. The buffer is cleared even if parsing
        // throws.
        if (this.ggaData != null && !this.hasFix) {
            try {
                str = new String(this.ggaData, 0, this.ggaData.length, "US-ASCII");
            } catch (UnsupportedEncodingException e) {
                CommLogger.logError(e, "ProtocolGps -> analyze");
            }
            try {
                this.parseGga(str);
            } catch (Exception ex) {
                CommLogger.writeLog("commlibErr.txt",
                        ByteUtil.formatCurrentDate("yyMMddHHmmss") + "**********Parse_GGA" + ex.getMessage() + "\r\n" + ex.getStackTrace() + "\r\n");
            } finally {
                this.ggaData = null;
            }
        }

        if (this.gsaData != null) {
            try {
                str = new String(this.gsaData, 0, this.gsaData.length, "US-ASCII");
            } catch (UnsupportedEncodingException e) {
                CommLogger.logError(e, "ProtocolGps -> analyze");
            }
            this.parseGsa(str);
            this.gsaData = null;
        }

        // A batch is parsed only after a completing sentence has arrived. The expected count is
        // the digit at offset 7 of the first collected sentence: the character '3' minus 48 gives
        // 3.
        if (this.gsvSentences.size() > 0 && gsvComplete) {
            gsvComplete = false;
            int totalSentences = this.gsvSentences.get(0)[7] - 48;
            List<String> sentences = null;
            // With fewer sentences collected than expected, sentences stays null and parseGsv does
            // nothing. The partial batch is kept, so later sentences are appended to it.
            if (this.gsvSentences.size() >= totalSentences) {
                sentences = new ArrayList<String>(this.gsvSentences.size());
                for (int i = 0; i < this.gsvSentences.size(); i++) {
                    try {
                        sentences.add(new String(this.gsvSentences.get(i), 0, this.gsvSentences.get(i).length, "US-ASCII"));
                    } catch (UnsupportedEncodingException e) {
                        CommLogger.logError(e, "ProtocolGps -> analyze");
                    }
                }

                // The buffer is cleared only after a full batch, so a parsed cycle's sentences are
                // not carried into the next one.
                this.gsvSentences.clear();
            }

            try {
                this.parseGsv(sentences);
            } catch (Exception ex) {
                CommLogger.writeLog("commlibErr.txt",
                        ByteUtil.formatCurrentDate("yyMMddHHmmss") + "**********Parse_GSV" + ex.getMessage() + "\r\n" + ex.getStackTrace() + "\r\n");
            }
        }

        if (this.zdaData != null) {
            try {
                str = new String(this.zdaData, 0, this.zdaData.length, "US-ASCII");
                this.parseZda(str);
            } catch (Exception ex) {
                CommLogger.writeLog("commlibErr.txt",
                        ByteUtil.formatCurrentDate("yyMMddHHmmss") + "**********Parse_ZDA" + ex.getMessage() + "\r\n" + ex.getStackTrace() + "\r\n");
            } finally {
                this.zdaData = null;
            }
        }

        // GST is skipped while a PPP fix is active, because the PPP branch sets the RMS values
        // itself.
        if (this.gstData != null && !this.hasFix) {
            try {
                str = new String(this.gstData, 0, this.gstData.length, "US-ASCII");
                this.parseGst(str);
            } catch (Exception ex) {
                CommLogger.writeLog("commlibErr.txt",
                        ByteUtil.formatCurrentDate("yyMMddHHmmss") + "**********Parse_GST" + ex.getMessage() + "\r\n" + ex.getStackTrace() + "\r\n");
            } finally {
                this.gstData = null;
            }
        }

        if (this.vtgData != null) {
            try {
                str = new String(this.vtgData, 0, this.vtgData.length, "US-ASCII");
                this.parseVtg(str);
            } catch (Exception ex) {
                CommLogger.writeLog("commlibErr.txt",
                        ByteUtil.formatCurrentDate("yyMMddHHmmss") + "**********Parse_VTG" + ex.getMessage() + "\r\n" + ex.getStackTrace() + "\r\n");
            } finally {
                this.vtgData = null;
            }
        }

        if (this.rmcData != null) {
            try {
                str = new String(this.rmcData, 0, this.rmcData.length, "US-ASCII");
                this.parseRmc(str);
            } catch (Exception ex) {
                CommLogger.writeLog("commlibErr.txt",
                        ByteUtil.formatCurrentDate("yyMMddHHmmss") + "**********Parse_RMC" + ex.getMessage() + "\r\n" + ex.getStackTrace() + "\r\n");
            } finally {
                this.rmcData = null;
            }
        }

        // Heading sentences are received but discarded without parsing.
        if (this.hdtData != null) {
            this.hdtData = null;
        }

        if (this.vgkData != null) {
            try {
                str = new String(this.vgkData, 0, this.vgkData.length, "US-ASCII");
                this.parseVgk(str);
            } catch (Exception ex) {
                CommLogger.writeLog("commlibErr.txt",
                        ByteUtil.formatCurrentDate("yyMMddHHmmss") + "**********Parse_VGK" + ex.getMessage() + "\r\n" + ex.getStackTrace() + "\r\n");
            } finally {
                this.vgkData = null;
            }
        }

        // RTCM frames captured by analyze or extractRtcm are decoded after all NMEA sentences.
        decodeRtcm();
    }

    protected void parseGsv(List<String> sentences) {
        // A null list means the batch is not yet complete, and nothing changes.
        if (sentences != null) {
            ArrayList<Integer> gps = new ArrayList<Integer>();
            ArrayList<Integer> sbas = new ArrayList<Integer>();
            ArrayList<Integer> glonass = new ArrayList<Integer>();
            ArrayList<Integer> bds = new ArrayList<Integer>();

            for (int i = 0; i < sentences.size(); i++) {
                String str = sentences.get(i);
                String[] values = str.split("\\*|,");
                // After splitting, the fields are the header and three count fields, then four
                // fields per satellite, then the checksum. (values.length - 5) / 4 counts whole
                // satellite groups, so 17 fields give 3 satellites.
                int satellitesInMessage = (values.length - 5) / 4;

                for (int j = 0; j < satellitesInMessage; j++) {
                    // An empty PRN field marks a blank slot, and that group is skipped.
                    if (values[4 * j + 4].equals(""))
                        continue;
                    int prn = (int) parseDouble(values[4 * j + 4]);
                    // Prefix-specific offsets move PRNs below 160 into another range. For example,
                    // PRN 5 becomes 165 in a $BDGSV sentence and 65 in a $GBDGSV sentence.
                    if (str.startsWith("$BDGSV") && prn < 160) {
                        prn += 160;
                    } else if (str.startsWith("$GBDGSV") && prn < 160) {
                        prn += 60;
                    } else if (str.startsWith("$GBGSV") && prn < 160) {
                        prn += 160;
                    }

                    // This second mapping compounds with the first: 33 to 64 move up by 87 (40
                    // becomes 127), and values of 400 or more move down by 240 (401 becomes 161).
                    // PRN 3 in a $GBDGSV sentence becomes 63 and then 150. The final number
                    // decides the type through CommManager.getSatelliteType.
                    if (prn >= 33 && prn <= 64) {
                        prn += 87;
                    } else if (prn >= 400) {
                        prn -= 240;
                    }

                    Satellite sate = null;

                    // An existing entry is cloned so that fields not set here survive, and the
                    // clone replaces the stored object rather than being changed in place.
                    if (getMessage().getSatellites().value.containsKey(prn)) {
                        sate = (Satellite) getMessage().getSatellites().value.get(prn).clone();
                    }

                    if (sate == null) {
                        sate = new Satellite();
                        sate.Prn = prn;
                    }

                    sate.Elevation = (int) parseDouble(values[4 * j + 5]);
                    sate.Azimuth = (int) parseDouble(values[4 * j + 6]);
                    sate.NoiseL1 = (int) parseDouble(values[4 * j + 7]);
                    sate.Type = CommManager.getSatelliteType(sate.Prn);
                    // Each system's list records which satellites this batch reported, for the
                    // pruning pass below.
                    switch (sate.Type) {
                        case GPS:
                            gps.add(sate.Prn);
                            break;
                        case SBAS:
                            sbas.add(sate.Prn);
                            break;
                        case GLONASS:
                            glonass.add(sate.Prn);
                            break;
                        case BDS:
                            bds.add(sate.Prn);
                            break;
                    }

                    getMessage().getSatellites().value.put(sate.Prn, sate);
                }
            }

            // Iterates over a copy so entries can be removed from the live map during the loop.
            // Satellites with zero L1 signal are dropped. For each system that appeared in this
            // batch, any stored satellite it did not report is removed; systems absent from the
            // batch keep their old entries.
            for (Map.Entry<Integer, Satellite> entry : new ConcurrentHashMap<Integer, Satellite>(getMessage().getSatellites().value).entrySet()) {
                if (entry.getValue().NoiseL1 == 0) {
                    getMessage().getSatellites().value.remove(entry.getKey());
                    continue;
                }

                switch (entry.getValue().Type) {
                    case GPS:
                        if (gps.size() > 0 && !gps.contains(entry.getKey())) {
                            getMessage().getSatellites().value.remove(entry.getKey());
                        }
                        break;
                    case SBAS:
                        if (sbas.size() > 0 && !sbas.contains(entry.getKey())) {
                            getMessage().getSatellites().value.remove(entry.getKey());
                        }
                        break;
                    case GLONASS:
                        if (glonass.size() > 0 && !glonass.contains(entry.getKey())) {
                            getMessage().getSatellites().value.remove(entry.getKey());
                        }
                        break;
                    case BDS:
                        if (bds.size() > 0 && !bds.contains(entry.getKey())) {
                            getMessage().getSatellites().value.remove(entry.getKey());
                        }
                        break;
                }
            }

            sendEvent(31109);
        }
    }

    protected void parseVgk(String str) {
        // Field 2 is the time as hhmmss.ss and field 3 the date as mmddyy. Both must be present
        // for the time to be updated.
        String[] values = str.split("\\*|,");
        if (!values[2].equals("") && !values[3].equals("")) {
            int hour = (int) parseDouble(values[2].substring(0, 2));
            int min = (int) parseDouble(values[2].substring(2, 4));
            // Seconds are rounded: 59.6 becomes 60, which the carry steps below turn into the next
            // minute.
            int sec = (int) (parseDouble(values[2].substring(4)) + 0.5);

            int mon = (int) parseDouble(values[3].substring(0, 2));
            int day = (int) parseDouble(values[3].substring(2, 4));
            // Two-digit years are read as 2000 plus the value.
            int year = 2000 + (int) parseDouble(values[3].substring(4));

            // Out-of-range parts are replaced by fixed values and mark the time invalid. Utc is
            // still written, but CommManager.zdaTime and the time event are updated only for a
            // valid time.
            boolean valid = true;

            if (year < 1981) {
                year = 1981;
                valid = false;
            }

            if (year > 2100) {
                year = 2100;
                valid = false;
            }

            if (mon < 1) {
                mon = 1;
                valid = false;
            }

            if (mon > 12) {
                mon = 12;
                valid = false;
            }

            if (day < 1) {
                day = 1;
                valid = false;
            }

            if (day > 31) {
                day = 20;
                valid = false;
            }

            if (hour < 0) {
                hour = 0;
                valid = false;
            }

            // Hour 24, minute 60 and second 60 pass these bounds and are carried below.
            if (hour > 24) {
                hour = 20;
                valid = false;
            }

            if (min < 0) {
                min = 0;
                valid = false;
            }

            if (min > 60) {
                min = 20;
                valid = false;
            }

            if (sec < 0) {
                sec = 0;
                valid = false;
            }

            if (sec > 60) {
                sec = 20;
                valid = false;
            }

            // Carries propagate through each unit: 23:59:60 becomes 00:00:00 with addDay set.
            boolean addDay = false;

            if (sec == 60) {
                sec = 0;
                min++;
            }

            if (min == 60) {
                min = 0;
                hour++;
            }

            if (hour == 24) {
                hour = 0;
                addDay = true;
            }

            getMessage().getGpsPoint().value.Utc = new Date(year - 1900, mon - 1, day, hour, min, sec);
            // setDate with a day past the end of the month rolls into the next month, so 31
            // January plus one gives 1 February.
            if (addDay) {
                int realDay = getMessage().getGpsPoint().value.Utc.getDate();
                getMessage().getGpsPoint().value.Utc.setDate(realDay + 1);
            }

            if (valid) {
                CommManager.zdaTime = getMessage().getGpsPoint().value.Utc;
                sendEvent(31110);
            }
        }

        // Position fields are stored as parsed, without the hemisphere sign or radian conversion
        // that parseGga applies.
        getMessage().getGpsPoint().value.B = parseDouble(values[4]);
        getMessage().getGpsPoint().value.L = parseDouble(values[5]);
        getMessage().getGpsPoint().value.H = parseDouble(values[6]);

        // Receiver codes are remapped: 2 to 5, 3 and 7 to 4, 4, 8 and 9 to 2, and 5 to 9. Blank, a
        // single space or 0 gives 0, and anything else gives -1.
        if (values[7].equals("") || values[7].equals(" ") || values[7].equals("0")) {
            getMessage().getGpsPoint().value.Quality = 0;
        } else if (values[7].equals("1")) {
            getMessage().getGpsPoint().value.Quality = 1;
        } else if (values[7].equals("2")) {
            getMessage().getGpsPoint().value.Quality = 5;
        } else if (values[7].equals("3") || values[7].equals("7")) {
            getMessage().getGpsPoint().value.Quality = 4;
        } else if (values[7].equals("4") || values[7].equals("8") || values[7].equals("9")) {
            getMessage().getGpsPoint().value.Quality = 2;
        } else if (values[7].equals("5")) {
            getMessage().getGpsPoint().value.Quality = 9;
        } else {
            getMessage().getGpsPoint().value.Quality = -1;
        }

        int satNums = (int) parseDouble(values[8]);
        // For quality 4 or 5 the satellite count goes to SolnL1SVs, otherwise to UsedSats. The
        // other field keeps its old value.
        if (getMessage().getGpsPoint().value.Quality == 4 || getMessage().getGpsPoint().value.Quality == 5) {
            getMessage().getGpsPoint().value.SolnL1SVs = satNums;
        } else {
            getMessage().getGpsPoint().value.UsedSats = satNums;
        }

        getMessage().getGpsPoint().value.PDop = parseDouble(values[9]);
        sendEvent(31106);
        sendEvent(31121);
        sendEvent(31119);
    }

    protected void parseRmc(String str) {
        String[] values = str.split(",|\\*");

        // Needs both the time in field 1 and the date in field 9. An active PPP fix keeps its own
        // time, so this returns early.
        if (values[1].equals("") || values[9].equals("") || this.hasFix)
            return;

        int hour = (int) parseDouble(values[1].substring(0, 2));
        int min = (int) parseDouble(values[1].substring(2, 4));
        int sec = (int) (parseDouble(values[1].substring(4)) + 0.5);

        // Unlike the VGK date, the day comes first here, as ddmmyy.
        int day = (int) parseDouble(values[9].substring(0, 2));
        int mon = (int) parseDouble(values[9].substring(2, 4));
        int year = 2000 + (int) parseDouble(values[9].substring(4));

        // Clamping and carrying work as in parseVgk: an invalid part still yields a Utc, but only
        // a valid time reaches CommManager.zdaTime.
        boolean valid = true;

        if (year < 1981) {
            year = 1981;
            valid = false;
        }

        if (year > 2100) {
            year = 2100;
            valid = false;
        }

        if (mon < 1) {
            mon = 1;
            valid = false;
        }

        if (mon > 12) {
            mon = 12;
            valid = false;
        }

        if (day < 1) {
            day = 1;
            valid = false;
        }

        if (day > 31) {
            day = 20;
            valid = false;
        }

        if (hour < 0) {
            hour = 0;
            valid = false;
        }

        if (hour > 24) {
            hour = 20;
            valid = false;
        }

        if (min < 0) {
            min = 0;
            valid = false;
        }

        if (min > 60) {
            min = 20;
            valid = false;
        }

        if (sec < 0) {
            sec = 0;
            valid = false;
        }

        if (sec > 60) {
            sec = 20;
            valid = false;
        }

        boolean addDay = false;

        if (sec == 60) {
            sec = 0;
            min++;
        }

        if (min == 60) {
            min = 0;
            hour++;
        }

        if (hour == 24) {
            hour = 0;
            addDay = true;
        }

        getMessage().getGpsPoint().value.Utc = new Date(year - 1900, mon - 1, day, hour, min, sec);
        if (addDay) {
            int realDay = getMessage().getGpsPoint().value.Utc.getDate();
            getMessage().getGpsPoint().value.Utc.setDate(realDay + 1);
        }

        if (valid) {
            CommManager.zdaTime = getMessage().getGpsPoint().value.Utc;
            sendEvent(31110);
        }
    }

    protected void parseVtg(String str) {
        String[] values = str.split("\\*|,");
        getMessage().getGpsPoint().value.AziTrueNorth = parseDouble(values[1]);
        getMessage().getGpsPoint().value.AziMagneticNorth = parseDouble(values[3]);
        // Field 7 is divided by 3.6, converting km/h to m/s, so 36 becomes 10.
        getMessage().getGpsPoint().value.Velocity = parseDouble(values[7]) / 3.6;
        sendEvent(31122);
    }

    protected void parseGst(String str) {
        String[] values = str.split("\\*|,");

        // QBOX8 and QBOX8_U devices never take RMS values from this sentence. For other devices,
        // fields 6, 7 and 8 fill XRms, YRms and HRms.
        if (CommManager.getGps().deviceType != com.meldara.communication.object.EnumDeviceType.QBOX8
                && CommManager.getGps().deviceType != com.meldara.communication.object.EnumDeviceType.QBOX8_U) {
            getMessage().getGpsPoint().value.XRms = parseDouble(values[6]);
            getMessage().getGpsPoint().value.YRms = parseDouble(values[7]);
            getMessage().getGpsPoint().value.HRms = parseDouble(values[8]);
            sendEvent(31120);
        }
    }

    protected void parseZda(String str) {
        String[] values = str.split(",|\\*");

        // Needs more than six fields and a non-empty time field. The year in field 4 is a full
        // year, so no 2000 offset is added.
        if (values == null || values.length <= 6 || values[1].equals("") || this.hasFix) {
            return;
        }

        int day = (int) parseDouble(values[2]);
        int mon = (int) parseDouble(values[3]);
        int year = (int) parseDouble(values[4]);

        // The time is split at fixed positions: "123456.70" gives hour 12, minute 34 and second
        // 56.7, which rounds to 57.
        String[] hms = new String[3];
        hms[0] = values[1].substring(0, 2);
        hms[1] = values[1].substring(2, 4);
        hms[2] = values[1].substring(4);

        int hour = (int) parseDouble(hms[0]);
        int min = (int) parseDouble(hms[1]);
        int sec = (int) (parseDouble(hms[2]) + 0.5);

        boolean valid = true;

        if (year < 1981) {
            year = 1981;
            valid = false;
        }

        if (year > 2100) {
            year = 2100;
            valid = false;
        }

        if (mon < 1) {
            mon = 1;
            valid = false;
        }

        if (mon > 12) {
            mon = 12;
            valid = false;
        }

        if (day < 1) {
            day = 1;
            valid = false;
        }

        if (day > 31) {
            day = 20;
            valid = false;
        }

        if (hour < 0) {
            hour = 0;
            valid = false;
        }

        if (hour > 24) {
            hour = 20;
            valid = false;
        }

        if (min < 0) {
            min = 0;
            valid = false;
        }

        if (min > 60) {
            min = 20;
            valid = false;
        }

        if (sec < 0) {
            sec = 0;
            valid = false;
        }

        if (sec > 60) {
            sec = 20;
            valid = false;
        }

        boolean addDay = false;

        if (sec == 60) {
            sec = 0;
            min++;
        }

        if (min == 60) {
            min = 0;
            hour++;
        }

        if (hour == 24) {
            hour = 0;
            addDay = true;
        }

        getMessage().getGpsPoint().value.Utc = new Date(year - 1900, mon - 1, day, hour, min, sec);
        if (addDay) {
            int realDay = getMessage().getGpsPoint().value.Utc.getDate();
            getMessage().getGpsPoint().value.Utc.setDate(realDay + 1);
        }

        if (valid) {
            CommManager.zdaTime = getMessage().getGpsPoint().value.Utc;
            sendEvent(31110);
        }
    }

    protected void parseGsa(String str) {
        String[] values = str.split(",|\\*");
        try {
            // After splitting on '*', the checksum is the last element, so the three before it are
            // PDOP, HDOP and VDOP however many satellite fields come first.
            getMessage().getGpsPoint().value.PDop = parseDouble(values[values.length - 4]);
            getMessage().getGpsPoint().value.HDop = parseDouble(values[values.length - 3]);
            getMessage().getGpsPoint().value.VDop = parseDouble(values[values.length - 2]);
        } catch (Exception ex) {
            CommLogger.writeLog("commlibErr.txt",
                    ByteUtil.formatCurrentDate("yyMMddHHmmss") + "**********ParseGSA" + ex.getMessage() + "\r\n" + ex.getStackTrace() + "\r\n");
        }

        // Both events are sent even when parsing failed, leaving the DOP values as before or
        // partly updated.
        sendEvent(31121);
        sendEvent(31119);
    }

    protected void parseGga(String str) {
        String[] values = str.split(",|\\*");

        // GGA carries only the time of day. The date is taken from the current Utc, or 1981-01-01
        // if none exists yet, and then checked and carried like the other time parsers.
        if (!values[1].equals("")) {
            int hour = (int) parseDouble(values[1].substring(0, 2));
            int min = (int) parseDouble(values[1].substring(2, 4));
            int sec = (int) (parseDouble(values[1].substring(4)) + 0.5);

            int day = 1;
            int mon = 1;
            int year = 1981;

            if (getMessage().getGpsPoint().value.Utc != null) {
                year = getMessage().getGpsPoint().value.Utc.getYear() + 1900;
                mon = getMessage().getGpsPoint().value.Utc.getMonth() + 1;
                day = getMessage().getGpsPoint().value.Utc.getDate();
            }

            boolean valid = true;

            if (year < 1981) {
                year = 1981;
                valid = false;
            }

            if (year > 2100) {
                year = 2100;
                valid = false;
            }

            if (mon < 1) {
                mon = 1;
                valid = false;
            }

            if (mon > 12) {
                mon = 12;
                valid = false;
            }

            if (day < 1) {
                day = 1;
                valid = false;
            }

            if (day > 31) {
                day = 20;
                valid = false;
            }

            if (hour < 0) {
                hour = 0;
                valid = false;
            }

            if (hour > 24) {
                hour = 20;
                valid = false;
            }

            if (min < 0) {
                min = 0;
                valid = false;
            }

            if (min > 60) {
                min = 20;
                valid = false;
            }

            if (sec < 0) {
                sec = 0;
                valid = false;
            }

            if (sec > 60) {
                sec = 20;
                valid = false;
            }

            boolean addDay = false;

            if (sec == 60) {
                sec = 0;
                min++;
            }

            if (min == 60) {
                min = 0;
                hour++;
            }

            if (hour == 24) {
                hour = 0;
                addDay = true;
            }

            // Because the date comes from the previous Utc, an addDay carry here also advances the
            // stored date, and the next GGA builds on it.
            getMessage().getGpsPoint().value.Utc = new Date(year - 1900, mon - 1, day, hour, min, sec);
            if (addDay) {
                int realDay = getMessage().getGpsPoint().value.Utc.getDate();
                getMessage().getGpsPoint().value.Utc.setDate(realDay + 1);
            }

            if (valid) {
                CommManager.zdaTime = getMessage().getGpsPoint().value.Utc;
                sendEvent(31110);
            }
        }

        if (values[2].equals("")) {
            getMessage().getGpsPoint().value.B = 0;
        } else {
            // Latitude is converted from the degrees-and-minutes field to radians and negated for
            // a south hemisphere letter in either case. Longitude does the same for west. An empty
            // field gives 0.
            getMessage().getGpsPoint().value.B = ByteUtil.dmsToRadians(values[2], true);
            if (values[3].equals("s") || values[3].equals("S")) {
                getMessage().getGpsPoint().value.B = -getMessage().getGpsPoint().value.B;
            }
        }

        if (values[4].equals("")) {
            getMessage().getGpsPoint().value.L = 0;
        } else {
            getMessage().getGpsPoint().value.L = ByteUtil.dmsToRadians(values[4], false);
            if (values[5].equals("w") || values[5].equals("W")) {
                getMessage().getGpsPoint().value.L = -getMessage().getGpsPoint().value.L;
            }
        }

        // Height starts from field 9 and has field 11 added below, so H is their sum: 30.0 and
        // 20.5 give 50.5.
        getMessage().getGpsPoint().value.H = values[9].equals("") ? 0 : ByteUtil.parseDouble(values[9]);
        // Quality depends on both the fix code and the station id in field 14; see mapQuality.
        getMessage().getGpsPoint().value.Quality = mapQuality(values[6], values[14]);

        getMessage().getGpsPoint().value.UsedSats = (int) parseDouble(values[7]);

        // SolnL1SVs is reset because GGA reports only a used-satellite count.
        getMessage().getGpsPoint().value.SolnL1SVs = 0;

        getMessage().getGpsPoint().value.Undulation = parseDouble(values[11]);
        getMessage().getGpsPoint().value.DiffAge = (float) parseDouble(values[13]);
        getMessage().getGpsPoint().value.H += getMessage().getGpsPoint().value.Undulation;
        getMessage().getGpsPoint().value.DiffStationID = values[14];

        // HDOP from field 8 is taken only for Qbox and SYSTEM devices; other devices rely on
        // parseGsa.
        if (CommManager.isQbox(CommManager.getGps().deviceType) || CommManager.getGps().deviceType == com.meldara.communication.object.EnumDeviceType.SYSTEM) {
            getMessage().getGpsPoint().value.HDop = parseDouble(values[8]);
            sendEvent(31119);
        }

        sendEvent(31106);
    }

    /**
     * Reads len bits starting at bit offset start, counting from the most significant bit of
     * bytes[0], and sign-extends them. For bytes {0xB0}, start 0 and len 4, one byte is loaded,
     * shifted left by 56 and then right by 60 to give 11. Its top bit is set, so OR-ing -1 << 4
     * gives -5. startBit + len must not exceed 64.
     */
    private final long readSignedBits(byte[] bytes, int start, int len) {
        int startByte = start / 8;
        int startBit = start % 8;
        int byteLength = (startBit + len + 7) / 8;

        long result = 0;
        for (int i = 0; i < byteLength; i++)
            result = (result << 8) | ((long) bytes[startByte + i] & 0xFF);

        result = (result << (64 - byteLength * 8 + startBit)) >>> (64 - len);

        if ((result & (1L << (len - 1))) >= 1L) {
            result |= -1L << len;
        }
        return result;
    }

    /**
     * Same extraction without sign extension. The unsigned right shift clears every bit above the
     * field.
     */
    private final long readUnsignedBits(byte[] bytes, int start, int len) {
        int startByte = start / 8;
        int startBit = start % 8;
        int byteLength = (startBit + len + 7) / 8;

        long result = 0;
        for (int i = 0; i < byteLength; i++) {
            result = (result << 8) | ((long) bytes[startByte + i] & 0xFF);
        }
        result = (result << (64 - byteLength * 8 + startBit)) >>> (64 - len);
        return result;
    }

    /**
     * Computes a 24-bit CRC over the first size bytes, most significant bit first. The polynomial
     * constant includes bit 24, so each xor clears that bit and the value stays within 24 bits.
     */
    private int crc24(long size, byte[] buf) {
        int crc = 0x00;
        for (int i = 0; i < size; i++) {
            crc ^= (buf[i] & 0xFF) << 16;
            for (int j = 0; j < 8; j++) {
                crc <<= 1;
                if ((crc & 0x1000000) > 0)
                    crc ^= 0x1864CFB;
            }
        }
        return crc;
    }

    /**
     * Scans receivedBytes for RTCM frames of types 1021 and 1023 and removes each one found. A
     * frame is kept in rtcm1021Data or rtcm1023Data only if its CRC matches. Returns true when at
     * least one verified frame was stored. An incomplete frame ends the scan and moves it, with
     * everything after it, into leftoverBytes. Synchronized with decodeRtcm on this object.
     */
    public synchronized boolean extractRtcm(ArrayList<Byte> receivedBytes, ArrayList<Byte> leftoverBytes) {
        boolean hasRtcmInfo = false;
        boolean haltFlag = false;

        int receivedBytesLength = receivedBytes.size();
        if (receivedBytesLength == 0)
            return false;

        int k = 0;
        // k + 4 must lie inside the list, because the header check reads up to byte k + 4.
        while (k < receivedBytesLength - 4) {
            // A frame starts with 0xD3 followed by a byte whose upper six bits are zero. The
            // message number is the 12 bits after the 3-byte header.
            if (((receivedBytes.get(k) & 0xFF) == 0xD3) && ((receivedBytes.get(k + 1) & 0xFF) >> 2 == 0)) {
                int messageType = ((receivedBytes.get(k + 3) & 0xFF) << 4) |
                        ((receivedBytes.get(k + 4) & 0xFF) >> 4);

                if (messageType == 1021) {
                    // The payload length is 10 bits, taken from the low two bits of byte 1 and all
                    // of byte 2. The frame adds 3 header bytes and 3 CRC bytes, so a length of 100
                    // needs 106 bytes from k.
                    int rtcmDataLength = ((receivedBytes.get(k + 1) & 0x03) << 8) | (receivedBytes.get(k + 2) & 0xFF);
                    if (k + rtcmDataLength + 6 > receivedBytesLength) {
                        haltFlag = true;
                        break;
                    }
                    rtcm1021Data = new byte[rtcmDataLength + 6];
                    if (rtcm1021Data != null) {
                        ByteUtil.copyToBytes(receivedBytes, k, rtcm1021Data, 0, rtcm1021Data.length);

                        for (int size = 0; size < rtcm1021Data.length; size++)
                            receivedBytes.remove(k);
                        // The bytes after the frame now start at k.
                        receivedBytesLength = receivedBytes.size();

                        // The CRC is in the last three bytes and covers the header plus payload.
                        // For a length of 100, bytes 103 to 105 are checked against the CRC of
                        // bytes 0 to 102.
                        int crc = ((rtcm1021Data[rtcmDataLength + 3] & 0xFF) << 16) | ((rtcm1021Data[rtcmDataLength + 4] & 0xFF) << 8) | ((rtcm1021Data[rtcmDataLength + 5] & 0xFF));
                        if (crc24(rtcmDataLength + 3, rtcm1021Data) != crc) {
                            rtcm1021Data = null;
                        } else {
                            hasRtcmInfo = true;
                        }
                    }

                    // Steps back so the k++ below revisits index k, which now holds the first byte
                    // after the removed frame.
                    k--;
                } else if (messageType == 1023) {
                    int rtcmDataLength = ((receivedBytes.get(k + 1) & 0x03) << 8) | (receivedBytes.get(k + 2) & 0xFF);
                    if (k + rtcmDataLength + 6 > receivedBytesLength) {
                        haltFlag = true;
                        break;
                    }
                    rtcm1023Data = new byte[rtcmDataLength + 6];
                    if (rtcm1023Data != null) {
                        // Same extraction and CRC check as for 1021, storing into rtcm1023Data.
                        ByteUtil.copyToBytes(receivedBytes, k, rtcm1023Data, 0, rtcm1023Data.length);
                        for (int size = 0; size < rtcm1023Data.length; size++)
                            receivedBytes.remove(k);
                        // The bytes after the frame now start at k.
                        receivedBytesLength = receivedBytes.size();
                        int crc = ((rtcm1023Data[rtcmDataLength + 3] & 0xFF) << 16) | ((rtcm1023Data[rtcmDataLength + 4] & 0xFF) << 8) | ((rtcm1023Data[rtcmDataLength + 5] & 0xFF));
                        if (crc24(rtcmDataLength + 3, rtcm1023Data) != crc) {
                            rtcm1023Data = null;
                        } else {
                            hasRtcmInfo = true;
                        }
                    }
                    k--;
                }
            }
            // Bytes that start no wanted frame, including frames of other message types, stay in
            // place and are passed over one at a time.
            k++;
        }

        // add lefted bytes
        if (haltFlag) {
            // Reached only for an incomplete frame. The tail from k onward is handed to the caller
            // and removed from receivedBytes.
            leftoverBytes.addAll(receivedBytes.subList(k, receivedBytes.size()));
            ByteUtil.removeRange(receivedBytes, k, receivedBytes.size() - k);
        }

        return hasRtcmInfo;
    }

    /**
     * Decodes whichever stored frames are present: 1021 into the protocol state and 1023 into the
     * receiver buffer. Each is cleared afterwards, even on failure, so a frame is decoded once.
     * Bit positions start at 36, past the 3-byte header and the 12-bit message number, and advance
     * by each field's width in turn, so resizing one field shifts every later one.
     */
    public synchronized void decodeRtcm() {
        if (rtcm1021Data != null) {
            try {
                int curBitPos = 36;
                // The 5-bit length is followed by that many 8-bit characters, so a length of 4
                // consumes 5 + 32 bits.
                int sourceNameLength = (int) readUnsignedBits(rtcm1021Data, curBitPos, 5);
                curBitPos += 5;
                getMessage().getProtocolState().value.sourceName = new char[sourceNameLength];
                for (int i = 0; i < sourceNameLength; i++) {
                    getMessage().getProtocolState().value.sourceName[i] = (char) readUnsignedBits(rtcm1021Data, curBitPos, 8);
                    curBitPos += 8;
                }

                int targetNameLength = (int) readUnsignedBits(rtcm1021Data, curBitPos, 5);
                curBitPos += 5;
                getMessage().getProtocolState().value.targetName = new char[targetNameLength];
                for (int i = 0; i < targetNameLength; i++) {
                    getMessage().getProtocolState().value.targetName[i] = (char) readUnsignedBits(rtcm1021Data, curBitPos, 8);
                    curBitPos += 8;
                }

                getMessage().getProtocolState().value.systemId = (int) readUnsignedBits(rtcm1021Data, curBitPos, 8);
                curBitPos += 8;
                getMessage().getProtocolState().value.transformationIndicator = (int) readUnsignedBits(rtcm1021Data, curBitPos, 10);
                curBitPos += 10;
                getMessage().getProtocolState().value.plateNumber = (int) readUnsignedBits(rtcm1021Data, curBitPos, 5);
                curBitPos += 5;
                getMessage().getProtocolState().value.computationIndicator = (int) readUnsignedBits(rtcm1021Data, curBitPos, 4);
                curBitPos += 4;
                getMessage().getProtocolState().value.heightIndicator = (int) readUnsignedBits(rtcm1021Data, curBitPos, 2);
                curBitPos += 2;
                // Raw integers are scaled as they are read: the signed latitude origin is doubled,
                // and a raw dx of 1500 becomes 1.5.
                getMessage().getProtocolState().value.originLat = (int) (2 * readSignedBits(rtcm1021Data, curBitPos, 19));
                curBitPos += 19;
                getMessage().getProtocolState().value.originLon = (int) (2 * readSignedBits(rtcm1021Data, curBitPos, 20));
                curBitPos += 20;
                getMessage().getProtocolState().value.extentLat = (int) (2 * readUnsignedBits(rtcm1021Data, curBitPos, 14));
                curBitPos += 14;
                getMessage().getProtocolState().value.extentLon = (int) (2 * readUnsignedBits(rtcm1021Data, curBitPos, 14));
                curBitPos += 14;
                getMessage().getProtocolState().value.dx = 0.001 * readSignedBits(rtcm1021Data, curBitPos, 23);
                curBitPos += 23;
                getMessage().getProtocolState().value.dy = 0.001 * readSignedBits(rtcm1021Data, curBitPos, 23);
                curBitPos += 23;
                getMessage().getProtocolState().value.dz = 0.001 * readSignedBits(rtcm1021Data, curBitPos, 23);
                curBitPos += 23;
                getMessage().getProtocolState().value.rx = 0.00002 * readSignedBits(rtcm1021Data, curBitPos, 32);
                curBitPos += 32;
                getMessage().getProtocolState().value.ry = 0.00002 * readSignedBits(rtcm1021Data, curBitPos, 32);
                curBitPos += 32;
                getMessage().getProtocolState().value.rz = 0.00002 * readSignedBits(rtcm1021Data, curBitPos, 32);
                curBitPos += 32;
                getMessage().getProtocolState().value.ds = 0.00001 * readSignedBits(rtcm1021Data, curBitPos, 25);
                curBitPos += 25;
                getMessage().getProtocolState().value.addAs = 0.001 * readUnsignedBits(rtcm1021Data, curBitPos, 24);
                curBitPos += 24;
                getMessage().getProtocolState().value.addBs = 0.001 * readUnsignedBits(rtcm1021Data, curBitPos, 25);
                curBitPos += 25;
                getMessage().getProtocolState().value.addAt = 0.001 * readUnsignedBits(rtcm1021Data, curBitPos, 24);
                curBitPos += 24;
                getMessage().getProtocolState().value.addBt = 0.001 * readUnsignedBits(rtcm1021Data, curBitPos, 25);
                curBitPos += 25;
                getMessage().getProtocolState().value.horizontalQuality = (int) readUnsignedBits(rtcm1021Data, curBitPos, 3);
                curBitPos += 3;
                getMessage().getProtocolState().value.verticalQuality = (int) readUnsignedBits(rtcm1021Data, curBitPos, 3);

                // The event is posted only when every field decoded without an exception.
                sendEvent(31126);
            } catch (Exception ex) {
                CommLogger.writeLog("commlibErr.txt",
                        ByteUtil.formatCurrentDate("yyMMddHHmmss") + "**********Parse_rtcm1021" + ex.getMessage() + "\r\n" + ex.getStackTrace() + "\r\n");
            } finally {
                rtcm1021Data = null;
            }
        }

        if (rtcm1023Data != null) {
            try {
                int curBitPos = 36;
                getMessage().getReceiverBuffer().value.systemId = (int) readUnsignedBits(rtcm1023Data, curBitPos, 8);
                curBitPos += 8;
                getMessage().getReceiverBuffer().value.horizontalShiftFlag = readUnsignedBits(rtcm1023Data, curBitPos, 1) == 1;
                curBitPos += 1;
                getMessage().getReceiverBuffer().value.verticalShiftFlag = readUnsignedBits(rtcm1023Data, curBitPos, 1) == 1;
                curBitPos += 1;
                getMessage().getReceiverBuffer().value.originLat = 0.5 * readSignedBits(rtcm1023Data, curBitPos, 21);
                curBitPos += 21;
                getMessage().getReceiverBuffer().value.originLon = 0.5 * readSignedBits(rtcm1023Data, curBitPos, 22);
                curBitPos += 22;
                getMessage().getReceiverBuffer().value.extentLat = 0.5 * readUnsignedBits(rtcm1023Data, curBitPos, 12);
                curBitPos += 12;
                getMessage().getReceiverBuffer().value.extentLon = 0.5 * readUnsignedBits(rtcm1023Data, curBitPos, 12);
                curBitPos += 12;
                getMessage().getReceiverBuffer().value.meanLatOffset = 0.001 * readSignedBits(rtcm1023Data, curBitPos, 8);
                curBitPos += 8;
                getMessage().getReceiverBuffer().value.meanLonOffset = 0.001 * readSignedBits(rtcm1023Data, curBitPos, 8);
                curBitPos += 8;
                getMessage().getReceiverBuffer().value.meanHeightOffset = 0.01 * readSignedBits(rtcm1023Data, curBitPos, 15);
                curBitPos += 15;
                // Sixteen residual groups of three signed 9-bit values, 27 bits each, are read at
                // computed offsets. 16 × 27 = 432 bits, which the line after the loop skips in one
                // step.
                for (int i = 0; i < 16; i++) {
                    Rtcm1023Entry entry = new Rtcm1023Entry();
                    entry.latResidual = 0.00003 * readSignedBits(rtcm1023Data, curBitPos + i * 27, 9);
                    entry.lonResidual = 0.00003 * readSignedBits(rtcm1023Data, curBitPos + i * 27 + 9, 9);
                    entry.heightResidual = 0.001 * readSignedBits(rtcm1023Data, curBitPos + i * 27 + 18, 9);
                    // Entries are written into the existing residuals array, which must already
                    // have at least 16 slots.
                    getMessage().getReceiverBuffer().value.residuals[i] = entry;
                }
                curBitPos += 432;
                getMessage().getReceiverBuffer().value.horizontalInterpolation = (int) readUnsignedBits(rtcm1023Data, curBitPos, 2);
                curBitPos += 2;
                getMessage().getReceiverBuffer().value.verticalInterpolation = (int) readUnsignedBits(rtcm1023Data, curBitPos, 2);
                curBitPos += 2;
                getMessage().getReceiverBuffer().value.horizontalQuality = (int) readUnsignedBits(rtcm1023Data, curBitPos, 3);
                curBitPos += 3;
                getMessage().getReceiverBuffer().value.verticalQuality = (int) readUnsignedBits(rtcm1023Data, curBitPos, 3);
                curBitPos += 3;
                getMessage().getReceiverBuffer().value.mjd = (int) readUnsignedBits(rtcm1023Data, curBitPos, 16);

                sendEvent(31127);
            } catch (Exception ex) {
                CommLogger.writeLog("commlibErr.txt",
                        ByteUtil.formatCurrentDate("yyMMddHHmmss") + "**********Parse_rtcm1023" + ex.getMessage() + "\r\n" + ex.getStackTrace() + "\r\n");
            } finally {
                rtcm1023Data = null;
            }
        }
    }

    /**
     * Converts the receiver's fix code into this library's quality value. Codes 0, 1, 4, 5, 7 and
     * 9 pass through unchanged and 6 becomes 2. Code 2 gives 2 or 9, and 3, 8 and any other code
     * give -1.
     */
    public static int mapQuality(String qualityCode, String diffId) {
        int originQuality = ByteUtil.parseInt(qualityCode);

        switch (originQuality) {
            case 0:
                return 0;
            case 1:
                return 1;
            case 2:
                // HPC: only when HPC is not connected and a station id is given,
                // a known HPC station id maps to quality 9
                if (HpcDiffManager.getInstance().isConnected() || TextUtils.isEmpty(diffId)) {
                    return 2;
                }

                // check id
                for (String hpcId : hpcIdCodes) {
                    if (hpcId.equals(diffId)) {
                        return 9;
                    }
                }

                return 2;
            case 4:
                return 4;
            case 5:
                return 5;
            case 6:
                return 2;
            case 7:
                return 7;
            case 9:
                return 9;
            default:
                return -1;
        }
    }
}

/*
 * Decodes a receiver's framed binary records and NMEA text into the shared point, satellite and
 * status stores, and builds command packets that switch its outputs. analyze checks each 0x02…0x03
 * frame, joins the pages of type-0x40 frames and passes them to dispatchFrame, which keeps the
 * newest record of each type in a field; process decodes and nulls those fields, so it must follow
 * analyze. requestStatus and readConfig put CommManager.syncLock in Command mode and poll the
 * connection for replies directly. The status bits they store decide which health commands
 * configure sends and how dispatchFrame sizes some records.
 */
package com.meldara.communication;

import android.os.Handler;

import com.meldara.communication.CommandPacker.GsofOutputSetting;
import com.meldara.communication.CommandPacker.GsofOutputSetting.GsofType;
import com.meldara.communication.CommandPacker.MessageType;
import com.meldara.communication.CommandPacker.OutputInterval;
import com.meldara.communication.CommandPacker.OutputSetting;
import com.meldara.communication.object.GpsPoint;
import com.meldara.communication.object.Satellite;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;

/**
 * Receives its message store as a FilteredPointSource; normalizePoint and applySettings cast
 * getMessage() back to that type to reach its pending flag, so the store passed in the constructor
 * must stay of that type.
 */
class ProtocolTrimble extends GpsProtocol implements DeviceEventListener {

    /**
     * Port used by every output command except those in applySettings, which target port 2.
     */
    public byte msgOption = 1;                         //  输出数据的端口

    /**
     * The FilteredPointSource created here is handed to the superclass as the message store that
     * the decoding methods later cast getMessage() back to.
     */
    public ProtocolTrimble(Communication connection, Handler handler) {
        super(new FilteredPointSource(), connection, handler);
    }

    /**
     * Queries receiver status once and stores capability bits from the reply in the altitude
     * record. Returns true only if a status reply with the right end byte arrives within about 3 s
     * of the write; returns false if the connection is closed, the line never goes idle, or no
     * reply comes.
     */
    public boolean requestStatus() {
        if (!getConnection().isOpen())
            return false;
        // All output on msgOption is turned off first so the reply is not buried among streaming
        // records.
        clearData();
        // The mode is saved only for the early exit below; every later exit sets Data rather than
        // restoring it.
        ReadStatus.DataMode prevMode = CommManager.syncLock.getMode();
        CommManager.syncLock.setMode(ReadStatus.DataMode.Command);
        if (!waitForIdle(500)) {
            CommManager.syncLock.setMode(prevMode);
            return false;
        }
        // 0x4A 状态查询，应答帧类型为 0x4B
        byte[] packet = CommandPacker.buildCommand((byte) 74, new byte[]{0x01});
        // Rebuilt through a byte list in the same way readConfig joins two queries; here only one
        // query is added.
        ArrayList<Byte> buf = new ArrayList<>();
        ByteUtil.addBytes(buf, packet);
        packet = ByteUtil.toByteArray(buf);
        buf = new ArrayList<>();
        byte[] rec = new byte[1024];
        // The loop body runs once, so there is a single write and no resend.
        for (int r = 0; r < 1; r++) {
            buf.clear();
            getConnection().write(packet, 0, packet.length);
            try {
                Thread.sleep(200);
            } catch (InterruptedException e) {
                CommLogger.logException(e);
            }
            // The 3000 ms read window starts after the 200 ms pause that follows the write, and
            // ends early if the connection closes.
            long startTime = System.currentTimeMillis();
            while (connection.isOpen() && System.currentTimeMillis() - startTime < 1000 * 3) {
                int count = getConnection().read(rec, 0, rec.length);
                // A zero or negative count is treated as no data: wait 200 ms and poll again.
                if (count < 1) {
                    try {
                        Thread.sleep(200);
                    } catch (InterruptedException e) {
                        CommLogger.logException(e);
                    }
                    continue;
                }

                ByteUtil.addBytes(buf, Arrays.copyOfRange(rec, 0, count));
                // At least four bytes are needed before the length byte at index 3 can be read.
                while (buf.size() > 3) {
                    if (buf.get(0) != (byte) 0x02) {
                        buf.remove(0);
                        continue;
                    }
                    // A frame is start, status, type and length bytes, then the payload, a
                    // checksum and the 0x03 end byte, so it spans the length byte plus 6; a length
                    // byte of 0x20 gives a 38-byte frame whose end byte is at index 37.
                    int parseSize = ((buf.get(3)) & 0xFF) + 6;
                    // Frames of any other type lose only their first byte, so a reply that begins
                    // inside their bytes is still found by the next 0x02 search.
                    if (buf.get(2) != (byte) 75) {
                        buf.remove(0);
                        continue;
                    }
                    // A partial reply stays buffered until later reads complete it.
                    if (buf.size() < parseSize)
                        break;
                    // Only the end byte is tested here; analyze also sums the bytes.
                    if (buf.get(parseSize - 1) == (byte) 0x03) {
                        // Indexes count from the 0x02 start byte. Bit 4 of byte 17 sets longFrames
                        // and bit 7 sets fallback, so a value of 0x90 sets both and 0x10 sets only
                        // longFrames.
                        int data = (buf.get(17)) & 0xFF;
                        getMessage().getAltitudeData().value.longFrames = (data & (1 << 4)) == 1 << 4;
                        getMessage().getAltitudeData().value.fallback = (data & 1 << 7) == 1 << 7;
                        data = (buf.get(18)) & 0xFF;
                        // The sense is inverted here: sbasEnabled becomes true when bit 4 of byte
                        // 18 is clear.
                        getMessage().getAltitudeData().value.sbasEnabled = (data & (1 << 4)) != 1 << 4;
                        data = (buf.get(19)) & 0xFF;
                        // Bit 0 of byte 19 gives dualFreq and bit 2 of byte 23 gives gpsFlag;
                        // configure reads these flags to decide which health commands it may send.
                        getMessage().getAltitudeData().value.dualFreq = (data & (1 << 0)) == 1 << 0;
                        data = (buf.get(23)) & 0xFF;
                        getMessage().getAltitudeData().value.gpsFlag = (data & (1 << 2)) == 1 << 2;
                        ByteUtil.removeRange(buf, 0, parseSize);
                        CommManager.syncLock.setMode(ReadStatus.DataMode.Data);
                        return true;
                    }

                    // With a wrong end byte the whole span given by the length byte is discarded,
                    // not just the start byte.
                    ByteUtil.removeRange(buf, 0, parseSize);
                }

                // Pause between reads once the buffered bytes hold no complete status reply.
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    CommLogger.logException(e);
                }
            }
        }

        // Timeout or closed connection: the mode still returns to Data.
        CommManager.syncLock.setMode(ReadStatus.DataMode.Data);
        return false;
    }

    /**
     * Adjusts a point in place just before process fires its location event: while the store is
     * pending it pins the position to a latched value, then clears the fields that do not apply to
     * the point's Quality code.
     */
    private void normalizePoint(GpsPoint pt) {
        // 固定位置模式下沿用首次记录的坐标
        if (((FilteredPointSource) getMessage()).pending) {
            // While pending, the incoming point is latched into buffer whenever any stored
            // coordinate is still zero. Every point is then overwritten with the latched position
            // and given quality 7. applySettings clears pending.
            if (FilteredPointSource.buffer.latitude == 0 || FilteredPointSource.buffer.longitude == 0 ||
                    FilteredPointSource.buffer.height == 0) {
                FilteredPointSource.buffer.latitude = pt.B;
                FilteredPointSource.buffer.longitude = pt.L;
                FilteredPointSource.buffer.height = pt.H;
            }

            pt.B = FilteredPointSource.buffer.latitude;
            pt.L = FilteredPointSource.buffer.longitude;
            pt.H = FilteredPointSource.buffer.height;
            pt.Quality = 7;
        }

        // Quality 7 can come from the pending block above, a GGA quality field of 7 or bit 4 of
        // the time record's second flag byte; for it the satellite count, age and all three RMS
        // values are zeroed. Quality 1 keeps its RMS values but loses count and age.
        if (pt.Quality == 7) {
            pt.SolnL1SVs = 0;
            pt.DiffAge = 0;
            pt.XRms = 0;
            pt.YRms = 0;
            pt.HRms = 0;
        } else if (pt.Quality == 1) {
            pt.SolnL1SVs = 0;
            pt.DiffAge = 0;
        } else if (pt.Quality == 11 || pt.Quality == 10) {
            // Qualities 10 and 11 keep their count and RMS values and only lose the correction
            // age.
            pt.DiffAge = 0;
        } else if (pt.Quality == 4 || pt.Quality == 5 ||
                pt.Quality == 2) {
            // For qualities 2, 4 and 5 a zero age becomes 1, so such a point never reports age 0;
            // a nonzero age is left as parsed.
            if (pt.DiffAge == 0)
                pt.DiffAge = 1;
        }
    }



    /**
     * Scans the shared receive buffer in place for checked frames, removes each one found and
     * collects the pages of type-0x40 frames; bytes that do not start a valid frame are skipped by
     * index but left in the buffer. With passThrough on, the superclass sees the buffer twice:
     * before any frame is removed and again after the binary frames are gone.
     */
    @Override
    public void analyze(ValueHolder<ArrayList<Byte>> data) {
        if (passThrough)
            super.analyze(data);

        int i = 0;
        while (i < data.value.size()) {
            // Stops once fewer than 10 bytes remain from i; they wait in the buffer for the next
            // call.
            if (data.value.size() - i < 10)
                break;
            // Bytes before a 0x02 are stepped over, not removed.
            if (data.value.get(i) != (byte) 0x02) {
                i++;
                continue;
            }

            int parseSize = ((data.value.get(i + 3)) & 0xFF) + 6;
            // An incomplete frame at the tail ends the scan and stays buffered for the next call.
            if (data.value.size() < i + parseSize)
                break;
            // A 0x02 without the end byte at the computed position is treated as ordinary data.
            if (data.value.get(i + parseSize - 1) != (byte) 0x03) {
                i++;
                continue;
            }

            // The checksum is the sum of every byte from the status byte through the last payload
            // byte, modulo 256. For status 0x00, type 0x40, length 0x03 and payload 01 00 00 the
            // sum is 0x44, which must equal the byte just before 0x03.
            int byteSum = 0; //校验
            for (int j = i + 1; j < i + parseSize - 2; j++) {
                byteSum += (data.value.get(j)) & 0xFF;
            }

            byteSum %= 256;
            if (byteSum != ((data.value.get(i + parseSize - 2)) & 0xFF)) {
                i++;
                continue;
            }

            // The copy skips the seven leading bytes (0x02, status, type, length and the three
            // paging bytes read below) and the trailing checksum and 0x03. A 16-byte frame
            // therefore yields 7 bytes of GSOF records.
            // A frame with a length byte below 3 carries no records.
            byte[] frame = new byte[Math.max(parseSize - 9, 0)];
            ByteUtil.copyToBytes(data.value, i + 7, frame, 0, frame.length);
            int subType = (data.value.get(i + 2)) & 0xFF;
            // The first three payload bytes are read as the page set id, the page index and the
            // index at which the set is complete.
            int frameId = (data.value.get(i + 4)) & 0xFF, frameIndex = (data.value.get(i + 5)) & 0xFF, frameTotal = (data.value.get(i + 6)) & 0xFF;
            // The frame is removed before paging is handled, so i already points at the next byte
            // and the loop does not advance it.
            ByteUtil.removeRange(data.value, i, parseSize);
            // Valid frames of any other type are removed and dropped.
            if (subType == 0x40) {      //分包的 GSOF 数据
                // Index 0 starts a new set. If the completion index is also 0 the set is a single
                // page and is dispatched at once; with a completion index of 2, pages 1 and 2 must
                // follow with the same id.
                if (frameIndex == 0) {
                    this.frameId = frameId;
                    this.frameIndex = frameIndex;
                    this.frameTotal = frameTotal;
                    // Bytes left from a set that lost a page are dropped.
                    this.frameBuffer.clear();
                    ByteUtil.addBytes(this.frameBuffer, frame);
                    if (this.frameIndex == this.frameTotal) {
                        dispatchFrame(this.frameBuffer);
                        this.frameBuffer.clear();
                    }
                } else if (frameId == this.frameId) {
                    // A page that is not the next index is dropped while the partial set is kept;
                    // since every later page then fails the same test, the set only restarts at
                    // the next index-0 page.
                    if (frameIndex != this.frameIndex + 1) {
                        continue;
                    }
                    ByteUtil.addBytes(this.frameBuffer, frame);
                    this.frameIndex = frameIndex;
                    if (this.frameIndex == this.frameTotal) {
                        dispatchFrame(this.frameBuffer);
                        this.frameBuffer.clear();
                    }
                } else {
                    // A page of another id that is not index 0 drops the partial set.
                    this.frameBuffer.clear();
                }
            }
        }

        if (passThrough)
            super.analyze(data);

    }

    /**
     * Newest record of each type from dispatchFrame, with its type and length bytes kept at
     * indexes 0 and 1, so payload offsets in process start at 2. process decodes each non-null
     * field once and sets it back to null; a record that arrives twice before process runs keeps
     * only the later copy.
     */
    protected byte[] timeMsg = null;
    protected byte[] posMsg = null;
    protected byte[] velocityMsg = null;
    protected byte[] clockMsg = null;
    protected byte[] dopMsg = null;
    protected byte[] rmsMsg = null;
    protected byte[] svCountMsg = null;
    protected byte[] svInfoMsg = null;
    protected byte[] auxMsg = null;
    protected byte[] attitudeMsg = null;
    /**
     * Parts of the multi-system satellite record, gathered across frames until process decodes and
     * clears them all.
     */
    protected final ArrayList<byte[]> ephemerisParts = new ArrayList<byte[]>();
    /**
     * Set by any multi-system satellite record, by readConfig for a parsed version of 4.85 or
     * more, and by storeConfig; dispatchRecords uses it to request the multi-system form of
     * detailed satellite data.
     */
    private boolean highPrecision;
    /**
     * When true, NMEA text is handled as well: analyze and process call the superclass, process
     * parses GGA and GGK, and dispatchRecords asks for NMEA sentences instead of binary records
     * for most request types.
     */
    public boolean passThrough = true;
    /**
     * Joins the payloads of one paged set; cleared on a new set, on a page from a foreign id, and
     * after dispatch.
     */
    protected ArrayList<Byte> frameBuffer = new ArrayList<Byte>();
    /**
     * Id, index and completion index of the set being joined.
     */
    protected int frameId = 0, frameIndex = 0, frameTotal = 0;
    /**
     * Set after a GGK sentence is handled so that the next GGA parse leaves Quality as GGK set it;
     * that GGA parse clears the flag again.
     */
    public boolean skipGgaQuality = false;
    /**
     * 按数据类型拆分一组 GSOF 记录
     * @param frame
     */
    private void dispatchFrame(ArrayList<Byte> frame) {
        // Each record is a type byte, a length byte and that many payload bytes; msg keeps all of
        // them, so a position record with length 0x18 is 26 bytes. Splitting stops at the first
        // record that would run past the end.
        int i = 0;
        // Number of parts announced by the first multi-system record, taken from the low four bits
        // of its byte 3.
        int systems = 1;
        while (i < frame.size() - 1) {
            int dataType = (frame.get(i)) & 0xFF;            //数据类型
            int size = (frame.get(i + 1)) & 0xFF;              //获取数据长度
            // With longFrames set, a 0x22 record's length is taken as 256 more than its length
            // byte when the frame holds more than that many bytes; a length byte of 0x10 in a
            // 400-byte frame gives 272.
            if (dataType == 0x22 && getMessage().getAltitudeData().value.longFrames && frame.size() > size + 256)       //数据类型判断
                size += 256;
            // A truncated record ends parsing; the rest of the frame is dropped.
            if (i + size + 2 > frame.size())
                break;
            byte[] msg = new byte[size + 2];
            ByteUtil.copyToBytes(frame, i, msg, 0, size + 2);
            i += size + 2;
            // Unlisted types are skipped, their length already consumed.
            switch (dataType) {
                case 0x01:                //获取时间
                    timeMsg = msg;
                    break;
                case 0x02:        //获取位置
                    posMsg = msg;
                    break;
                case 0x05:        //ECEF速度
                    velocityMsg = msg;
                    break;
                case 0x06:        //时钟偏差
                    clockMsg = msg;
                    break;
                case 0x09:                //精度因子
                    dopMsg = msg;
                    break;
                case 0x0C:    //测量均方根
                    rmsMsg = msg;
                    break;
                case 0x21:        //可视卫星数量
                    svCountMsg = msg;
                    break;
                case 0x22:                //卫星信息
                    svInfoMsg = msg;
                    break;
                case 0x10:
                    auxMsg = msg;
                    break;
                case 0x23:
                    attitudeMsg = msg;
                    break;
                // highPrecision is set by this record alone. The first part fixes the part count;
                // a later part is kept only when its low nibble matches that count and its high
                // nibble does not exceed it, else it is skipped.
                case 0x30:        //多系统卫星信息
                    highPrecision = true;
                    if (ephemerisParts.size() == 0) {
                        systems = msg[3] & 0x0F;
                        ephemerisParts.add(msg);
                    } else {
                        int system = msg[3] & 0x0F;
                        int countIndx = msg[3] >> 4;
                        if (system != systems || countIndx > systems) {
                            continue;
                        } else
                            ephemerisParts.add(msg);
                    }
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    public void process() {
        // Turns the pending inputs into the shared point: GGA and GGK text first, then the
        // superclass, then each stored binary record in a fixed order, so binary values overwrite
        // NMEA values decoded in the same call. Each input is consumed and nulled even when it is
        // too short to decode. normalizePoint runs only if GGA, GGK, time, position or RMS data
        // was decoded.
        boolean locationUpdated = false;
        boolean ggkUpdated = false;
        // Without pppEnabled, hasFix is cleared here; while hasFix stays true, GGA and GGK are not
        // parsed and satellite counts leave UsedSats alone.
        if (!pppEnabled)
            hasFix = false;
        // Every call appends the current hasFix value to PPPTime.txt.
        writePppTime("is from ppp:" + hasFix + "\n");

        if (ggaData != null && passThrough && !hasFix) {                //处理ggadata数据
            try {
                String ggaText = new String(ggaData, 0, ggaData.length, "US-ASCII");
                // Splitting on commas and '*' puts the checksum in its own word; at least 15 words
                // are needed to reach the station id at index 14.
                String[] words = ggaText.split(",|\\*");
                if (words.length >= 15) {
                    //时间
                    if (!words[1].equals("")) {
                        String tmpStr = words[1];
                        // GGA carries no date, so the date comes from the previous point's Utc and
                        // defaults to 1981-01-01 when there is none.
                        int year = 1981, month = 1, day = 1;
                        int hour = (int) parseDouble(tmpStr.substring(0, 2));
                        int minute = (int) parseDouble(tmpStr.substring(2, 4));
                        // Seconds are rounded to the nearest whole: a time field of 123519.60
                        // gives 12, 35 and 20.
                        int second = (int) (parseDouble(tmpStr.substring(4)) + 0.5);
                        if (getMessage().getGpsPoint().value.Utc != null) {
                            year = getMessage().getGpsPoint().value.Utc.getYear() + 1900;
                            month = getMessage().getGpsPoint().value.Utc.getMonth() + 1;
                            day = getMessage().getGpsPoint().value.Utc.getDate();
                        }

                        // An out-of-range part is clamped and marks the time invalid; an invalid
                        // time is still stored in Utc but does not update zdaTime or send event
                        // 31110.
                        boolean valid = true;       //错误处理
                        if (year < 1981) {
                            year = 1981;
                            valid = false;
                        }
                        if (year > 2100) {
                            year = 2100;
                            valid = false;
                        }
                        if (month < 1) {
                            month = 1;
                            valid = false;
                        }
                        if (month > 12) {
                            month = 12;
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
                        if (minute < 0) {
                            minute = 0;
                            valid = false;
                        }
                        if (minute > 60) {
                            minute = 20;
                            valid = false;
                        }
                        if (second < 0) {
                            second = 0;
                            valid = false;
                        }
                        if (second > 60) {
                            second = 20;
                            valid = false;
                        }
                        boolean nextDay = false;          //跨天
                        // Rounding can carry: 23:59:59.7 becomes second 60, then minute 60, then
                        // hour 24, which is stored as 00:00:00 with the day advanced by one below.
                        if (second == 60) {
                            second = 0;
                            minute++;
                        }
                        if (minute == 60) {
                            minute = 0;
                            hour++;
                        }
                        if (hour == 24) {
                            hour = 0;
                            nextDay = true;
                        }
                        // The deprecated Date constructor reads these fields in the default time
                        // zone, and setDate past the month end rolls into the next month.
                        getMessage().getGpsPoint().value.Utc = new Date(year - 1900, month - 1, day, hour, minute, second);        //获取utc时间
                        if (nextDay) {
                            day = getMessage().getGpsPoint().value.Utc.getDate();
                            getMessage().getGpsPoint().value.Utc.setDate(day + 1);
                        }
                        if (valid) {
                            CommManager.zdaTime = getMessage().getGpsPoint().value.Utc;
                            sendEvent(31110);
                        }
                    }

                    //位置
                    if (words[2].equals("")) {
                        getMessage().getGpsPoint().value.B = 0;
                    } else {
                        // Latitude is converted with the latitude flag set; a south hemisphere
                        // letter in either case negates it.
                        getMessage().getGpsPoint().value.B = ByteUtil.dmsToRadians(words[2], true);
                        if (words[3].equals("s") || words[3].equals("S"))
                            getMessage().getGpsPoint().value.B *= -1.0;
                    }

                    //经度
                    if (words[4].equals("")) {
                        getMessage().getGpsPoint().value.L = 0;
                    } else {
                        // Longitude is converted with the flag clear; a west letter in either case
                        // negates it.
                        getMessage().getGpsPoint().value.L = ByteUtil.dmsToRadians(words[4], false);
                        if (words[5].equals("w") || words[5].equals("W"))
                            getMessage().getGpsPoint().value.L *= -1.0;
                    }
                    // Height starts as the GGA altitude, to which the geoid separation from word
                    // 11 is added further down; an empty altitude field starts from 0.
                    getMessage().getGpsPoint().value.H = words[9].equals("") ? 0 : ByteUtil.parseDouble(words[9]);
                                //解析方案类型
                    int qual;
                    if (words[6].equals("") || words[6].equals(" ") || words[6].equals("0"))		//未定位
                        qual = 0;
                    else if (words[6].equals("1") || words[6].equals("9"))		//SPS 解
                        qual = 1;
                    else if (words[6].equals("2") || words[6].equals("6"))		//差分解
                        qual = 2;
                    else if (words[6].equals("4"))								//固定解
                        qual = 4;
                    else if (words[6].equals("5"))								//浮点解
                        qual = 5;
                    else if (words[6].equals("7"))                                //手动输入位置固定解
                        qual = 7;
                    else
                        qual = -1;			                        //其他方案
                    // The satellite field feeds SolnL1SVs only for qualities 4, 5 and 7, and feeds
                    // UsedSats only while that is still 0, so counts from satellite records win.
                    if (qual > 2)
                        getMessage().getGpsPoint().value.SolnL1SVs = (int) parseDouble(words[7]);           //解析解的数量
                    if (getMessage().getGpsPoint().value.UsedSats == 0)                                //定位卫星数量
                        getMessage().getGpsPoint().value.UsedSats = (int) parseDouble(words[7]);
                    // Quality is left alone once after a GGK parse, which already set it.
                    if (!skipGgaQuality)
                        getMessage().getGpsPoint().value.Quality = qual;
                    else
                        skipGgaQuality = false;
                    getMessage().getGpsPoint().value.Undulation = parseDouble(words[11]);                     //获取ellips系统的大地水准面的高度
                    getMessage().getGpsPoint().value.H += getMessage().getGpsPoint().value.Undulation;
                    getMessage().getGpsPoint().value.DiffAge = (float) parseDouble(words[13]);            //差分龄期
                    getMessage().getGpsPoint().value.DiffStationID = words[14];                              //差分ID

                    locationUpdated = true;
                }
            } catch (Exception ex) {                               //记录异常
                CommLogger.writeLog("commlibErr.txt", ByteUtil.formatCurrentDate("yyMMddHHmmss") + "**********Parse_GGA" + ex.getMessage() + "\r\n" + ex.getStackTrace() + "\r\n");
            }
            // The sentence is discarded even when parsing threw.
            ggaData = null;
        }

        if (ggkData != null && passThrough && !hasFix) {
            try {
                // No word-count check is made: a sentence with fewer than nine fields throws
                // inside the try and is logged, yet ggkUpdated and skipGgaQuality are still set
                // after the finally block.
                String[] words = new String(ggkData, 0, ggkData.length, "US-ASCII").split(",|\\*");
                if (words[8].equals("") || words[8].equals(" ") || words[8].equals("0")) {		//未定位
                    getMessage().getGpsPoint().value.Quality = 0;
                } else if (words[8].equals("1"))			//SPS 解
                    getMessage().getGpsPoint().value.Quality = 1;
                else if (words[8].equals("2") || words[8].equals("6") || words[8].equals("8") || words[8].equals("9") || words[8].equals("10") || words[8].equals("12"))		//浮点解
                    getMessage().getGpsPoint().value.Quality = 5;
                else if (words[8].equals("3") || words[8].equals("7"))								//固定解
                    getMessage().getGpsPoint().value.Quality = 4;
                else if (words[8].equals("4") || words[8].equals("11") || words[8].equals("13"))								//差分解
                    getMessage().getGpsPoint().value.Quality = 2;
                else if (words[8].equals("5"))
                    getMessage().getGpsPoint().value.Quality = 9;
                else                                                            //其他方案
                    getMessage().getGpsPoint().value.Quality = -1;
            } catch (Exception ex) {
                CommLogger.writeLog("commlibErr.txt", ByteUtil.formatCurrentDate("yyMMddHHmmss") + "**********Parse_GGK" + ex.getMessage() + "\r\n" + ex.getStackTrace() + "\r\n");
            } finally {
                ggkData = null;

            }
            ggkUpdated = true;
            skipGgaQuality = true;
        }

        // The superclass runs between the NMEA and binary steps.
        if (passThrough)
            super.process();

        // Time record: bytes 2 to 5 are milliseconds of week, bytes 6 and 7 the week, byte 8 the
        // satellite count and bytes 9 and 10 two flag bytes, so more than 10 bytes are needed.
        if (timeMsg != null) {
            if (timeMsg.length > 10) {
                int msec = readInt(timeMsg, 2);
                int week = readShort(timeMsg, 6);
                TimeConverter.GpsTime t = new TimeConverter.GpsTime();
                // msec / 1000 is integer division, so 345600500 ms becomes 345600 seconds before
                // conversion.
                double value = msec / 1000;
                t.secondsOfWeek = value;
                t.fraction = value - t.secondsOfWeek;
                t.week = week;
                TimeConverter.CalendarDate d = TimeConverter.gpsToCalendar(t.copy());//gps 时间转换为格里高利时间
                //解析UTC时间
                getMessage().getGpsPoint().value.Utc = new Date((int) (d.year - 1900), (int) (d.month - 1), (int) d.day,
                        (int) d.hour, (int) d.minute, (int) d.second);
                CommManager.zdaTime = getMessage().getGpsPoint().value.Utc;
                sendEvent(31110);
                //GPS解决方案标志
                byte flags1 = timeMsg[9];
                byte flags2 = timeMsg[10];
                // The binary strings give masks 1, 16, 32, 64 and 128 for the first flag byte and
                // 1, 2, 4, 8 and 16 for the second.
                byte flags1Bit0 = (byte) (flags1 & Integer.parseInt("00000001", 2));
                byte flags1Bit4 = (byte) (flags1 & Integer.parseInt("00010000", 2));
                byte flags1Bit5 = (byte) (flags1 & Integer.parseInt("00100000", 2));
                byte flags1Bit6 = (byte) (flags1 & Integer.parseInt("01000000", 2));
                byte flags1Bit7 = (byte) (flags1 & Integer.parseInt("10000000", 2));
                byte flags2Bit0 = (byte) (flags2 & Integer.parseInt("00000001", 2));
                byte flags2Bit1 = (byte) (flags2 & Integer.parseInt("00000010", 2));
                byte flags2Bit2 = (byte) (flags2 & Integer.parseInt("00000100", 2));
                byte flags2Bit3 = (byte) (flags2 & Integer.parseInt("00001000", 2));
                byte flags2Bit4 = (byte) (flags2 & Integer.parseInt("00010000", 2));
                // Second-byte bit 0 clear gives 0 or 1 from first-byte bit 0, overridden to -1 by
                // any of first-byte bits 4 to 7. Bit 0 set gives 2 when bit 1 is clear; with bit 1
                // set, 4 only when bit 2 is set and bit 3 clear, else 5. Bit 4 then forces 7. A
                // second byte of 0x07 gives 4.
                if (flags2Bit0 == 0) {
                    if (flags1Bit0 == 0) {
                        getMessage().getGpsPoint().value.Quality = 0;      //未定位
                    } else {
                        getMessage().getGpsPoint().value.Quality = 1;
                    }

                    if (flags1Bit4 != 0 || flags1Bit5 != 0 || flags1Bit6 != 0 || flags1Bit7 != 0)
                        getMessage().getGpsPoint().value.Quality = -1;
                } else {
                    if (flags2Bit1 == 0) {
                        getMessage().getGpsPoint().value.Quality = 2;
                        getMessage().getGpsPoint().value.SolnL1SVs = timeMsg[8] & 0xFF;
                    } else {
                        if (flags2Bit2 == 0)
                            getMessage().getGpsPoint().value.Quality = 5;      //浮点解
                        else if (flags2Bit3 == 0)
                            getMessage().getGpsPoint().value.Quality = 4;
                        else
                            getMessage().getGpsPoint().value.Quality = 5;      //浮点解
                        getMessage().getGpsPoint().value.SolnL1SVs = timeMsg[8] & 0xFF;              //定位卫星数量
                    }

                    if (flags2Bit4 != 0)
                        getMessage().getGpsPoint().value.Quality = 7;
                }

                // locationUpdated is set even when the quality decoded is 0.
                locationUpdated = true;
            }
            timeMsg = null;
        }

        if (posMsg != null) {       //位置
            // Position record: latitude, longitude and height are doubles at 2, 10 and 18, stored
            // without conversion.
            if (posMsg.length >= 26) {
                getMessage().getGpsPoint().value.B = readDouble(posMsg, 2);
                getMessage().getGpsPoint().value.L = readDouble(posMsg, 10);
                getMessage().getGpsPoint().value.H = readDouble(posMsg, 18);
                locationUpdated = true;
            }
            posMsg = null;
        }

        if (velocityMsg != null) {              //ECEF速度
            // The first 16 payload bytes are skipped; N, E and Z are doubles at 18, 26 and 34.
            if (velocityMsg.length >= 42) {
                getMessage().getGpsPoint().value.N = readDouble(velocityMsg, 18);
                getMessage().getGpsPoint().value.E = readDouble(velocityMsg, 26);
                getMessage().getGpsPoint().value.Z = readDouble(velocityMsg, 34);
            }
            velocityMsg = null;
        }

        if (clockMsg != null) {
            // Three doubles at 2, 10 and 18 go to the clock data, followed by event 31123.
            if (clockMsg.length >= 26) {
                getMessage().getClockData().value.x = readDouble(clockMsg, 2);
                getMessage().getClockData().value.y = readDouble(clockMsg, 10);
                getMessage().getClockData().value.z = readDouble(clockMsg, 18);
                sendEvent(31123);
            }
            clockMsg = null;
        }

        if (dopMsg != null) {
            if (dopMsg.length >= 14) {
                // Each DOP float is rounded to four places; events 31119 and 31121 fire only for a
                // positive PDop.
                getMessage().getGpsPoint().value.PDop = ByteUtil.roundFloat(4, readFloat(dopMsg, 2));
                getMessage().getGpsPoint().value.HDop = ByteUtil.roundFloat(4, readFloat(dopMsg, 6));
                getMessage().getGpsPoint().value.VDop = ByteUtil.roundFloat(4, readFloat(dopMsg, 10));
                if (getMessage().getGpsPoint().value.PDop > 0) {
                    sendEvent(31119);
                    sendEvent(31121);
                }
            }
            dopMsg = null;
        }

        if (rmsMsg != null) {
            // Floats at 6, 10 and 18 become XRms, YRms and HRms; the floats at 2 and 14 are not
            // read.
            if (rmsMsg.length >= 22) {
                getMessage().getGpsPoint().value.XRms = readFloat(rmsMsg, 6);
                getMessage().getGpsPoint().value.YRms = readFloat(rmsMsg, 10);
                getMessage().getGpsPoint().value.HRms = readFloat(rmsMsg, 18);
                locationUpdated = true;
                sendEvent(31120);
            }
            rmsMsg = null;
        }

        if (svCountMsg != null) {
            if (svCountMsg.length > 1) {
                // The count comes from index 1, the record's length byte: a length of 0x19 gives
                // 0x18 / 4 = 6.
                int sats = (svCountMsg[1] & 0xFE) / 4;  //获得卫星数量
                if (!hasFix && sats != 0)
                    getMessage().getGpsPoint().value.UsedSats = sats;
            }
            svCountMsg = null;
        }

        if (svInfoMsg != null) {
            // Satellite record: three header bytes, then 10 bytes per satellite, so 43 bytes hold
            // 4 satellites; the map is cleared and rebuilt from them.
            if (svInfoMsg.length > 3) {
                getMessage().getSatellites().value.clear();
                int c = (svInfoMsg.length - 3) / 10;
                if (!hasFix && c != 0)
                    getMessage().getGpsPoint().value.UsedSats = c;
                for (int i = 0; i < c; i++) {
                    Satellite sv = new Satellite();
                    sv.Prn = svInfoMsg[i * 10 + 3] & 0xFF;

                    // The system byte shifts the PRN: 2 adds 64, 3 adds 200, 4 adds 5 and 5 adds
                    // 160, while 1 keeps the PRN and sets sbasEnabled. Entries with equal shifted
                    // PRNs overwrite each other in the map.
                    if ((svInfoMsg[i * 10 + 4] & 0xFF) == 0x01) {
                        getMessage().getAltitudeData().value.sbasEnabled = true;
                    } else if ((svInfoMsg[i * 10 + 4] & 0xFF) == 0x02)
                        sv.Prn += 64;
                    else if ((svInfoMsg[i * 10 + 4] & 0xFF) == 0x03)
                        sv.Prn += 200;
                    else if ((svInfoMsg[i * 10 + 4] & 0xFF) == 0x04)
                        sv.Prn += 5;
                    else if ((svInfoMsg[i * 10 + 4] & 0xFF) == 0x05)
                        sv.Prn += 160;

                    sv.Elevation = (svInfoMsg[i * 10 + 7] & 0xFF);  //高度角
                    sv.Azimuth = readShort(svInfoMsg, i * 10 + 8);                  //方位角
                    // Integer division happens before the 0.5 is added, so the noise is the floor
                    // of the byte over 4: 181 gives 45.
                    sv.NoiseL1 = (int) (0.5 + (svInfoMsg[i * 10 + 10] & 0xFF) / 4);       //L1噪声
                    sv.NoiseL2 = (int) (0.5 + (svInfoMsg[i * 10 + 11] & 0xFF) / 4);       //L2噪声
                    sv.Type = CommManager.getSatelliteType(sv.Prn);
                    getMessage().getSatellites().value.put(sv.Prn, sv);
                }
                sendEvent(31109);
            }
            svInfoMsg = null;
        }

        // The auxiliary record is dropped unread.
        if (auxMsg != null) {
            auxMsg = null;
        }

        if (attitudeMsg != null) {
            if (attitudeMsg.length >= 37) {
                // Bit 3 of byte 2 sets flagA; the position doubles at 13, 21 and 29 are stored
                // either way and flagB is set, but event 31124 fires only with flagA.
                getMessage().getEphemeris().value.flagA = ((attitudeMsg[2] & 0xFF) & 1 << 3) == 1 << 3;
                getMessage().getEphemeris().value.geodeticPosition.latitude = readDouble(attitudeMsg, 13);
                getMessage().getEphemeris().value.geodeticPosition.longitude = readDouble(attitudeMsg, 21);
                getMessage().getEphemeris().value.geodeticPosition.height = readDouble(attitudeMsg, 29);
                getMessage().getEphemeris().value.flagB = true;
                if (getMessage().getEphemeris().value.flagA) {
                    sendEvent(31124);
                }
            }
            attitudeMsg = null;
        }

        // Multi-system parts have five header bytes and 10-byte entries with the PRN at +5, system
        // at +6, elevation at +9, azimuth at +10 and signal bytes at +12, +13 and +14. The map is
        // cleared when the first part holds entries, and later parts add to it.
        if (ephemerisParts.size() > 0) {
            int size = -1;
            for (int i = 0; i < ephemerisParts.size(); i++) {
                byte[] data = ephemerisParts.get(i);
                if (data.length > 5) {
                    int c = (data.length - 5) / 10;
                    if (i == 0) {
                        size = c;
                        getMessage().getSatellites().value.clear();
                    } else
                        size += c;
                    for (int j = 0; j < c; j++) {
                        Satellite sv = new Satellite();
                        sv.Prn = data[j * 10 + 5] & 0xFF;

                        if ((data[j * 10 + 6] & 0xFF) != 0) {
                            if ((data[j * 10 + 6] & 0xFF) == 0x01) //sbas
                                getMessage().getAltitudeData().value.sbasEnabled = true;
                            else if ((data[j * 10 + 6] & 0xFF) == 0x02)
                                sv.Prn += 64;
                            else if ((data[j * 10 + 6] & 0xFF) == 0x03)
                                sv.Prn += 200;
                            else if ((data[j * 10 + 6] & 0xFF) == 0x04)
                                sv.Prn += 5;
                            else if ((data[j * 10 + 6] & 0xFF) == 0x05)
                                sv.Prn += 160;
                        }

                        sv.Elevation = data[j * 10 + 9] & 0xFF;
                        sv.Azimuth = readShort(data, j * 10 + 10);
                        sv.NoiseL1 = (int) (0.5 + (data[j * 10 + 12] & 0xFF) / 4);
                        sv.NoiseL2 = (int) (0.5 + (data[j * 10 + 13] & 0xFF) / 4);
                        // System 5 keeps its third signal byte raw; other systems divide it by 4
                        // like the first two.
                        sv.NoiseL3 = (data[j * 10 + 6] & 0xFF) == 0x05 ? data[j * 10 + 14] & 0xFF :
                                (int) (0.5 + (data[j * 10 + 14] & 0xFF) / 4);
                        sv.Type = CommManager.getSatelliteType(sv.Prn);
                        getMessage().getSatellites().value.put(sv.Prn, sv);
                    }
                }
            }
            // Event 31109 and UsedSats use the entry total summed over all parts.
            if (size >= 0)
                sendEvent(31109);
            if (!hasFix && size > 0)
                getMessage().getGpsPoint().value.UsedSats = size;                   //卫星数量
            // Parts are cleared even if none held entries.
            ephemerisParts.clear();
        }

        // A GGK-only update still normalizes the point but sends no location event.
        if (locationUpdated || ggkUpdated) {
            normalizePoint(getMessage().getGpsPoint().value);
            if (locationUpdated)
                sendEvent(31106);
        }
    }

    /**
     * Appends a tag line and a lowercase hex dump of the command to Cmdline.txt, and does nothing
     * when no log directory is set. The path is getLogDir() followed directly by the file name. A
     * byte of -1 is written as ff.
     */
    private void writeCmdLog(String tag, byte[] cmd) {
        if (CommLogger.getLogDir() == null)
            return;
        String filePath = CommLogger.getLogDir() + "Cmdline.txt";
        File file = new File(filePath);
        if(!file.exists()){
            try {
                file.createNewFile();
            } catch (IOException e) {
                CommLogger.logError(e,"ProtocolTrimble -> writeCmdLog");
            }
        }

        try {
            FileWriter cmdLog = new FileWriter(file, true);
            cmdLog.write(tag+"\r\n");
            for (byte number : cmd) {
                String hex = String.format("%02x", number);
                cmdLog.write(hex);
            }
            cmdLog.write("\r\n");
            cmdLog.close();
        } catch (IOException e) {
            CommLogger.logError(e,"ProtocolTrimble -> writeCmdLog");
        }
    }

    /**
     * Appends a text entry followed by a blank line to PPPTime.txt, with the same path rule as
     * writeCmdLog.
     */
    private void writePppTime(String str) {
        if (CommLogger.getLogDir() == null)
            return;
        String filePath = CommLogger.getLogDir() + "PPPTime.txt";
        File file = new File(filePath);
        if(!file.exists()){
            try {
                file.createNewFile();
            } catch (IOException e) {
                CommLogger.logError(e,"ProtocolTrimble -> writePPPTime");
            }
        }

        try {
            FileWriter pppTime = new FileWriter(file, true);
            pppTime.write(str+"\r\n\r\n");
            pppTime.close();
        } catch (IOException e) {
            CommLogger.logError(e,"ProtocolTrimble -> writePPPTime");
        }
    }

    /**
     * Sends one batch that puts the receiver in rover mode: port 2 output off, a 1 Hz low-latency
     * rate setting, port 2 serial settings, rover mode, an optional GGA output, output options,
     * tracking and double settings. It then clears the store's pending flag, which ends position
     * latching in normalizePoint, and returns true.
     */
    @Override
    public boolean applySettings(ConnectionSettings config) {         //设置命令
        ArrayList cmds = new ArrayList<>();
        //关闭端口 2 的全部输出
        CommandPacker.OutputSetting os = new CommandPacker.OutputSetting();
        os.interval = CommandPacker.OutputInterval.MS_OFF;
        os.messageType = CommandPacker.MessageType.ALLMSG;
        os.port = 2;
        // All port 2 output goes off first in the list; the GGA setting further down turns that
        // one message back on.
        cmds.add(os);

        CommandPacker.RateSetting rs = new CommandPacker.RateSetting();
        rs.messageId = (byte) config.messageId;
        rs.frequency = CommandPacker.Frequency.Hz1;
        rs.correctionType = CommandPacker.CorrectionType.ALL_TYPE;
        rs.latency = CommandPacker.LatencyMode.LOW_LATENCY;
        cmds.add(rs);

        CommandPacker.SerialSetting ss = new CommandPacker.SerialSetting();
        ss.baudRate = CommandPacker.BaudRate.BR_19200;
        // Any baud rate other than 115200 is sent as 19200.
        if (config.baudRate == 115200) {
            ss.baudRate = CommandPacker.BaudRate.BR_115200;
        }
        ss.parity = CommandPacker.Parity.None;                          //无奇偶校验
        ss.port = 2;
        cmds.add(ss);

        CommandPacker.ModeSetting ms = new CommandPacker.ModeSetting();
        ms.mode = CommandPacker.ModeSetting.ReceiverMode.Rover;
        cmds.add(ms);
        // GGA on port 2 is requested only with useGprs and without sendPending; its period is
        // config.stopBits seconds, so 5 gives 5000 ms.
        if (config.useGprs && !sendPending) {
            CommandPacker.OutputSetting os1 = new CommandPacker.OutputSetting();
            os1.messageType = CommandPacker.MessageType.NMEA_GGA;
            os1.port = 2;
            os1.interval = CommandPacker.intervalFromMs(config.stopBits * 1000);
            cmds.add(os1);
        }

        // The output options come from checksum, debug, autoStart and useRtcm, in groups of one,
        // two, four and four options.
        CommandPacker.OutputConfig oc = new CommandPacker.OutputConfig();
        oc.optionE = config.checksum;
        oc.optionI = oc.optionH = config.debug;
        oc.optionM = oc.optionL = oc.optionK = oc.optionJ = config.autoStart;
        oc.optionQ = oc.optionP = oc.optionO = oc.optionN = config.useRtcm;
        cmds.add(oc);

        CommandPacker.TrackSetting ts = new CommandPacker.TrackSetting();
        ts.mode = CommandPacker.TrackSetting.TrackMode.TRACK_NOUSE;
        cmds.add(ts);

        CommandPacker.DoubleSetting ds = new CommandPacker.DoubleSetting();
        cmds.add(ds);

        byte[] data = CommandPacker.buildPackets(CommandPacker.encodeAll(cmds));
        writeBytes(data, 0, data.length);
        writeCmdLog("SetRover:", data);
        ((FilteredPointSource) getMessage()).pending = false;
        return true;
    }

    /**
     * Queues a health command for each setting whose capability flag in the altitude record is
     * true and whose cached health value differs from the request, caching the new value. Only if
     * any was queued are the four settings also sent as output options; otherwise nothing is
     * written and false is returned. Example: dualFreq true, healthA false and galileo true queue
     * one track health command set to HeedHealth.
     */
    @Override
    public boolean configure(boolean galileo, boolean beidou, boolean glonass, boolean sbas) {
        CommandPacker.OutputConfig oc = new CommandPacker.OutputConfig();
        ArrayList cmds = new ArrayList<>();
        boolean result = false;
        oc.optionE = galileo;
        oc.optionI = oc.optionH = beidou;
        oc.optionM = oc.optionL = oc.optionK = oc.optionJ = glonass;
        oc.optionQ = oc.optionP = oc.optionO = oc.optionN = sbas;
        if (getMessage().getAltitudeData().value.dualFreq && getMessage().getAltitudeData().value.healthA != galileo) {
            getMessage().getAltitudeData().value.healthA = galileo;
            CommandPacker.HealthCommand hc = new CommandPacker.TrackHealthCommand();
            // A true request heeds health and false disables it; the three commands below follow
            // the same rule.
            hc.mode = galileo ? CommandPacker.HealthCommand.HealthMode.HeedHealth : CommandPacker.HealthCommand.HealthMode.Disable;
            cmds.add(hc);
            result = true;
        }
        if (getMessage().getAltitudeData().value.longFrames && getMessage().getAltitudeData().value.healthD != beidou) {
            getMessage().getAltitudeData().value.healthD = beidou;
            CommandPacker.MediumHealthCommand mhc = new CommandPacker.MediumHealthCommand();
            mhc.mode = beidou ? CommandPacker.HealthCommand.HealthMode.HeedHealth : CommandPacker.HealthCommand.HealthMode.Disable;
            cmds.add(mhc);
            result = true;
        }
        if (getMessage().getAltitudeData().value.fallback && getMessage().getAltitudeData().value.healthB != glonass) {
            getMessage().getAltitudeData().value.healthB = glonass;
            CommandPacker.LongHealthCommand lhc = new CommandPacker.LongHealthCommand();
            lhc.mode = glonass ? CommandPacker.HealthCommand.HealthMode.HeedHealth : CommandPacker.HealthCommand.HealthMode.Disable;
            cmds.add(lhc);
            result = true;
        }

        if (getMessage().getAltitudeData().value.gpsFlag && getMessage().getAltitudeData().value.healthC != sbas) {
            getMessage().getAltitudeData().value.healthC = sbas;
            CommandPacker.ShortHealthCommand shc = new CommandPacker.ShortHealthCommand();
            shc.mode = sbas ? CommandPacker.HealthCommand.HealthMode.HeedHealth : CommandPacker.HealthCommand.HealthMode.Disable;
            cmds.add(shc);
            result = true;
        }

        if (result) {
            cmds.add(oc);
            byte[] data = CommandPacker.buildPackets(CommandPacker.encodeAll(cmds));
            writeBytes(data, 0, data.length);
            writeCmdLog("setSatSystemUsing: ",data);
            return true;
        }
        return false;
    }

    /**
     * Sends the status and version queries in one write and parses both replies, in any order,
     * from reads over about 3 s. Returns true as soon as both have been parsed; otherwise returns
     * false, setting the mode back to Data except when waitForIdle fails.
     */
    @Override
    public boolean readConfig(ValueHolder<AltitudeRecord> info) {
        if (!getConnection().isOpen())
            return false;
        clearData();
        ReadStatus.DataMode prevMode = CommManager.syncLock.getMode();
        CommManager.syncLock.setMode(ReadStatus.DataMode.Command);
        if (!waitForIdle(500)) {
            CommManager.syncLock.setMode(prevMode);
            return false;
        }
        // 0x4A 状态查询，应答 0x4B；0x06 版本查询，应答 0x07
        byte[] packetA = CommandPacker.buildCommand((byte) 74, new byte[]{0x01});
        byte[] packetB = CommandPacker.buildCommand((byte) 6, null);
        ArrayList<Byte> buf = new ArrayList<Byte>();
        ByteUtil.addBytes(buf, packetA);
        ByteUtil.addBytes(buf, packetB);
        byte[] packet = ByteUtil.toByteArray(buf);

        boolean statusParsed = false;
        boolean versionParsed = false;
        buf = new ArrayList<Byte>();
        byte[] data = new byte[1024];
        for (int r = 0; r < 1; r++) {
            buf.clear();
            getConnection().write(packet, 0, packet.length);
            try {
                Thread.sleep(200);
            } catch (InterruptedException e) {
                CommLogger.logException(e);
            }
            long startTime = System.currentTimeMillis();
            while (connection.isOpen() && System.currentTimeMillis() - startTime < 1000 * 3) {
                int len = getConnection().read(data, 0, data.length);
                // An empty read waits 200 ms before polling again.
                if (len == 0) {
                    try {
                        Thread.sleep(200);
                    } catch (InterruptedException e) {
                        CommLogger.logException(e);
                    }
                    continue;
                }
                ByteUtil.addBytes(buf, Arrays.copyOfRange(data, 0, len));
                while (buf.size() > 3) {
                    if (buf.get(0) != 0x02) {
                        buf.remove(0);
                        continue;
                    }
                    // Frame size is the length byte plus 6, as in requestStatus, so the end byte
                    // sits at the length byte plus 5.
                    int payloadLength = buf.get(3) & 0xFF;
                    int parseSize = payloadLength + 6;
                    if (buf.get(2) == 75) {
                        if (buf.size() < parseSize)
                            break;
                        if (buf.get(payloadLength + 5) == 0x03) {
                            // Byte 4 is stored as the elevation cutoff unless it is 0x5B.
                            if (buf.get(4) != (byte) 0x5B) {
                                // The raw signed byte is stored in both the caller's record and
                                // the shared one.
                                info.value.elevationCutoff = buf.get(4);
                                getMessage().getAltitudeData().value.elevationCutoff = buf.get(4);
                            }
                            // Same capability bits at the same positions as requestStatus.
                            int temp = (buf.get(17)) & 0xFF;
                            getMessage().getAltitudeData().value.longFrames = (temp & 1 << 4) == 1 << 4;
                            getMessage().getAltitudeData().value.fallback = (temp & (1 << 7)) == 1 << 7;
                            temp = (buf.get(18)) & 0xFF;
                            getMessage().getAltitudeData().value.sbasEnabled = (temp & (1 << 4)) != 1 << 4;
                            temp = (buf.get(19)) & 0xFF;
                            getMessage().getAltitudeData().value.dualFreq = (temp & (1 << 0)) == 1 << 0;
                            temp = (buf.get(23)) & 0xFF;
                            getMessage().getAltitudeData().value.gpsFlag = (temp & (1 << 2)) == 1 << 2;
                            ByteUtil.removeRange(buf, 0, parseSize);
                            statusParsed = true;
                            if (statusParsed && versionParsed) {
                                CommManager.syncLock.setMode(ReadStatus.DataMode.Data);
                                return true;
                            }
                        } else
                            ByteUtil.removeRange(buf, 0, parseSize);
                    } else if (buf.get(2) == 7) {
                        if (buf.size() < parseSize)              //如果缓存中字节数量小于帧长度，跳出本次循环，等待接收数据补足长度再进行解析
                            break;
                        if (buf.get(payloadLength + 5) == 0x03) {
                            // Bytes 4 to 11 become the receiver name, one char per byte.
                            char[] name = new char[8];
                            for (int i = 0; i < 8; i++)
                                name[i] = (char) ((buf.get(i + 4)) & 0xFF);
                            getMessage().getAltitudeData().value.receiverName = new String(name);
                            char[] verChars = new char[5];
                            for (int i = 0; i < 5; i++)
                                verChars[i] = (char) ((buf.get(i + 20)) & 0xFF);

                            // Bytes 20 to 24 are parsed as a number and divided by 100, so a
                            // parsed 485 gives 4.85, stored with two decimals.
                            double ver = ByteUtil.parseDouble(new String(verChars)) / 100;
                            getMessage().getAltitudeData().value.firmwareVersion = ByteUtil.
                                    formatDouble(2, ver);
                            // Versions of 4.8 or more, exactly 0.18, or from 0.25 up to but not
                            // including 1.0 set longFrames and RTCM32 formats; highPrecision is
                            // set only from 4.85, so 4.82 gets longFrames without it. Other
                            // versions leave all of these as they were.
                            if(ver >= 4.8 || ver == 0.18 || (ver >= 0.25 && ver < 1.0)) {
                                highPrecision = ver >= 4.85;
                                getMessage().getAltitudeData().value.longFrames = true;
                                getMessage().getAltitudeData().value.inputFormat = CorrectionFormat.RTCM32;
                                getMessage().getAltitudeData().value.outputFormat = CorrectionFormat.RTCM32;
                                CommLogger.logDebug("getMsg().getGpsInformation().data.Bd2\uff1a " +getMessage().getAltitudeData().value.longFrames);
                            }
                            ByteUtil.removeRange(buf, 0, parseSize);
                            versionParsed = true;
                            if (statusParsed && versionParsed) {
                                CommManager.syncLock.setMode(ReadStatus.DataMode.Data);
                                return true;
                            }
                        } else
                            ByteUtil.removeRange(buf, 0, parseSize);
                    }
                    else
                        buf.remove(0);
                }
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    CommLogger.logException(e);
                }
            }
        }

        CommManager.syncLock.setMode(ReadStatus.DataMode.Data);
        return false;
    }

    /**
     * Fills the altitude record from a stored configuration without contacting the receiver, and
     * always returns true. The cached healthA and healthD values set here are the ones configure
     * compares its requests with, and the version string decides highPrecision: 4.85 or more sets
     * it.
     */
    @Override
    public boolean storeConfig(RtkConfig rtkConfig, String version) {
        getMessage().getAltitudeData().value.elevationCutoff = rtkConfig.getMinElevation();
        getMessage().getAltitudeData().value.inputFormat = rtkConfig.getFormat();
        getMessage().getAltitudeData().value.outputFormat = rtkConfig.getFormat();
        getMessage().getAltitudeData().value.firmwareVersion = version;
        getMessage().getAltitudeData().value.dualFreq = rtkConfig.getDualFreq();
        getMessage().getAltitudeData().value.longFrames = rtkConfig.getFallback();
        getMessage().getAltitudeData().value.sbasEnabled = true;
        getMessage().getAltitudeData().value.healthA = rtkConfig.getEnableGlonass();
        getMessage().getAltitudeData().value.healthD = rtkConfig.getEnableGalileo();
        highPrecision = ByteUtil.parseDouble(version) >= 4.85;
        return true;
    }

    /**
     * Turns off all output on msgOption, then requests outputs for each record type in one batch
     * logged as MixLog. With passThrough, NMEA sentences are requested at each record's interval
     * in seconds; without it, binary records are used at fixed 1 s periods, except ephemeris. Null
     * or empty input sends nothing.
     */
    @Override
    public void dispatchRecords(DataRequest[] records) {
        if (records == null || records.length == 0)
            return;
        ArrayList cmds = new ArrayList<>();
        GsofOutputSetting gg;
        GsofOutputSetting go;
        // Any ephemeris request suppresses the 5 s brief satellite output that a location request
        // would otherwise add.
        boolean ephemerisPresent = false;
        for (DataRequest dr : records) {
            if (dr.type == DataType.Ephemeris) {
                ephemerisPresent = true;
                break;
            }
        }
        OutputSetting os = new OutputSetting();
        os.messageType = MessageType.ALLMSG;
        os.port = msgOption;
        os.interval = OutputInterval.MS_OFF;
        cmds.add(os);

        if (passThrough) {   //NMEA_GGA  NMEA_GGK  NMEA_GST  NMEA_ZDA  NMEA_GSA  NMEA_VTG  NMEA_VGK
            for (DataRequest r : records) {
                // An on-change request is rewritten, on the caller's own object, to an interval of
                // 1 second.
                if (r.trigger == Coordinate.onchanged)
                    r.interval = 1;
                switch (r.type) {
                    case Location:
                        os = new OutputSetting();
                        os.messageType = MessageType.NMEA_GGA;
                        os.interval = CommandPacker.intervalFromMs(r.interval * 1000);
                        os.port = msgOption;

                        cmds.add(os);

                        os = new OutputSetting();
                        os.messageType = MessageType.NMEA_GGK;
                        os.interval = CommandPacker.intervalFromMs(r.interval * 1000);
                        os.port = msgOption;
                        cmds.add(os);

                        os = new OutputSetting();
                        os.messageType = MessageType.NMEA_GST;
                        os.interval = CommandPacker.intervalFromMs(r.interval * 1000);
                        os.port = msgOption;
                        cmds.add(os);
                        if (!ephemerisPresent) {
                            go = new GsofOutputSetting();
                            go.gsofType = GsofType.SV_BRIEF_INFO;
                            go.interval = CommandPacker.intervalFromMs(5000);
                            go.port = msgOption;
                            cmds.add(go);
                        }
                        break;
                    case BaseLocation:
                        go = new GsofOutputSetting();
                        go.gsofType = GsofType.BASEINFO;
                        go.interval = CommandPacker.intervalFromMs(r.interval * 1000);
                        go.port = msgOption;
                        cmds.add(go);
                        break;

                    case Time:
                        os = new OutputSetting();
                        os.messageType = MessageType.NMEA_ZDA;
                        os.interval = CommandPacker.intervalFromMs(r.interval * 1000);
                        os.port = msgOption;
                        cmds.add(os);
                        break;

                    case Ephemeris:
                    {
                        gg = new GsofOutputSetting();
                        // The multi-system form is chosen from highPrecision; its records reach
                        // process through ephemerisParts.
                        if (highPrecision)
                            gg.gsofType = GsofType.MULTI_SV_DETAILED_INFO;
                        else
                            gg.gsofType = GsofType.SV_DETAILED_INFO;
                        gg.interval = CommandPacker.intervalFromMs(r.interval * 1000);
                        gg.port = msgOption;
                        cmds.add(gg);
                    }
                    break;

                    case Dop:
                        os = new OutputSetting();
                        os.messageType = MessageType.NMEA_GSA;
                        os.interval = CommandPacker.intervalFromMs(r.interval * 1000);
                        os.port = msgOption;
                        cmds.add(os);
                        break;

                    case SpeedAzi:
                        os = new OutputSetting();
                        os.messageType = MessageType.NMEA_VTG;
                        os.interval = CommandPacker.intervalFromMs(r.interval * 1000);
                        os.port = msgOption;
                        cmds.add(os);
                        break;
                    case VGK:
                        os = new OutputSetting();
                        os.messageType = MessageType.NMEA_VGK;
                        os.interval = CommandPacker.intervalFromMs(r.interval * 1000);
                        os.port = msgOption;
                        cmds.add(os);
                        break;
                    // Request types not listed send nothing beyond the initial all-off.
                    default:
                        break;
                }
            }
        } else {
            for (DataRequest r : records) {
                switch (r.type) {
                    case Location:
                        gg = new GsofOutputSetting();
                        gg.gsofType = GsofType.POSITIONING_TIME;
                        // In this mode location data is always requested every 1000 ms, whatever
                        // r.interval holds.
                        gg.interval = CommandPacker.intervalFromMs(1000);
                        gg.port = msgOption;
                        cmds.add(gg);

                        gg = new GsofOutputSetting();
                        gg.gsofType = GsofType.BLH;
                        gg.interval = CommandPacker.intervalFromMs(1000);
                        gg.port = msgOption;
                        cmds.add(gg);

                        gg = new GsofOutputSetting();
                        gg.gsofType = GsofType.PDOP;
                        gg.interval = CommandPacker.intervalFromMs(1000);
                        gg.port = msgOption;
                        cmds.add(gg);

                        gg = new GsofOutputSetting();
                        gg.gsofType = GsofType.SIGMA;
                        gg.interval = CommandPacker.intervalFromMs(1000);
                        gg.port = msgOption;
                        cmds.add(gg);
                        if (!ephemerisPresent) {
                            gg = new GsofOutputSetting();
                            gg.gsofType = GsofType.SV_BRIEF_INFO;
                            gg.interval = CommandPacker.intervalFromMs(5000);
                            gg.port = msgOption;
                            cmds.add(gg);
                        }
                        break;

                    case BaseLocation:
                        gg = new GsofOutputSetting();
                        gg.gsofType = GsofType.BASEINFO;
                        gg.interval = CommandPacker.intervalFromMs(1000);
                        gg.port = msgOption;
                        cmds.add(gg);
                        break;

                    case Ephemeris:
                        gg = new GsofOutputSetting();
                        // Ephemeris here always uses the single-system record and the request's
                        // own interval.
                        gg.gsofType = GsofType.SV_DETAILED_INFO;
                        gg.interval = CommandPacker.intervalFromMs(r.interval * 1000);
                        gg.port = msgOption;
                        cmds.add(gg);
                        break;

                    default:
                        break;
                }
            }
        }

        byte[] data = CommandPacker.buildPackets(CommandPacker.encodeAll(cmds));
        writeBytes(data, 0, data.length);
        writeCmdLog("MixLog:", data);
    }

    /**
     * Turns off all output on msgOption; requestStatus and readConfig call it before querying.
     * Nothing is logged.
     */
    @Override
    public void clearData() {
        ArrayList cmds = new ArrayList<>();
        OutputSetting os = new OutputSetting();
        os.messageType = MessageType.ALLMSG;
        os.interval = OutputInterval.MS_OFF;
        os.port = msgOption;
        cmds.add(os);

        byte[] data = CommandPacker.buildPackets(CommandPacker.encodeAll(cmds));
        writeBytes(data, 0, data.length);
    }

    /**
     * Sets the position, sigma, positioning-time and current-time binary outputs to one shared
     * interval: once, every interval seconds, or off. 0.5 gives 500 ms, and fractions of a
     * millisecond are truncated. Any other Coordinate value leaves the intervals as the settings
     * were constructed.
     */
    @Override
    public void setLocation(Coordinate c, float interval) {
        ArrayList cmds = new ArrayList<>();
        GsofOutputSetting os = new GsofOutputSetting();
        GsofOutputSetting os1 = new GsofOutputSetting();
        GsofOutputSetting os2 = new GsofOutputSetting();
        GsofOutputSetting os3 = new GsofOutputSetting();

        os.gsofType = GsofType.BLH;
        os1.gsofType = GsofType.SIGMA;
        os2.gsofType = GsofType.POSITIONING_TIME;
        os3.gsofType = GsofType.CURRENT_TIME;

        switch (c) {
            case once:
                os1.interval = OutputInterval.MS_ONCE;
                os.interval = OutputInterval.MS_ONCE;
                os2.interval = OutputInterval.MS_ONCE;
                os3.interval = OutputInterval.MS_ONCE;
                break;
            case interval:
                os1.interval = CommandPacker.intervalFromMs((int) (interval * 1000f));
                os.interval = CommandPacker.intervalFromMs((int) (interval * 1000f));
                os2.interval = CommandPacker.intervalFromMs((int) (interval * 1000f));
                os3.interval = CommandPacker.intervalFromMs((int) (interval * 1000f));
                break;
            case cancel:
                os1.interval = OutputInterval.MS_OFF;
                os.interval = OutputInterval.MS_OFF;
                os2.interval = OutputInterval.MS_OFF;
                os3.interval = OutputInterval.MS_OFF;
                break;
            default:
                break;
        }
        os.port = msgOption;
        cmds.add(os);
        cmds.add(os1);
        cmds.add(os2);
        cmds.add(os3);
        byte[] data = CommandPacker.buildPackets(CommandPacker.encodeAll(cmds));
        writeBytes(data, 0, data.length);
        writeCmdLog("LogPos:", data);
    }

    /**
     * Same once, periodic or off choice as setLocation, for the single-system detailed satellite
     * output.
     */
    @Override
    public void setEphemeris(Coordinate c, float interval) {
        ArrayList cmds = new ArrayList<>();
        GsofOutputSetting os = new GsofOutputSetting();

        os.gsofType = GsofType.SV_DETAILED_INFO;

        switch (c) {
            case once:
                os.interval = OutputInterval.MS_ONCE;
                break;
            case interval:
                os.interval = CommandPacker.intervalFromMs((int) (interval * 1000));
                break;
            case cancel:
                os.interval = OutputInterval.MS_OFF;
                break;
            default:
                break;
        }
        os.port = msgOption;
        cmds.add(os);

        byte[] data = CommandPacker.buildPackets(CommandPacker.encodeAll(cmds));
        writeBytes(data, 0, data.length);
        writeCmdLog("LogEphemeris:", data);
    }

    /**
     * Same once, periodic or off choice, for the DOP output.
     */
    @Override
    public void setDop(Coordinate c, float interval) {
        ArrayList cmds = new ArrayList<>();
        GsofOutputSetting os = new GsofOutputSetting();

        os.gsofType = GsofType.PDOP;

        switch (c) {
            case once:
                os.interval = OutputInterval.MS_ONCE;
                break;
            case interval:
                os.interval = CommandPacker.intervalFromMs((int) (interval * 1000));
                break;
            case cancel:
                os.interval = OutputInterval.MS_OFF;
                break;
            default:
                break;
        }
        os.port = msgOption;
        cmds.add(os);

        byte[] data = CommandPacker.buildPackets(CommandPacker.encodeAll(cmds));
        writeBytes(data, 0, data.length);
        writeCmdLog("LogPdop:", data);
    }

    /**
     * Same once, periodic or off choice, for the base information output.
     */
    @Override
    public void setBaseLocation(Coordinate c, float interval, boolean remember) {
        ArrayList cmds = new ArrayList<>();
        GsofOutputSetting os = new GsofOutputSetting();

        os.gsofType = GsofType.BASEINFO;

        switch (c) {
            case once:
                os.interval = OutputInterval.MS_ONCE;
                break;
            case interval:
                os.interval = CommandPacker.intervalFromMs((int) (interval * 1000));
                break;
            case cancel:
                os.interval = OutputInterval.MS_OFF;
                break;
            default:
                break;
        }
        os.port = msgOption;
        cmds.add(os);

        byte[] data = CommandPacker.buildPackets(CommandPacker.encodeAll(cmds));
        writeBytes(data, 0, data.length);
        writeCmdLog("LogBasePos:", data);
    }

    /**
     * Same once, periodic or off choice, applied to an NMEA ZDA setting rather than a binary one.
     */
    @Override
    public void setTime(Coordinate c, float interval) {
        // Only the ZDA output on msgOption changes; the other output stays as it is.
        ArrayList cmds = new ArrayList<>();
        OutputSetting os = new OutputSetting();

        os.messageType = MessageType.NMEA_ZDA;

        switch (c) {
            case once:
                os.interval = OutputInterval.MS_ONCE;
                break;
            case interval:
                os.interval = CommandPacker.intervalFromMs((int) (interval * 1000));
                break;
            case cancel:
                os.interval = OutputInterval.MS_OFF;
                break;
            default:
                break;
        }
        os.port = msgOption;
        cmds.add(os);

        byte[] data = CommandPacker.buildPackets(CommandPacker.encodeAll(cmds));
        writeBytes(data, 0, data.length);
        writeCmdLog("LogTime:", data);
    }

    /**
     * Reads the eight bytes at offset as a double after reversing them into the order
     * ByteUtil.readDouble reads; offset plus 8 must not pass the array end or arraycopy throws.
     */
    public static double readDouble(byte[] data, int offset) {
        byte[] d = new byte[8];
        System.arraycopy(data, offset, d, 0, 8);
        ByteUtil.reverseBytes(d, 0, d.length);
        return ByteUtil.readDouble(d, 0);
    }

    /**
     * Four-byte float, read with the same reversal.
     */
    public static float readFloat(byte[] data, int offset) {
        byte[] d = new byte[4];
        System.arraycopy(data, offset, d, 0, 4);
        ByteUtil.reverseBytes(d, 0, d.length);
        return ByteUtil.readFloat(d, 0);
    }

    /**
     * The unsigned value is cast to int, so 0xFFFFFFFF comes back as -1.
     */
    public static int readInt(byte[] data, int offset) {
        byte[] d = new byte[4];
        System.arraycopy(data, offset, d, 0, 4);
        ByteUtil.reverseBytes(d, 0, d.length);
        return (int) ByteUtil.readUnsignedInt(d, 0);
    }


    /**
     * Returns the two bytes as an unsigned value from 0 to 65535.
     */
    public static int readShort(byte[] data, int offset) {
        byte[] d = new byte[2];
        System.arraycopy(data, offset, d, 0, 2);
        ByteUtil.reverseBytes(d, 0, d.length);
        return ByteUtil.readUnsignedShort(d, 0);
    }


    /**
     * Sends a fixed command template whose byte at index 15 is replaced by the interval code
     * before the checksum is recomputed into index 21 from the patched array, then pauses 200 ms
     * so consecutive commands are spaced.
     */
    @Override
    public void setGgaRate(int interval) {
        byte[] CMD = new byte[]{0x02, 0x00, (byte) 0x64, 0x11, 0x00, 0x00, 0x00, 0x03, 0x00, 0x01, 0x00, 0x07, 0x08, 0x06, 0x00, 0x03, 0x00, 0x00, 0x00, 0x00, 0x00, (byte) 0x91, 0x03};
        CMD[15] = (byte) CommandPacker.intervalFromMs(interval * 1000).getValue();
        CMD[21] = CommandPacker.checksum(CMD);
        writeBytes(CMD, 0, CMD.length);
        try {
            Thread.sleep(200);
        } catch (InterruptedException e) {
            CommLogger.logException(e);
        }
    }

    /**
     * interval is in seconds and goes through intervalFromMs as interval * 1000, so 2 becomes 2000
     * ms.
     */
    @Override
    public void setVtgRate(int interval) {
        byte[] CMD = new byte[]{0x02, 0x00, (byte) 0x64, 0x11, 0x00, 0x00, 0x00, 0x03, 0x00, 0x01, 0x00, 0x07, 0x08, 0x0C, 0x00, 0x03, 0x00, 0x00, 0x00, 0x00, 0x00, (byte) 0x97, 0x03};
        // Same patch-then-checksum order as setGgaRate.
        CMD[15] = (byte) CommandPacker.intervalFromMs(interval * 1000).getValue();
        CMD[21] = CommandPacker.checksum(CMD);
        writeBytes(CMD, 0, CMD.length);
        try {
            Thread.sleep(200);
        } catch (InterruptedException e) {
            CommLogger.logException(e);
        }
    }

    /**
     * A shorter template: the rate is still patched at index 15, but the checksum sits at index
     * 17, just before the end byte, instead of 21.
     */
    @Override
    public void setRmcRate(int interval) {
        byte[] CMD = new byte[]{0x02, 0x00, (byte) 0x64, 0x0D, 0x00, 0x00, 0x00, 0x03, 0x00, 0x01, 0x00, 0x07, 0x04, 0x28, 0x00, 0x03, 0x00, (byte) 0xAB, 0x03};
        CMD[15] = (byte) CommandPacker.intervalFromMs(interval * 1000).getValue();
        CMD[17] = CommandPacker.checksum(CMD);
        writeBytes(CMD, 0, CMD.length);
        try {
            Thread.sleep(200);
        } catch (InterruptedException e) {
            CommLogger.logException(e);
        }
    }

    @Override
    public void setGsvRate(int interval) {
        byte[] CMD = new byte[]{0x02, 0x00, (byte) 0x64, 0x11, 0x00, 0x00, 0x00, 0x03, 0x00, 0x01, 0x00, 0x07, 0x08, (byte) 0x12, 0x00, 0x03, 0x00, 0x00, 0x00, 0x00, 0x00, (byte) 0x9D, 0x03};

        // Same patch-then-checksum order as setGgaRate.
        CMD[15] = (byte) CommandPacker.intervalFromMs(interval * 1000).getValue();
        CMD[21] = CommandPacker.checksum(CMD);
        writeBytes(CMD, 0, CMD.length);
        try {
            Thread.sleep(200);
        } catch (InterruptedException e) {
            CommLogger.logException(e);
        }
    }

    @Override
    public void setGsaRate(int interval) {
        byte[] CMD = new byte[]{0x02, 0x00, (byte) 0x64, 0x11, 0x00, 0x00, 0x00, 0x03, 0x00, 0x01, 0x00, 0x07, 0x08, 0x26, 0x00, 0x03, 0x00, 0x00, 0x00, 0x00, 0x00, (byte) 0xB1, 0x03};

        // Same patch-then-checksum order as setGgaRate.
        CMD[15] = (byte) CommandPacker.intervalFromMs(interval * 1000).getValue();
        CMD[21] = CommandPacker.checksum(CMD);
        writeBytes(CMD, 0, CMD.length);
        try {
            Thread.sleep(200);
        } catch (InterruptedException e) {
            CommLogger.logException(e);
        }
    }

    @Override
    public void setGstRate(int interval) {
        byte[] CMD = new byte[]{0x02, 0x00, (byte) 0x64, 0x11, 0x00, 0x00, 0x00, 0x03, 0x00, 0x01, 0x00, 0x07, 0x08, 0x0D, 0x00, 0x03, 0x00, 0x00, 0x00, 0x00, 0x00, (byte) 0x98, 0x03};

        // Same patch-then-checksum order as setGgaRate.
        CMD[15] = (byte) CommandPacker.intervalFromMs(interval * 1000).getValue();
        CMD[21] = CommandPacker.checksum(CMD);
        writeBytes(CMD, 0, CMD.length);
        try {
            Thread.sleep(200);
        } catch (InterruptedException e) {
            CommLogger.logException(e);
        }
    }

    /**
     * Written exactly as stored: nothing is patched and no checksum is recomputed, then a 200 ms
     * pause follows.
     */
    @Override
    public void unlogAll() {
        byte[] CMD = new byte[]{0x02, 0x00, (byte) 0x64, 0x11, 0x00, 0x00, 0x00, 0x03, 0x00, 0x01, 0x00, 0x07, 0x08, (byte) 0xFF, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, (byte) 0x87, 0x03};

        writeBytes(CMD, 0, CMD.length);
        try {
            Thread.sleep(200);
        } catch (InterruptedException e) {
            CommLogger.logException(e);
        }
    }
}

/*
 * Turns a stream of Bluetooth bytes into parsed receiver data and Handler messages, and builds the
 * binary command frames sent back to the receiver. Bytes passed to feedBytes pile up in a buffer
 * that parseBuffer scans for two kinds of record. Binary frames start with two 0x24 bytes;
 * parseFrame checks their XOR checksum and hands them to a per-type parser. NMEA sentences are
 * checked against their hex checksum and handed to parseNmeaSentence. Parsed values go into the
 * shared StatusCache and some static CommManager fields, and each result is posted through
 * sendMessage with a numeric code. setWaitState should follow each command so its response frame
 * is accepted, and start()/stop() bracket a session whose watchdog thread posts a timeout code
 * when receiver-info frames stop arriving.
 */
package com.meldara.communication;

import android.os.Handler;

import com.meldara.communication.object.EnumWorkMode;
import com.meldara.communication.object.FileInfo;
import com.meldara.communication.object.GpsPoint;
import com.meldara.communication.object.Satellite;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 蓝牙数据解析器
 * <p>负责解析底层BLE数据，并向Handler发送解析后的消息</p>
 */
class BleDataAnalyze {

    // 接收解析结果消息的Handler
    private Handler handler;

    /**
     * 设置Handler
     */
    public void setHandler(Handler handler) {
        this.handler = handler;
    }

    /**
     * 向Handler发送消息
     * @param msg 消息码
     * @param obj 消息附带的数据对象
     */
    public void sendMessage(int msg, Object obj) {
        // Nothing is posted while no Handler is set, so results produced before setHandler are
        // dropped, not queued. Every message uses the same what value and arg1 311; receivers tell
        // results apart by arg2, which is the code passed in, and by the type of obj.
        if (handler != null) {
            handler.obtainMessage(CommConstant.HANDLER_WHAT_COMM, 311, msg, obj).sendToTarget();
        }
    }

    /**
     * 等待命令发送后接收的报文枚举
     */
    public enum WaitState {

        /**
         * Each Wait*Response constant makes setWaitState store the type and subtype bytes a
         * response frame must carry for parseBuffer to accept it. WaitReceive stores a pair that
         * no parser handles.
         */
        WaitWxResponse,
        WaitSVResponse,
        WaitFCResponse,
        WaitFDResponse,
        WaitFSResponse,
        WaitFMResponse,
        WaitReceive
    }

    /**
     * 解析状态
     */
    private boolean analyzing = false;
    /**
     * 移除数据缓存区内指定长度的数据
     */
    private void removeBytes(int startIndex, int length) {
        // Removes the element at startIndex length times. Each ArrayList.remove shifts the tail
        // left, so later bytes close the gap: startIndex 0 and length 10 drop the first ten
        // buffered bytes.
        for (int i = 0; i < length; i++) {
            buffer.remove(startIndex);
        }
    }
    /**
     * 数据缓存区，接收到的蓝牙数据存入此处，然后对缓存区数据进行解析
     */
    private List<Byte> buffer = new ArrayList<>();

    /**
     * 等待命令发送后接收的报文
     */
    private WaitState waitState;
    /**
     * 等待命令发送后接收报文的类型与子类型，无等待时为"00"
     */
    private byte[] expectedHeader;

    /**
     * 解析出来的接收机状态、电台状态、GPS解算数据等均存在此处
     */
    private StatusCache result;

    /**
     * 指令响应超时，超时则视为请求无响应
     */
    private int timeout;
    /**
     * 上次接收到数据的时间
     */
    private long lastReceiveTime;
    /**
     * 用于检测是否响应超时的线程
     */
    private Thread thread;

    /**
     * 构造器
     */
    public BleDataAnalyze() {
        this.analyzing = false;
        // The 10000 ms timeout is both the watchdog's sleep interval and its silence threshold.
        this.timeout = 10000;
        this.waitState = WaitState.WaitReceive;
        // start() does not reset this baseline, so the first watchdog check measures from
        // construction until a receiver-info frame arrives.
        this.lastReceiveTime = System.currentTimeMillis();
        this.expectedHeader = new byte[2];
        this.result = new StatusCache();
        this.lastGzxyzTime = 0;
        // These maps gather GSV sentences per identifier between two GPGGA sentences; see parseGsv
        // and allSatellitesComplete.
        satelliteCounts = new HashMap<>(5);
        satelliteSentences = new HashMap<>(5);
    }

    /**
     * 设置数据等待状态
     */
    public void setWaitState(WaitState waitState) {
        // Stores the type and subtype pair that parseFrame routes to the matching response parser.
        // For example, WaitSVResponse gives 0x53 0x56, which is handled by parseSvResponse.
        if (waitState == WaitState.WaitSVResponse) {
            expectedHeader[0] = 0x53;
            expectedHeader[1] = 0x56;
        } else if (waitState == WaitState.WaitWxResponse) {
            expectedHeader[0] = 0x57;
            expectedHeader[1] = 0x78;
        } else if (waitState == WaitState.WaitFCResponse) {
            expectedHeader[0] = 0x46;
            expectedHeader[1] = 0x43;
        } else if (waitState == WaitState.WaitFDResponse) {
            expectedHeader[0] = 0x46;
            expectedHeader[1] = 0x44;
        } else if (waitState == WaitState.WaitFSResponse) {
            expectedHeader[0] = 0x46;
            expectedHeader[1] = 0x53;
        } else if (waitState == WaitState.WaitFMResponse) {
            expectedHeader[0] = 0x46;
            expectedHeader[1] = 0x4d;
        } else {
            // WaitReceive and null both land here. 0x30 0x30 matches no dispatch branch, so only
            // receiver-info and FC frames get through, because parseBuffer accepts those in any
            // state.
            expectedHeader[0] = 0x30;
            expectedHeader[1] = 0x30;
        }
        this.waitState = waitState;
    }

    /**
     * 获取由数据接收和解析而解析出来的所有数据
     */
    public StatusCache getResult() {
        // Returns the live cache itself. The NMEA parsers write GpsPoint fields and satellites
        // into whatever object this field holds at that moment.
        return this.result;
    }

    public void setResult(StatusCache result) {
        // Replacing the cache sends later parser writes to the new object; start() and stop() call
        // releaseAll and refreshAll on the current one.
        this.result = result;
    }

    /**
     * 开始数据解析，清除相关属性值
     */
    public void start() {
        // Clears bytes left from earlier sessions. This includes bytes fed while stopped, which
        // feedBytes keeps appending even though parseBuffer does nothing with them then.
        buffer.clear();
        this.result.releaseAll();
        this.analyzing = true;
        // The watchdog wakes every timeout ms and posts 31102 if lastReceiveTime is older than
        // timeout. Because it samples once per interval, up to almost two intervals of silence can
        // pass before the message is posted.
        this.thread = new Thread(new Runnable() {
            @Override
            public void run() {
                while (BleDataAnalyze.this.analyzing) {
                    try {
                        Thread.sleep(timeout);
                        if (System.currentTimeMillis() - lastReceiveTime > timeout) {
                            BleDataAnalyze.this.sendMessage(31102, null);
                        }
                    } catch (Exception e) {
                        // stop() interrupts the sleep, which ends up here; the loop then sees
                        // analyzing false and exits.
                        CommLogger.logException(e);
                    }
                }
            }
        });
        this.thread.start();
    }

    /**
     * 停止数据解析
     */
    public void stop() {
        // Cleared first so that parseBuffer and the watchdog loop both stop, even if the interrupt
        // below is never reached.
        this.analyzing = false;
        try {
            if (this.thread != null && this.thread.isAlive()) {
                this.thread.interrupt();
                this.thread = null;
            }
            // Emptying the buffer keeps a partial frame from this session from joining bytes of
            // the next one.
            this.buffer.clear();
            this.result.refreshAll();
        } catch (Exception e) {
            CommLogger.logError(e, "BleDataAnalyze -> endAnalyze");
        }
    }

    /**
     * 新的蓝牙数据存入数据缓存区，然后调用parseBuffer对数据缓存区进行解析
     */
    public synchronized void feedBytes(byte[] bytes) {
        // A null chunk is ignored. The method is synchronized, so concurrent feedBytes calls
        // append and parse one chunk at a time.
        if (bytes != null) {
            for (byte item : bytes) {
                buffer.add(item);
            }
            // Parsing runs on every chunk; a frame split across chunks stays buffered until the
            // chunk that completes it arrives.
            parseBuffer();
        }
    }

    /**
     * 对数据缓存区进行解析
     */
    private void parseBuffer() {
        // While stopped, new bytes stay in the buffer without being scanned or cleared.
        if (!this.analyzing) {
            return;
        }

        // hasStartIndex tells whether the buffer still holds the start of a record worth keeping.
        // If the scan ends with it false, the whole buffer is discarded, including stray bytes and
        // frames of types not currently accepted.
        boolean hasStartIndex = false;
        int bufferLength;
        byte byteStart, byteEnd, byteType, byteSubType;
        for (int i = 0; i < buffer.size(); i++) {
            bufferLength = buffer.size();
            byteStart = buffer.get(i);
            // Only a 0x24 byte can start a record. Any other byte is passed over and survives only
            // if something after it sets hasStartIndex.
            if (byteStart == 0x24) {
                // A chunk can end right after the '$' or inside a frame header: wait for more.
                if (i + 1 >= bufferLength) {
                    hasStartIndex = true;
                    break;
                }
                byteEnd = buffer.get(i + 1);
                if (byteEnd == 0x24) {
                    // Reading the header takes six bytes: two 0x24 sync bytes, type, subtype and
                    // the two length bytes.
                    if (i + 5 >= bufferLength) {
                        hasStartIndex = true;
                        break;
                    }

                    // 读取帧信息
                    byteType = buffer.get(i + 2);
                    byteSubType = buffer.get(i + 3);

                    // 校验是否为特定信息
                    if ((byteType == expectedHeader[0] && byteSubType == expectedHeader[1])
                            || (byteType == 0x56 && (byteSubType == 0x42 || byteSubType == 0x43))
                            || (byteType == 0x46 && byteSubType == 0x43)) {
                        // Accepted are frames matching the current expectedHeader, plus
                        // receiver-info frames (0x56 with 0x42 or 0x43) and FC frames, which are
                        // accepted in any wait state. A frame of any other type is not removed;
                        // the scan moves on byte by byte into its payload.
                        hasStartIndex = true;

                        // 取出长度位
                        int messageLength = readLength(buffer.get(i + 4), buffer.get(i + 5));

                        // 如果收到的数据长度已经够一帧，则进行数据处理，并清除缓存区中对应的数据
                        if (i + messageLength + 7 < bufferLength) {
                            // A frame spans messageLength + 7 bytes: the six header bytes, the
                            // payload, one checksum byte and two trailing bytes. A length field of
                            // 1 therefore gives an 8-byte frame.
                            Byte[] mb = new Byte[messageLength + 7];
                            System.arraycopy(buffer.toArray(), i, mb, 0, messageLength + 7);
                            parseFrame(mb);
                            // Everything before the frame is dropped with it, so bytes skipped
                            // earlier in this scan do not survive a parsed frame.
                            removeBytes(0, i + messageLength + 7);
                            i = 0;
                            hasStartIndex = false;
                        } else {
                            // 如果一帧数据还未接收完，就继续等待
                            break;
                        }
                    }

                } else if (byteEnd == 0x47) {
                    // The sentence runs from the '$' to the '*' plus two checksum characters.
                    // Until enough bytes after the '*' are buffered, the inner loop finds nothing
                    // and the bytes are kept.
                    hasStartIndex = true;
                    // 查找NMEA语句的校验符'*'，连同其后两位校验码一起取出
                    for (int j = 1; i + j + 3 < bufferLength; j++) {
                        byteEnd = buffer.get(i + j);
                        if (byteEnd == 0x2a) {
                            // j is the offset of '*', so j + 3 bytes cover the '$' through the two
                            // hex digits; a '*' at j = 70 gives a 73-byte sentence.
                            Byte[] mb = new Byte[j + 3];
                            System.arraycopy(buffer.toArray(), i, mb, 0, j + 3);
                            parseNmeaSentence(mb);
                            removeBytes(0, i + j + 3);
                            i = 0;
                            hasStartIndex = false;
                            // The buffer is shorter now; the outer loop rescans it.
                            break;
                        }
                    }
                }
            }
        }

        // 清除数据缓存区中未匹配任何标识的数据
        if (!hasStartIndex) {
            buffer.clear();
        }
    }

    /**
     * 解析数据帧
     */
    private void parseFrame(Byte[] mb) {
        // parseBuffer already sizes frames from the same length field, so these guards only reject
        // inconsistent input.
        if (mb.length < 7) {
            return;
        }
        int messageLength = readLength(mb[4], mb[5]);
        if (mb.length < messageLength + 7) {
            return;
        }

        // Unboxes the frame for the parsers. The checksum check below needs the byte right after
        // the payload to equal the XOR from checksum(). On a mismatch the frame is dropped with no
        // message, and the wait state is left unchanged.
        byte[] data = new byte[mb.length];
        for (int i = 0; i < mb.length; i++) {
            data[i] = mb[i];
        }
        // 校验
        if (data[6 + messageLength] != checksum(data)) {
            return;
        }
        // There are seven dispatch branches. An accepted frame whose pair is not listed here, such
        // as one matching the 0x30 0x30 header, is removed from the buffer with no effect.
        byte messageType = data[2];
        byte messageSubType = data[3];
        if (messageType == 0x56 && (messageSubType == 0x42 || messageSubType == 0x43)) {
            parseStationInfo(data);
        } else if (messageType == 0x53 && messageSubType == 0x56) {
            parseSvResponse(data);
        } else if (messageType == 0x57 && messageSubType == 0x78) {
            parseWxResponse(data);
        } else if (messageType == 0x46 && messageSubType == 0x43) {
            parseFcResponse(data);
        } else if (messageType == 0x46 && messageSubType == 0x44) {
            parseFdResponse(data);
        } else if (messageType == 0x46 && messageSubType == 0x53) {
            parseFsResponse(data);
        } else if (messageType == 0x46 && messageSubType == 0x4d) {
            parseFmResponse(data);
        }
    }

    /**
     * 解析接收机信息
     */
    private void parseStationInfo(byte[] data) {
        // Needs at least 55 bytes. The payload starts at offset 6, and bytes up to index 34
        // (offset + 28) are read.
        if (data == null || data.length < 55) {
            return;
        }
        final int byteIndexOffset = 6;
        ReceiverInfo stationInfo = new ReceiverInfo();
        // 设置工作模式
        stationInfo.setWorkMode(EnumWorkMode.RoverStation);
        // 序列号
        byte[] temp = new byte[8];
        // The serial number is the first 8 payload bytes, decoded with the platform default
        // charset and not trimmed.
        System.arraycopy(data, byteIndexOffset, temp, 0, 8);
        stationInfo.setSerial(new String(temp));
        // 解析日期时间
        int year = data[byteIndexOffset + 8] * 100 + data[byteIndexOffset + 9];
        // The year is payload byte 8 times 100 plus byte 9; month and day are bytes 10 and 11. All
        // are signed bytes, so values above 127 read as negative.
        byte month = data[byteIndexOffset + 10];
        byte day = data[byteIndexOffset + 11];
        // The deprecated Date constructor takes years since 1900 and zero-based months, and
        // interprets the result in the local time zone. The time of day is fixed at 23:59:59
        // because the frame carries only a date.
        Date date = new Date(year - 1900, month - 1, day, 23, 59, 59);
        stationInfo.setTime(date);
        // Also published through the static CommManager.deviceTime, so other code sees it beyond
        // this instance.
        CommManager.deviceTime = stationInfo.getTime();
        // Only a byte value of exactly 1 counts as connected.
        if (data[byteIndexOffset + 12] == 1) {
            stationInfo.setConnected(true);
        } else {
            stationInfo.setConnected(false);
        }
        // 经度
        stationInfo.setHardwareVersion(data[byteIndexOffset + 13] / 10.0f);
        // 纬度
        stationInfo.setFirmwareVersion(data[byteIndexOffset + 16] / 100.0f);

        // Hardware version is payload byte 13 / 10 and firmware version is payload byte 16 / 100,
        // so 12 gives 1.2 and 105 gives 1.05. Timeout seconds come from payload byte 28 as a
        // signed byte.
        stationInfo.setTimeoutSec(data[byteIndexOffset + 28]);

        // This is the only place lastReceiveTime moves forward, so only receiver-info frames hold
        // off the watchdog's timeout message.
        lastReceiveTime = System.currentTimeMillis();
        // 31101 carries the raw frame bytes, as in the other parsers; 31103 carries the parsed
        // ReceiverInfo.
        sendMessage(31101, data);
        sendMessage(31103, stationInfo);
    }

    /**
     * 解析SV响应
     */
    private void parseSvResponse(byte[] data) {
        // Requires 10 bytes and reports the byte at index 7, the second byte after the six-byte
        // header.
        if (data == null || data.length < 10) {
            return;
        }
        // Restores the no-wait header, so later SV frames are ignored until the next setWaitState.
        setWaitState(WaitState.WaitReceive);
        sendMessage(31105, data[7]);
    }

    /**
     * 解析Wx响应
     */
    private void parseWxResponse(byte[] data) {
        if (data == null || data.length < 8) {
            return;
        }
        setWaitState(WaitState.WaitReceive);
        // Reports the first byte after the header (index 6), boxed as a Byte in obj.
        sendMessage(31104, data[6]);
    }

    /**
     * 解析FC响应：长度为1时为结果码，否则为文件信息
     */
    private void parseFcResponse(byte[] data) {
        if (data == null || data.length < 8) {
            return;
        }
        final int byteIndexOffset = 6;
        // A payload length of 1 is a bare result code. Any other length is read as a status
        // record, which needs at least 28 bytes in all.
        int messageLength = readLength(data[4], data[5]);
        // Only this branch resets the wait state; the status-record branch below leaves it
        // unchanged.
        if (messageLength == 1) {
            setWaitState(WaitState.WaitReceive);
            sendMessage(31111, data[6]);
            sendMessage(31101, data);
        } else {
            if (data == null || data.length < 6 + 22) {
                return;
            }
            StatusHolder status = new StatusHolder();
            // The label is the first 8 payload bytes mapped one to one onto chars (byte & 0xff).
            // It is then passed through ByteUtil.trimChars, first with NUL and then with space.
            char[] labelChars = new char[8];
            for (int i = 0; i < labelChars.length; i++) {
                labelChars[i] = (char) (data[byteIndexOffset + i] & 0xff);
            }
            String label = new String(labelChars);
            status.setLabel(ByteUtil.trimChars(ByteUtil.trimChars(label, "\0".toCharArray()), " ".toCharArray()));
            // Payload byte 8 equal to 1 means enabled.
            status.setEnabled(data[6 + 8] == 1);
            // Count is a big-endian unsigned 32-bit value from payload bytes 9 to 12, most
            // significant first: bytes 00 00 01 02 give 258. A top byte of 0x80 or more overflows
            // int, and the count comes out negative.
            status.setCount((data[6 + 12] & 0xff) + (data[6 + 11] & 0xff) * 0x100 +
                    (data[6 + 10] & 0xff) * 0x10000 + (data[6 + 9] & 0xff) * 0x1000000);
            // The two bytes of each packed short are swapped into temp before
            // ByteUtil.readUnsignedShort reads it.
            byte[] temp = new byte[2];
            temp[0] = data[6 + 14];
            temp[1] = data[6 + 13];
            int datepart = ByteUtil.readUnsignedShort(temp, 0);
            temp[0] = data[6 + 16];
            temp[1] = data[6 + 15];
            int timepart = ByteUtil.readUnsignedShort(temp, 0);
            // Date bits are 0-4 day, 5-8 month and 9-15 year. Time bits are 0-4 half-seconds, 5-10
            // minute and 11-15 hour. A time of 0x8A6E decodes to hour 17, minute 19 and seconds 14
            // * 2 = 28; hour 17 later becomes 25, which rolls to 01 of the next day.
            int downday = datepart & 0x001f;
            int downmonth = (datepart & 0x01E0) >> 5;
            int downyear = (datepart & 0xFE00) >> 9;
            int downsecond = (timepart & 0x001F) * 2;
            int downminute = (timepart & 0x07E0) >> 5;
            int downhour = (timepart & 0xF800) >> 11;
            // 异常校正
            if (downday < 1 || downday > 31) {
                // Out-of-range fields are replaced, not rejected. A bad day or month becomes 1,
                // and seconds fields 30 and 31, which decode to 60 and 62, become 0.
                downday = 1;
            }
            if (downmonth < 1 || downmonth > 12) {
                downmonth = 1;
            }
            if (downyear < 0 || downyear > 127) {
                downyear = 1;
            }
            if (downsecond < 0 || downsecond > 58) {
                downsecond = 0;
            }
            if (downminute < 0 || downminute > 59) {
                downminute = 0;
            }
            if (downhour < 0 || downhour > 23) {
                downhour = 0;
            }
            // Date counts years from 1900, so adding 80 makes packed year 0 equal 1980. The hour
            // gets 8 added, and Date carries 24 or more into the next day.
            downyear += 80;
            downhour += 8;
            Date downtime = new Date(downyear, downmonth - 1, downday,
                    downhour, downminute, downsecond);
            status.setTime(downtime);
            // 31112 carries the StatusHolder; the raw frame follows as 31101.
            sendMessage(31112, status);
            sendMessage(31101, data);
        }
    }

    /**
     * 解析FD响应
     */
    private void parseFdResponse(byte[] data) {
        if (data == null || data.length < 8) {
            return;
        }
        setWaitState(WaitState.WaitReceive);
        // Reports the first payload byte (index 6) as the result.
        sendMessage(31113, data[6]);
        sendMessage(31101, data);
    }

    /**
     * 解析FS响应
     */
    private void parseFsResponse(byte[] data) {
        // Only 7 bytes are required, so a frame with an empty payload passes.
        if (data == null || data.length < 7) {
            return;
        }
        setWaitState(WaitState.WaitReceive);
        // Posts true for any FS frame that passes the checks; the payload is not inspected.
        sendMessage(31114, true);
        sendMessage(31101, data);
    }

    /**
     * 解析数据文件列表响应
     */
    private void parseFmResponse(byte[] data) {
        if (data == null || data.length < 7) {
            return;
        }
        final int byteIndexOffset = 6;
        // The payload is a list of 32-byte records, so a length of 64 gives two files. A length
        // not divisible by 32 drops the whole response with no message and leaves the wait state
        // set.
        int messageLength = readLength(data[4], data[5]);
        if (messageLength % 32 != 0) {
            return;
        }
        int count = messageLength / 32;
        List<FileInfo> list = new ArrayList<>(count);
        for (int i = 0; i < count; i++) {
            // Each record has the name in bytes 0-7, the extension in 8-10, a short at 22 carrying
            // seconds, minute and hour, a short at 24 carrying day, month and year, and the file
            // length at 28.
            int offset = byteIndexOffset + 32 * i;
            try {
                int length = ByteUtil.readIntOrder(data, offset + 28, false);
                char[] nameChars = new char[8];
                for (int j = 0; j < nameChars.length; j++) {
                    nameChars[j] = (char) (data[offset + j] & 0xff);
                }
                char[] extChars = new char[3];
                for (int j = 0; j < extChars.length; j++) {
                    extChars[j] = (char) (data[offset + 8 + j] & 0xff);
                }
                // String.trim strips spaces and NULs from both parts, so name "ABC" with an
                // all-space extension yields "ABC.".
                String fileName = new String(nameChars).trim() + "." + new String(extChars).trim();
                // 解析日期时间
                int datepart = ByteUtil.readUnsignedShort(data, offset + 22);
                int timepart = ByteUtil.readUnsignedShort(data, offset + 24);
                // Uses the same bit packing and range correction as parseFcResponse. Here the
                // shorts are read in place without swapping bytes, and the short at offset 24
                // supplies the date fields.
                int downday = timepart & 0x001f;
                int downmonth = (timepart & 0x01E0) >> 5;
                int downyear = (timepart & 0xFE00) >> 9;
                int downsecond = (datepart & 0x001f) * 2;
                int downminute = (datepart & 0x07E0) >> 5;
                int downhour = (datepart & 0xF800) >> 11;
                // 异常校正
                if (downday < 1 || downday > 31) {
                    downday = 1;
                }
                if (downmonth < 1 || downmonth > 12) {
                    downmonth = 1;
                }
                if (downyear < 0 || downyear > 127) {
                    downyear = 1;
                }
                if (downsecond < 0 || downsecond > 58) {
                    downsecond = 0;
                }
                if (downminute < 0 || downminute > 59) {
                    downminute = 0;
                }
                if (downhour < 0 || downhour > 23) {
                    downhour = 0;
                }
                // Same year and hour adjustment as in parseFcResponse, including the roll into the
                // next day.
                downyear += 80;
                downhour += 8;
                Date downtime = new Date(downyear, downmonth - 1, downday,
                        downhour, downminute, downsecond);
                FileInfo info = new FileInfo(fileName, downtime, length);
                list.add(info);
            } catch (Exception e) {
                // A record that fails to parse is logged and left out; the other records are still
                // posted.
                CommLogger.logError(e, "BleDataAnalyze -> analyzeFMResponse");
            }
        }
        setWaitState(WaitState.WaitReceive);
        sendMessage(31115, list);
        sendMessage(31101, data);
    }

    /**
     * 获取SV命令
     * <p>
     * 注：固定内容，如需更新，需要修改此处内容
     */
    public byte[] getSvCommand() {
        // Nine bytes: the header with a zero payload length, the checksum, then CR LF.
        int length = 9;
        byte[] result = new byte[length];
        result[0] = (byte) 0x24;
        result[1] = (byte) 0x24;
        result[2] = (byte) 0x53;
        result[3] = (byte) 0x56;
        result[4] = (byte) (0 & 0xFF);
        result[5] = (byte) ((0 >> 8) & 0xFF);
        // The checksum is the constant 0x53 ^ 0x56 ^ 0 ^ 0 = 0x05, so it is written directly.
        result[6] = (byte) 0x05;
        result[7] = 0x0D;
        result[8] = 0x0A;
        return result;
    }

    /**
     * 获取SG命令
     * <p>
     * 注：固定内容，如需更新，需要修改此处内容
     */
    public byte[] getSgCommand() {
        int length = 9;
        byte[] result = new byte[length];
        result[0] = (byte) 0x24;
        result[1] = (byte) 0x24;
        result[2] = (byte) 0x53;
        result[3] = (byte) 0x47;
        result[4] = (byte) (0 & 0xFF);
        result[5] = (byte) ((0 >> 8) & 0xFF);
        // 0x53 ^ 0x47 = 0x14, the checksum of this empty frame.
        result[6] = (byte) 0x14;
        result[7] = 0x0D;
        result[8] = 0x0A;
        return result;
    }

    /**
     * 获取Wx命令，内容须为24字节，否则返回null
     */
    public byte[] getWxCommand(String item) {
        // Builds a 30-byte frame with length field 24; addChecksum then appends three bytes, for
        // 33 bytes in total.
        int length = 30;
        byte[] result = new byte[length];
        result[0] = (byte) 0x24;
        result[1] = (byte) 0x24;
        result[2] = (byte) 0x57;
        result[3] = (byte) 0x78;
        result[4] = (byte) 24;
        result[5] = (byte) 0;
        // 填充内容
        byte[] temp = item.getBytes();
        if (temp.length != 24) {
            return null;
        }
        for (int i = 0; i < 24; i++) {
            result[6 + i] = temp[i];
        }

        return addChecksum(result);
    }

    /**
     * 获取创建数据文件命令
     */
    public byte[] getFcCommand(String filePrefix) {
        // 19 bytes: six header bytes, a 10-byte payload and three tail bytes. Only the first 8
        // payload bytes are written, so payload bytes 8 and 9 stay 0.
        int length = 16 + 3;
        byte[] result = new byte[length];
        result[0] = (byte) 0x24;
        result[1] = (byte) 0x24;
        result[2] = (byte) 0x46;
        result[3] = (byte) 0x43;
        result[4] = (byte) 10;
        result[5] = (byte) 0;
        // 填充内容
        if (filePrefix == null || filePrefix.length() <= 0) {
            for (int i = 0; i < 8; i++) {
                result[6 + i] = (byte) 0xff;
            }
        } else {
            // ASCII编码
            int filestringlength = Math.min(filePrefix.length(), 8);
            try {
                byte[] temp = filePrefix.getBytes("US-ASCII");
                for (int i = 0; i < filestringlength; i++) {
                    result[6 + i] = temp[i];
                }
                for (int i = filestringlength; i < 8; i++) {
                    result[6 + i] = (byte) 0x20;
                }
            } catch (Exception e) {
                CommLogger.logError(e, "BleDataAnalyze -> getFCCommand");
            }
        }
        // The checksum covers indices 2 to 15 and never reads the tail, so writing the tail after
        // it is fine.
        result[result.length - 3] = checksum(result);
        result[result.length - 2] = 0x0D;
        result[result.length - 1] = 0x0A;

        return result;
    }

    /**
     * 获取删除数据文件命令
     */
    public byte[] getFdCommand(String[] filenames) {
        // Each name takes 8 payload bytes. A null filenames array gives a 9-byte frame with length
        // 0, while a null entry throws at length() before its try is reached.
        int count = 0;
        int length = 0;
        if (filenames != null) {
            count = filenames.length;
            length = 8 * count;
        }
        // 9 bytes of fixed framing: six header bytes plus the checksum and CR LF.
        int commonLength = 12 - 3;
        byte[] result = new byte[commonLength + length];
        result[0] = (byte) 0x24;
        result[1] = (byte) 0x24;
        result[2] = (byte) 0x46;
        result[3] = (byte) 0x44;
        // The length is little-endian: 40 names give 320 bytes, stored as 0x40 then 0x01.
        result[4] = (byte) (length % 256);
        result[5] = (byte) (length / 256);
        for (int i = 0; i < count; i++) {
            int index = 6 + 8 * i;
            int filestringlength = Math.min(filenames[i].length(), 8);
            try {
                byte[] temp = filenames[i].getBytes("US-ASCII");
                for (int j = 0; j < filestringlength; j++) {
                    result[index + j] = temp[j];
                }
                for (int j = filestringlength; j < 8; j++) {
                    result[index + j] = (byte) 0x20;
                }
            } catch (Exception e) {
                CommLogger.logError(e, "BleDataAnalyze -> getFDCommand");
            }
        }
        result[result.length - 3] = checksum(result);
        result[result.length - 2] = 0x0D;
        result[result.length - 1] = 0x0A;

        return result;
    }

    /**
     * 获取停止记录数据命令
     * <p>
     * 注：固定内容，如需更新，需要修改此处内容
     */
    public byte[] getFsCommand() {
        int length = 9;
        byte[] result = new byte[length];
        result[0] = (byte) 0x24;
        result[1] = (byte) 0x24;
        result[2] = (byte) 0x46;
        result[3] = (byte) 0x53;
        result[4] = (byte) (0 & 0xFF);
        result[5] = (byte) ((0 >> 8) & 0xFF);
        // 0x46 ^ 0x53 = 0x15, since the payload is empty.
        result[6] = checksum(result);
        result[7] = 0x0D;
        result[8] = 0x0A;

        return result;
    }

    /**
     * 获取查询数据文件命令
     */
    public byte[] getFmCommand(int page, int number) {
        // page is clamped to at least 0 and number to at most 8. A negative number is not clamped
        // and is cast to a byte unchanged.
        if (page < 0) {
            page = 0;
        }
        if (number > 8) {
            number = 8;
        }

        int length = 12;
        byte[] result = new byte[length];
        result[0] = (byte) 0x24;
        result[1] = (byte) 0x24;
        result[2] = (byte) 0x46;
        result[3] = (byte) 0x4D;
        result[4] = (byte) 3;
        result[5] = (byte) 0;
        result[6] = (byte) number; // 查询数量
        // The start index is little-endian, so page 300 gives 0x2C then 0x01. Pages above 65535
        // lose their high bits in the byte casts.
        result[7] = (byte) (page % 256); // 开始序号低字节
        result[8] = (byte) (page / 256); // 开始序号高字节
        result[9] = (byte) 0; // 校验码
        result[10] = (byte) 0x0D;
        result[11] = (byte) 0x0A;

        // checksum XORs indices 2 to 8, so the zero placed in index 9 earlier does not affect it.
        result[9] = checksum(result);

        return result;
    }

    /**
     * 为某一数组添加校验码及结束符，返回校验后的数组
     */
    private byte[] addChecksum(byte[] sample) {
        // Copies sample and appends the checksum plus CR LF. The checksum uses sample's own length
        // field, which must match its payload.
        byte[] result = new byte[sample.length + 3];
        for (int i = 0; i < sample.length; i++) {
            result[i] = sample[i];
        }
        result[result.length - 3] = checksum(sample);
        result[result.length - 2] = 0x0D;
        result[result.length - 1] = 0x0A;
        return result;
    }

    /**
     * 计算数组中报文类型、子类型、长度位、数据位的异或校验码
     */
    private byte checksum(byte[] sample) {
        // Returns 0 when the array is too short for its header or its declared payload; callers
        // cannot tell this apart from a real checksum of 0.
        int length = sample.length;
        if (length < 6) {
            return 0;
        }
        int messageLength = readLength(sample[4], sample[5]);
        if (length < messageLength + 6) {
            return 0;
        }
        byte result = 0x00;
        // XORs the type, subtype, both length bytes and the payload; for an empty FS frame this
        // gives 0x46 ^ 0x53 ^ 0 ^ 0 = 0x15.
        for (int i = 2; i < messageLength + 6; i++) {
            result ^= sample[i];
        }
        return result;
    }

    /**
     * 读取短整型长度
     */
    private int readLength(byte lb, byte hb) {
        // Reads a little-endian unsigned 16-bit value: low 0x20 and high 0x01 give 32 + 256 = 288.
        // The masks keep negative bytes from sign-extending.
        return (lb & 0xff) + (hb & 0xff) * 256;
    }

    /**
     * 上次收到GZXYZ语句的时间
     */
    private long lastGzxyzTime = 0;
    /**
     * Both maps are keyed by the first field of each GSV sentence. satelliteCounts holds the total
     * announced when a key is first seen, and satelliteSentences holds the sentences received;
     * every GPGGA empties both.
     */
    private HashMap<String, Integer> satelliteCounts;
    private HashMap<String, List<String>> satelliteSentences;

    /**
     * 解析NMEA数据
     */
    private void parseNmeaSentence(Byte[] mb) {
        byte[] data = new byte[mb.length];
        for (int i = 0; i < mb.length; i++) {
            data[i] = mb[i];
        }
        // Decoded with the default charset. The last two bytes are compared with nmeaChecksum's
        // uppercase hex, so lowercase digits fail and the sentence is dropped silently.
        String str = new String(data);
        // 校验
        byte[] verify = new byte[2];
        System.arraycopy(data, data.length - 2, verify, 0, 2);
        String checksum = new String(verify);
        if (!checksum.equals(nmeaChecksum(str))) {
            return;
        }
        // 解析
        if (str.startsWith("$GNZDA")) {
            // 31110 is posted only when every ZDA field was in range; 31101 is posted regardless.
            if (parseGnzda(str)) {
                sendMessage(31110, data);
            }
            sendMessage(31101, data);
        } else if (str.startsWith("$GPGGA")) {
            // 解析卫星信息
            if (allSatellitesComplete()) {
                ConcurrentHashMap<Integer, Satellite> satellites = buildSatellites();
                if (satellites != null) {
                    if (satellites.size() > 0) {
                        getResult().setSatellites(satellites);
                        sendMessage(31109, satellites);
                    }
                }
            }
            // Clearing here makes each GPGGA close one collection window, whether or not the
            // satellites were published.
            satelliteCounts.clear();
            satelliteSentences.clear();
            // 解析GPGGA
            parseGpgga(str);
            // 距上次收到GZXYZ超过2秒时发送不同的消息
            if (System.currentTimeMillis() - lastGzxyzTime > 2000) {
                // 31107 is posted when no GZXYZ arrived in the last 2000 ms, otherwise 31106.
                // parseGpgga's result is not checked, so these are posted even when it failed.
                sendMessage(31107, data);
            } else {
                sendMessage(31106, data);
            }
            sendMessage(31101, data);
        } else if (str.startsWith("$GZXYZ")) {
            // The time is taken before parsing, so even a GZXYZ that fails to parse counts for the
            // 2000 ms check.
            lastGzxyzTime = System.currentTimeMillis();
            parseGzxyz(str);
            sendMessage(31108, data);
            sendMessage(31101, data);
        } else if (str.contains("GSV")) {
            // 卫星
            parseGsv(str);
            sendMessage(31101, data);
        }
        // Every sentence that passed the checksum, recognised or not, is also posted as a String
        // with code 31131.
        sendMessage(31131, str);
    }
    /**
     * Parses a ZDA sentence, with fields split on ',' or '*': field 1 is hhmmss with fractional
     * seconds, 2 is the day, 3 the month and 4 the year. Returns true only when all fields are in
     * range. Any exception returns false, including the one raised when the cache holds no
     * GpsPoint.
     */
    private boolean parseGnzda(String sentence) {
        String[] lineArray;
        String regex = ",|\\*";
        lineArray = sentence.split(regex);
        if (lineArray == null || lineArray.length <= 6) {
            return false;
        }
        try {
            boolean hasError = false;
            int gzdaYear = Integer.parseInt(lineArray[4]);
            int gzdaMonth = Integer.parseInt(lineArray[3]);
            int gzdaDay = Integer.parseInt(lineArray[2]);
            int gzdaHour = Integer.parseInt(lineArray[1].substring(0, 2));
            int gzdaMin = Integer.parseInt(lineArray[1].substring(2, 4));
            // Seconds round to nearest: "07.6" becomes 8, and "59.5" becomes 60, which is carried
            // below.
            int gzdaSec = (int) (Float.parseFloat(lineArray[1].substring(4)) + 0.5);
            // Out-of-range values are replaced and flagged. The replaced time is still written to
            // Utc, but zdaTime is not updated and false is returned. Hour 24, minute 60 and second
            // 60 are not flagged.
            if (gzdaYear < 1981) {
                gzdaYear = 1981;
                hasError = true;
            }
            if (gzdaYear > 2100) {
                gzdaYear = 2100;
                hasError = true;
            }
            if (gzdaMonth < 1) {
                gzdaMonth = 1;
                hasError = true;
            }
            if (gzdaMonth > 12) {
                gzdaMonth = 12;
                hasError = true;
            }
            if (gzdaDay < 1) {
                gzdaDay = 1;
                hasError = true;
            }
            if (gzdaDay > 31) {
                gzdaDay = 20;
                hasError = true;
            }
            if (gzdaHour < 0) {
                gzdaHour = 0;
                hasError = true;
            }
            if (gzdaHour > 24) {
                gzdaHour = 20;
                hasError = true;
            }
            if (gzdaMin < 0) {
                gzdaMin = 0;
                hasError = true;
            }
            if (gzdaMin > 60) {
                gzdaMin = 20;
                hasError = true;
            }
            if (gzdaSec < 0) {
                gzdaSec = 0;
                hasError = true;
            }
            if (gzdaSec > 60) {
                gzdaSec = 20;
                hasError = true;
            }
            // Carries are applied in order: 23:59:59.7 rounds to second 60, then minute 60, then
            // hour 24, which becomes 00:00:00 with nextDay set.
            boolean nextDay = false;
            if (gzdaSec == 60) {
                gzdaSec = 0;
                gzdaMin++;
            }
            if (gzdaMin == 60) {
                gzdaMin = 0;
                gzdaHour++;
            }
            if (gzdaHour == 24) {
                gzdaHour = 0;
                nextDay = true;
            }
            ((GpsPoint) getResult().getGpsPoint().value).Utc = new Date(gzdaYear - 1900,
                    gzdaMonth - 1, gzdaDay, gzdaHour, gzdaMin, gzdaSec);
            // setDate(date + 1) lets Date roll past the month end, so the last day of a month
            // moves to the 1st of the next month.
            if (nextDay) {
                int date = ((GpsPoint) getResult().getGpsPoint().value).Utc.getDate();
                ((GpsPoint) getResult().getGpsPoint().value).Utc.setDate(date + 1);
            }
            if (hasError == false) {
                CommManager.zdaTime = ((GpsPoint) getResult().getGpsPoint().value).Utc;
            }
            return !hasError;
        } catch (Exception ex) {
            return false;
        }
    }
    /**
     * Updates the GpsPoint from a GGA sentence: the time of day from field 1 combined with the
     * current Utc's date, then position, height, quality and accuracy. Returns true only if every
     * step ran. Fields written before a failing step keep their new values.
     */
    private boolean parseGpgga(String sentence) {
        String[] lineArray;
        String regex = ",|\\*";
        lineArray = sentence.split(regex);
        // At least 15 fields are needed because field 14, the differential station id, is read.
        if (lineArray == null || lineArray.length <= 14) {
            return false;
        }
        try {
            if (lineArray[1].equals("")) {
                return false;
            }
            boolean hasError = false;
            int gzdaYear = 1981;
            int gzdaMonth = 1;
            int gzdaDay = 1;
            // The date comes from the last Utc, normally set by GNZDA. When Utc is null, the
            // constant defaults above are used.
            if (((GpsPoint) getResult().getGpsPoint().value).Utc != null) {
                gzdaYear = ((GpsPoint) getResult().getGpsPoint().value).Utc.getYear() + 1900;
                gzdaMonth = ((GpsPoint) getResult().getGpsPoint().value).Utc.getMonth() + 1;
                gzdaDay = ((GpsPoint) getResult().getGpsPoint().value).Utc.getDate();
            }
            int gzdaHour = Integer.parseInt(lineArray[1].substring(0, 2));
            int gzdaMin = Integer.parseInt(lineArray[1].substring(2, 4));
            int gzdaSec = (int) (Float.parseFloat(lineArray[1].substring(4)) + 0.5);
            if (gzdaYear < 1981) {
                gzdaYear = 1981;
                hasError = true;
            }
            if (gzdaYear > 2100) {
                gzdaYear = 2100;
                hasError = true;
            }
            if (gzdaMonth < 1) {
                gzdaMonth = 1;
                hasError = true;
            }
            if (gzdaMonth > 12) {
                gzdaMonth = 12;
                hasError = true;
            }
            if (gzdaDay < 1) {
                gzdaDay = 1;
                hasError = true;
            }
            if (gzdaDay > 31) {
                gzdaDay = 20;
                hasError = true;
            }
            if (gzdaHour < 0) {
                gzdaHour = 0;
                hasError = true;
            }
            if (gzdaHour > 24) {
                gzdaHour = 20;
                hasError = true;
            }
            if (gzdaMin < 0) {
                gzdaMin = 0;
                hasError = true;
            }
            if (gzdaMin > 60) {
                gzdaMin = 20;
                hasError = true;
            }
            if (gzdaSec < 0) {
                gzdaSec = 0;
                hasError = true;
            }
            if (gzdaSec > 60) {
                gzdaSec = 20;
                hasError = true;
            }
            boolean nextDay = false;
            if (gzdaSec == 60) {
                gzdaSec = 0;
                gzdaMin++;
            }
            if (gzdaMin == 60) {
                gzdaMin = 0;
                gzdaHour++;
            }
            if (gzdaHour == 24) {
                gzdaHour = 0;
                nextDay = true;
            }
            ((GpsPoint) getResult().getGpsPoint().value).Utc = new Date(gzdaYear - 1900,
                    gzdaMonth - 1, gzdaDay, gzdaHour, gzdaMin, gzdaSec);
            if (nextDay) {
                int date = ((GpsPoint) getResult().getGpsPoint().value).Utc.getDate();
                ((GpsPoint) getResult().getGpsPoint().value).Utc.setDate(date + 1);
            }
            // An out-of-range time stops the position update, but Utc has already been overwritten
            // with the clamped value.
            if (hasError) {
                return false;
            }
            CommManager.zdaTime = ((GpsPoint) getResult().getGpsPoint().value).Utc;
            // An empty latitude zeroes B and stops before the longitude is read. Likewise, an
            // empty longitude zeroes L and stops.
            if (lineArray[2].equals("")) {
                ((GpsPoint) getResult().getGpsPoint().value).B = 0;
                return false;
            }
            ((GpsPoint) getResult().getGpsPoint().value).B = ByteUtil.dmsToRadians(lineArray[2], true);
            // Coordinates are converted by ByteUtil.dmsToRadians and negated for "s"/"S" and
            // "w"/"W".
            if (lineArray[3].equals("s") || lineArray[3].equals("S")) {
                ((GpsPoint) getResult().getGpsPoint().value).B *= -1;
            }
            if (lineArray[4].equals("")) {
                ((GpsPoint) getResult().getGpsPoint().value).L = 0;
                return false;
            }
            ((GpsPoint) getResult().getGpsPoint().value).L = ByteUtil.dmsToRadians(lineArray[4], false);
            if (lineArray[5].equals("w") || lineArray[5].equals("W")) {
                ((GpsPoint) getResult().getGpsPoint().value).L *= -1;
            }
            ((GpsPoint) getResult().getGpsPoint().value).H = (lineArray[9].equals("") ? 0 :
                    ByteUtil.parseDouble(lineArray[9]));
            ((GpsPoint) getResult().getGpsPoint().value).Quality = (
                    GpsProtocol.mapQuality(lineArray[6], lineArray[14]));
            ((GpsPoint) getResult().getGpsPoint().value).UsedSats = Integer.parseInt(lineArray[7]);
            ((GpsPoint) getResult().getGpsPoint().value).SolnL1SVs = 0;
            ((GpsPoint) getResult().getGpsPoint().value).Undulation = Double.parseDouble(lineArray[11]);
            // Empty fields 9 and 13 give 0. Empty fields 7, 8 or 11 throw, which is logged and
            // makes the method return false.
            if (!lineArray[13].equals("")) {
                ((GpsPoint) getResult().getGpsPoint().value).DiffAge = Float.parseFloat(lineArray[13]);
            } else {
                ((GpsPoint) getResult().getGpsPoint().value).DiffAge = 0;
            }
            // H ends as field 9 plus the undulation from field 11, so 35.2 and -8.1 give 27.1.
            double height = ((GpsPoint) getResult().getGpsPoint().value).H;
            ((GpsPoint) getResult().getGpsPoint().value).H = height + ((GpsPoint) getResult().getGpsPoint().value).Undulation;
            ((GpsPoint) getResult().getGpsPoint().value).DiffStationID = lineArray[14];
            ((GpsPoint) getResult().getGpsPoint().value).HDop = Double.parseDouble(lineArray[8]);
            return true;
        } catch (Exception ex) {
            CommLogger.logError(ex, "BleDataAnalyze -> analyzeGPGGA");
            return false;
        }
    }
    /**
     * Writes fields 1 to 3 into XRms, YRms and HRms, creating the GpsPoint if the cache has none.
     * It is the only NMEA parser that does so.
     */
    private boolean parseGzxyz(String sentence) {
        String[] lineArray;
        String regex = ",|\\*";
        lineArray = sentence.split(regex);
        if (lineArray == null || lineArray.length <= 3) {
            return false;
        }
        try {
            if (result.getGpsPoint().value == null) {
                result.getGpsPoint().value = new GpsPoint();
            }
            ((GpsPoint) result.getGpsPoint().value).XRms = Float.parseFloat(lineArray[1]);
            ((GpsPoint) result.getGpsPoint().value).YRms = Float.parseFloat(lineArray[2]);
            ((GpsPoint) result.getGpsPoint().value).HRms = Float.parseFloat(lineArray[3]);
            return true;
        } catch (Exception ex) {
            CommLogger.logError(ex, "BleDataAnalyze -> analyzeGZXYZ");
            return false;
        }
    }
    /**
     * Files one GSV sentence under its identifier (field 0) and records the total from field 1 the
     * first time that identifier appears. A repeated sentence is appended again, so the count
     * stays mismatched until the next GPGGA clears both maps.
     */
    private void parseGsv(String sentence) {
        String[] lineArray;
        String regex = ",|\\*";
        lineArray = sentence.split(regex);
        if (lineArray == null) {
            return;
        }
        try {
            String satellitesType = lineArray[0];
            int sentenceCount = Integer.parseInt(lineArray[1].trim());
            if (!satelliteCounts.containsKey(satellitesType)) {
                satelliteCounts.put(satellitesType, sentenceCount);
            }
            if (!satelliteSentences.containsKey(satellitesType)) {
                satelliteSentences.put(satellitesType, new ArrayList<String>());
            }
            List<String> list = satelliteSentences.get(satellitesType);
            list.add(sentence);
        } catch (Exception ex) {
            CommLogger.logError(ex, "BleDataAnalyze -> analyzeGSV");
        }
    }
    /**
     * True when each identifier's collected count equals its announced total, and also true when
     * no GSV has been seen.
     */
    private boolean allSatellitesComplete() {
        for (String satellitesType : satelliteCounts.keySet()) {
            List<String> sentences = satelliteSentences.get(satellitesType);
            if (sentences != null) {
                if (sentences.size() != satelliteCounts.get(satellitesType)) {
                    return false;
                }
            } else {
                return false;
            }
        }
        return true;
    }
    /**
     * Builds satellites keyed by remapped PRN. Each sentence has four leading fields, then groups
     * of four: PRN, elevation, azimuth and SNR. With the checksum as its own field, a
     * four-satellite sentence splits into 21 fields, and (21 - 5) / 4 = 4 groups.
     */
    private ConcurrentHashMap<Integer, Satellite> buildSatellites() {
        String[] lineArray;
        String regex = ",|\\*";
        ConcurrentHashMap<Integer, Satellite> result = new ConcurrentHashMap<>();
        for (String satellitesType : satelliteSentences.keySet()) {
            List<String> sentences = satelliteSentences.get(satellitesType);
            if (sentences != null) {
                for (String data : sentences) {
                    lineArray = data.split(regex);
                    int length = (lineArray.length - 5) / 4;
                    for (int i = 0; i < length; i++) {
                        try {
                            // An empty PRN skips its group. A group whose other fields fail to
                            // parse, such as an empty SNR, is dropped silently by the catch.
                            if (!lineArray[4 * i + 4].equals("")) {
                                int prn = Integer.parseInt(lineArray[4 * i + 4]);
                                // Offsets depend on the sentence prefix and are checked in order.
                                // $BDGSV and $GBGSV below 160 add 160, so 5 becomes 165; $GBDGSV
                                // below 160 adds 60; $GBGSV at 400 or more subtracts 240.
                                if (data.startsWith("$BDGSV") && prn < 160) {
                                    prn += 160;
                                } else if (data.startsWith("$GBDGSV") && prn < 160) {
                                    prn += 60;
                                } else if (data.startsWith("$GBGSV") && prn < 160) {
                                    prn += 160;
                                } else if (data.startsWith("$GBGSV") && prn >= 400) {
                                    prn -= 240;
                                }
                                // Any resulting PRN from 33 to 64 then gains 87, so a $GPGSV PRN
                                // 40 becomes 127.
                                if (prn >= 33 && prn <= 64) {
                                    prn += 87;
                                }
                                Satellite satellite = new Satellite();
                                satellite.Prn = prn;
                                satellite.Elevation = Integer.parseInt(lineArray[4 * i + 5]);
                                satellite.Azimuth = Integer.parseInt(lineArray[4 * i + 6]);
                                satellite.NoiseL1 = Integer.parseInt(lineArray[4 * i + 7]);
                                // The satellite type comes from the remapped PRN.
                                satellite.Type = CommManager.getSatelliteType(satellite.Prn);
                                // The first satellite stored for a PRN wins. Identifiers are
                                // visited in HashMap order, which is unspecified.
                                if (!result.containsKey(prn)) {
                                    result.put(prn, satellite);
                                }
                            }
                        } catch (Exception ignored) {}
                    }
                }
            }
        }
        return result;
    }
    /**
     * 计算NMEA语句的校验码
     */
    public static String nmeaChecksum(String str) {
        // XORs every character after index 0 up to the first '*', then formats the result as two
        // uppercase hex digits: "$AB*" gives 0x41 ^ 0x42 = 0x03, i.e. "03". The string needs a '*'
        // after index 0; without one the loop runs past the array end and throws.
        int xor = 0;
        char[] chars = str.toCharArray();
        for (int i = 1; chars[i] != '*'; i++) {
            xor ^= chars[i];
        }
        return String.format("%02X", xor);
    }
}

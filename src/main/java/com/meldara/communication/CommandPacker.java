/*
 * Builds the byte stream for receiver configuration commands. The setting classes each produce a
 * record that starts with a type byte and a length byte counting the bytes after those two, and
 * encodeAll joins such records in list order. buildPackets then slices a payload into packets
 * through countPackets and buildPacket, which share the same 245-byte capacity, and wraps each
 * packet in a frame from buildCommand whose checksum comes from checksumList. The nested enums
 * supply the numeric codes written into record fields, and intervalFromMs turns a period into an
 * interval code.
 */
package com.meldara.communication;

import java.util.ArrayList;
import java.util.HashMap;

final class CommandPacker {
    /**
     * Rounds a period up to the shortest supported interval at least that long, because the
     * thresholds are tested in ascending order and the first match wins: 750 gives MS___1000 and
     * 120000 gives MS_300000. Zero means off, anything above 600000 gives MS_ONCE, and a negative
     * value passes the first threshold test and gives MS_____50.
     */
    public static OutputInterval intervalFromMs(int value) {
        if (value == 0)
            return OutputInterval.MS_OFF;
        if (value <= 50)
            return OutputInterval.MS_____50;
        if (value <= 100)
            return OutputInterval.MS____100;
        if (value <= 200)
            return OutputInterval.MS____200;
        if (value <= 500)
            return OutputInterval.MS____500;
        if (value <= 1000)
            return OutputInterval.MS___1000;
        if (value <= 2000)
            return OutputInterval.MS___2000;
        if (value <= 5000)
            return OutputInterval.MS___5000;
        if (value <= 10000)
            return OutputInterval.MS__10000;
        if (value <= 15000)
            return OutputInterval.MS__15000;
        if (value <= 30000)
            return OutputInterval.MS__30000;
        if (value <= 60000)
            return OutputInterval.MS__60000;
        if (value <= 300000)
            return OutputInterval.MS_300000;
        if (value <= 600000)
            return OutputInterval.MS_600000;
        return OutputInterval.MS_ONCE;
    }

    /**
     * Appends each command's toBytes output in list order, so the records reach the receiver in
     * the order they were added.
     */
    public static byte[] encodeAll(ArrayList<Encodable> commands) {
        ArrayList<Byte> commandBytes = new ArrayList<Byte>();
        for (Encodable command : commands) {
            ByteUtil.addBytes(commandBytes, command.toBytes());
        }
        return ByteUtil.toByteArray(commandBytes);
    }

    /**
     * Anything shorter than 245 bytes, including empty, yields 1. Longer commands are split into
     * packets of 245 bytes, the first of which also carries the 4 header bytes, so the count is
     * the ceiling of (length + 4) / 245. For example, 245 bytes gives 2, 486 gives 2 and 487
     * gives 3.
     */
    public static byte countPackets(byte[] command) {
        int p = 0;
        // Must match the 245 in buildPacket; the 4 added below is the difference between the
        // 7-byte header of the first multi-packet packet and the 3-byte header of the later ones.
        int maxCount = 245;

        if (command.length < maxCount)
            return 1;

        // The added 0.999999 makes the truncating cast round up: (486 + 4) / 245 = 2.0 stays 2,
        // while (487 + 4) / 245 ≈ 2.004 becomes 3.
        p = (int) ((command.length + 4) / ((double) maxCount) + 0.999999);
        return (byte) p;
    }

    /**
     * Returns the packet with the given zero-based index; every call must pass the same whole
     * command and an index below countPackets(data). Long commands give 248-byte packets whose
     * first three bytes are size, index and count, the first packet adding four more header bytes.
     */
    public static byte[] buildPacket(byte[] data, byte index) {
        byte[] packetContent = new byte[0];
        int maxCount = 245;

        // Same threshold as countPackets, so this path is taken exactly when countPackets returns
        // 1.
        if (data.length < maxCount) {
            // single packet: fixed header followed by the data
            packetContent = new byte[data.length + 7];
            packetContent[0] = 0;
            packetContent[1] = 0;
            packetContent[2] = 0;
            packetContent[3] = 3;
            packetContent[4] = 0;
            packetContent[5] = 1;
            packetContent[6] = 0;
            System.arraycopy(data, 0, packetContent, 7, data.length);
        }
        else {
            // count is at least 2 here because data.length is at least 245, so index 0 is never
            // the last packet and the order of the tests below does not matter.
            byte count = countPackets(data);
            // Example: a 300-byte command gives count 2; packet 0 holds bytes 0 to 240 and packet
            // 1 holds 59 bytes from offset 241, making a 62-byte packet.
            if (index == count - 1) {
                // The first packet took 241 data bytes and each middle one 245, so the rest
                // starts at index * 245 - 4. Byte 0 is the packet size, as in the full packets.
                int length = data.length - index * maxCount + 4;
                packetContent = new byte[length + 3];
                packetContent[0] = (byte) packetContent.length;
                packetContent[1] = index;
                packetContent[2] = count;
                System.arraycopy(data, index * maxCount - 4, packetContent, 3, length);
            } else if (index == 0) {
                // Full packets are 248 bytes, and byte 0 holds that length: -8 is 248 read as an
                // unsigned byte.
                packetContent = new byte[248];
                packetContent[0] = -8; // 0xF8
                packetContent[1] = index;
                packetContent[2] = count;
                packetContent[3] = 3;
                packetContent[4] = 0;
                packetContent[5] = 1;
                packetContent[6] = 0;
                System.arraycopy(data, 0, packetContent, 7, packetContent.length - 7);
            }
            else {
                // Middle packets hold a full 245 data bytes after the three-byte header.
                packetContent = new byte[248];
                System.arraycopy(data, index * maxCount - 4, packetContent, 3, 245);
                packetContent[0] = -8;
                packetContent[1] = index;
                packetContent[2] = count;
            }
        }
        return packetContent;
    }

    /**
     * Frames every packet with buildCommand under command code 0x64 and joins the frames in index
     * order, so packet 0 comes first and each frame carries its own checksum.
     */
    public static byte[] buildPackets(byte[] command) {
        ArrayList<Byte> packets = new ArrayList<Byte>();

        byte packetCommand = 0x64;

        byte packetCount = countPackets(command);
        for (int i=0; i < packetCount; i++) {
            byte[] data = buildPacket(command, (byte)i);
            ByteUtil.addBytes(packets, buildCommand(packetCommand, data));
        }

        return ByteUtil.toByteArray(packets);
    }

    /**
     * Frames data as 0x02, a zero byte, the command code, the data length, the data, a checksum
     * and 0x03. The length takes one byte, so data must be at most 255 bytes; buildPacket output
     * is at most 248. Null data is framed with length 0. Example: code 0x64 with no data gives 02
     * 00 64 00 64 03, the checksum being 0 + 0x64 + 0.
     */
    public static byte[] buildCommand(byte primaryCC, byte[] data) {
        byte v = 2;

        ArrayList<Byte> message = new ArrayList<Byte>();
        message.add(v);

        message.add((byte)0);
        message.add(primaryCC);

        message.add((byte)(data != null ? data.length : 0));
        if (data != null) {
            ByteUtil.addBytes(message, data);
        }

        // Both trailing bytes must be present before checksumList runs, because its loop stops two
        // elements short of the end; the sum then covers exactly byte 1 through the last data
        // byte.
        message.add((byte)0);
        message.add((byte)3);

        message.set(message.size() - 2, checksumList(message)); // BCC
        return ByteUtil.toByteArray(message);
    }

	/**
	 * Sums elements 1 to size-3, skipping the start byte and the checksum and end bytes. Java
	 * bytes are signed, but taking the sum modulo 256 and casting back to a byte yields the low
	 * eight bits of the unsigned sum: 0xF8 (-8) plus 0x10 gives 8, as 248 + 16 = 264 does modulo
	 * 256.
	 */
	public static byte checksumList(ArrayList<Byte> message) {
        int checksum = 0;
        for (int i=1; i < message.size() - 2; i++) {
            checksum += message.get(i);
        }
        return (byte) (checksum % 256);
    }
	
	/**
	 * Same sum over a finished array, so for a frame from buildCommand the result equals the
	 * frame's second-to-last byte.
	 */
	public static byte checksum(byte[] message) {
        int checksum = 0;
        for (int i=1; i < message.length - 2; i++) {
            checksum += message[i];
        }
        return (byte) (checksum % 256);
    }

	public static enum MessageType {
		ALLMSG_ALLPORTS(0x00),
        CMR(0x02),
        RTCM2(0x03),
        RT17(0x04),
        NMEA_GGA(0x06),
        NMEA_GGK(0x07),
        NMEA_ZDA(0x08),
        GSOF(0x0A),
        OnePPS(0x0B),
        NMEA_VTG(0x0C),
        NMEA_GST(0x0D),
        NMEA_PJK(0x0E),
        NMEA_PJT(0x0F),
        NMEA_VGK(0x10),
        NMEA_VHD(0x11),
        NMEA_GSV(0x12),
        NMEA_GGK_SNC(0x17),
        NMEA_GGK_AVR(0x1D),
        NMEA_GGK_HDT(0x1F),
        NMEA_GGK_ROT(0x20),
        NMEA_GLL(0x2C),
        NMEA_GSA(0x26),
        NMEA_RMC(0x28),
        NMEA_ADV(0x21),
        ALLMSG(0xFF);

        private int value;
        static private HashMap<Integer, MessageType> lookup;
        /**
         * Created on first use rather than by a field initializer, because enum constants are
         * constructed before the enum's static initializers run: a constructor cannot touch a
         * non-constant static field directly, and an initializer would replace the map after the
         * constants filled it. The other enums repeat this pattern.
         */
        static private synchronized HashMap<Integer, MessageType> lookupMap() {
            if (lookup == null)
                lookup = new HashMap<Integer, MessageType>();
            return lookup;
        }

        MessageType(int value) {
            this.value = value;
            lookupMap().put(value, this);
        }

        public int getValue() {
			return this.value;
        }
	}

    /**
     * Codes do not rise with the period: MS____500 is 0x0B and MS_____50 is 0x0D, above
     * MS_600000's 0x0A, so ordering by getValue does not order by time.
     */
    public static enum OutputInterval {
        MS_OFF(0x00),
        MS____100(0x01),
        MS____200(0x02),
        MS___1000(0x03),
        MS___2000(0x04),
        MS___5000(0x05),
        MS__10000(0x06),
        MS__30000(0x07),
        MS__60000(0x08),
        MS_300000(0x09),
        MS_600000(0x0A),
        MS____500(0x0B),
        MS__15000(0x0C),
        MS_____50(0x0D),
        MS_ONCE(0xFF);

        private int value;
        static private HashMap<Integer, OutputInterval> lookup;
        static private synchronized HashMap<Integer, OutputInterval> lookupMap() {
            if (lookup == null)
                lookup = new HashMap<Integer, OutputInterval>();
            return lookup;
        }

        OutputInterval(int value) {
            this.value = value;
            lookupMap().put(value, this);
        }

        public int getValue() {
			return this.value;
        }
    }

    public static interface Encodable {
        byte[] toBytes();
    }

    public static class SerialSetting implements Encodable {
        public byte port = 1;
        public BaudRate baudRate = BaudRate.BR_19200;
        public Parity parity = Parity.None;

        @Override
        final public byte[] toBytes() {
            byte count = 6;
            byte flowControl = 0; // None

            byte[] bytes = new byte[8];
            bytes[0] = 0x02;
            bytes[1] = count;
            // port is one-based in the field and sent zero-based, so the default 1 goes out as 0;
            // OutputSetting does the same.
            bytes[2] = (byte)(this.port - 1);
            bytes[3] = (byte)baudRate.getValue();
            bytes[4] = (byte)parity.getValue();
            bytes[5] = flowControl;
            return bytes;
        }
    }

    public static enum Parity {
        None(0x00),
        Odd(0x01),
        Even(0x02);

        private int value;
        static private HashMap<Integer, Parity> lookup;
        static private synchronized HashMap<Integer, Parity> lookupMap() {
            if (lookup == null)
                lookup = new HashMap<Integer, Parity>();
            return lookup;
        }

        Parity(int value) {
            this.value = value;
            lookupMap().put(value, this);
        }

        public int getValue() {
            return this.value;
        }
    }

    public static enum BaudRate {
        BR_default9600(0x00),
        BR_2400(0x01),
        BR_4800(0x02),
        BR_9600(0x03),
        BR_19200(0x04),
        BR_38400(0x05),
        BR_57600(0x06),
        BR_115200(0x07),
        BR_300(0x08),
        BR_600(0x09),
        BR_1200(0x0A);

        private int value;
        static private HashMap<Integer, BaudRate> lookup;
        static private synchronized HashMap<Integer, BaudRate> lookupMap() {
            if (lookup == null)
                lookup = new HashMap<Integer, BaudRate>();
            return lookup;
        }

        BaudRate(int value) {
            this.value = value;
            lookupMap().put(value, this);
        }

        public int getValue() {
			return this.value;
        }
    }

    /**
     * Record type 0x07; bytes 6 to 9 are left zero here, and GsofOutputSetting fills byte 6 after
     * calling this method.
     */
    public static class OutputSetting implements Encodable {
        public MessageType messageType = MessageType.ALLMSG;
        public OutputInterval interval = OutputInterval.MS_OFF;
        public byte port = 1;

        @Override
        public byte[] toBytes() {
            byte count = 8;
            byte messageIndex = 0;

            byte[] data = new byte[10];
            data[0] = 0x07;
            data[1] = count;
            data[2] = (byte)messageType.getValue();
            data[3] = (byte) (port - 1);
            data[4] = (byte)interval.getValue();
            data[5] = messageIndex;
            return data;
        }
    }

    public static class GsofOutputSetting extends OutputSetting {
        /**
         * The constructor body runs after all field initializers, including gsofType below it, so
         * a new instance has messageType GSOF and gsofType BLH.
         */
        public GsofOutputSetting() {
            messageType = MessageType.GSOF;
        }
        public GsofType gsofType = GsofType.BLH;

        @Override
        public byte[] toBytes() {
            byte[] data = super.toBytes();
            data[6] = (byte)gsofType.getValue();
            return data;
        }

        public static enum GsofType {
            POSITIONING_TIME(0x01),
            BLH(0x02),
            ECEF(0x03),
            LOCAL_DATUM_BLH(0x04),
            LOCAL_ZONE_POSITION(0x05),
            ECEF_DELTA(0x06),
            TANGENT_PLANE_DELTA(0x07),
            VELOCITY(0x08),
            PDOP(0x09),
            CLOCK(0x0A),
            VCV(0x0B),
            SIGMA(0x0C),
            SV_BRIEF_INFO(0x21),
            SV_DETAILED_INFO(0x22),
            MULTI_SV_DETAILED_INFO(0x30),
            RECEIVER_SERIAL_NUMBER(0x0F),
            CURRENT_TIME(0x10),
            ATTITUDE_INFO(0x1B),
            BASEINFO(0x23);

            private int value;
            static private HashMap<Integer, GsofType> lookup;
            static private synchronized HashMap<Integer, GsofType> lookupMap() {
                if (lookup == null)
                    lookup = new HashMap<Integer, GsofType>();
                return lookup;
            }

            GsofType(int value) {
                // The cast leaves every listed code unchanged, as all are below 0x80.
                this.value = (byte)value;
                lookupMap().put(this.value, this);
            }

            public int getValue() {
    			return this.value;
            }
        }
    }



    /**
     * Base holding the mode shared by the health records; its own toBytes returns null, while each
     * subclass below fills every payload byte with the mode value.
     */
    public static class HealthCommand implements Encodable {
        public HealthMode mode = HealthMode.HeedHealth;

        @Override
        public byte[] toBytes() {
            return null;
        }

        public static enum HealthMode {
            HeedHealth(0),
            Disable(1),
            Enable(2);

            private int value;
            static private HashMap<Integer, HealthMode> lookup;
            static private synchronized HashMap<Integer, HealthMode> lookupMap() {
                if (lookup == null)
                    lookup = new HashMap<Integer, HealthMode>();
                return lookup;
            }

            HealthMode(int value) {
                this.value = value;
                lookupMap().put(value, this);
            }

            public int getValue() {
    			return this.value;
            }
        }
    }

    public static class TrackHealthCommand extends HealthCommand {
        @Override
        public byte[] toBytes() {
            byte count = 24;

            byte[] data = new byte[26];
            byte value = (byte)mode.getValue();
            data[0] = 0x37;
            data[1] = count;
            // data[1] + 2 is 26, the array length, so the loop covers the whole payload like the
            // other health records.
            for (int i = 2; i < data[1] + 2; i++)
                data[i] = value;
            return data;
        }
    }

    public static class MediumHealthCommand extends HealthCommand {
        @Override
        public byte[] toBytes() {
            byte count = 30;

            byte[] data = new byte[32];
            byte value = (byte)mode.getValue();
            data[0] = 0x50;
            data[1] = count;
            for (int i = 2; i < data.length; i++)
                data[i] = value;
            return data;
        }
    }

    public static class LongHealthCommand extends HealthCommand {
        @Override
        public byte[] toBytes() {
            byte count = 36;

            byte[] data = new byte[38];
            byte value = (byte)mode.getValue();
            data[0] = 0x4F;
            data[1] = count;
            for (int i = 2; i < data.length; i++)
                data[i] = value;
            return data;
        }
    }

    public static class ShortHealthCommand extends HealthCommand {
        @Override
        public byte[] toBytes() {
            byte count = 5;

            byte[] data = new byte[7];
            byte value = (byte)mode.getValue();
            data[0] = 0x5F;
            data[1] = count;
            for (int i = 2; i < data.length; i++)
                data[i] = value;
            return data;
        }
    }

    /**
     * Record type 0x16: mode in byte 2 and 0x01 in each of the 39 bytes from 7 to 45.
     */
    public static class TrackSetting implements Encodable {
        public TrackMode mode = TrackMode.TRACK_USE;

        @Override
        public byte[] toBytes() {
            byte count = 44;

            byte[] data = new byte[46];
            data[0] = 0x16;
            data[1] = count;
            data[2] = (byte)mode.getValue();
            // bytes 3..6 stay 0
            for (int i = 7; i < data.length; i++)
                data[i] = 0x01;
            return data;
        }

        public static enum TrackMode {
            OFF(0x00),
            TRACK_NOUSE(0x02),
            TRACK_USE(0x03);

            private int value;
            static private HashMap<Integer, TrackMode> lookup;
            static private synchronized HashMap<Integer, TrackMode> lookupMap() {
                if (lookup == null)
                    lookup = new HashMap<Integer, TrackMode>();
                return lookup;
            }

            TrackMode(int value) {
                this.value = value;
                lookupMap().put(value, this);
            }

            public int getValue() {
    			return this.value;
            }
        }
	}

    public static class ModeSetting implements Encodable {
        public ReceiverMode mode = ReceiverMode.Rover;

        @Override
        final public byte[] toBytes() {
            byte count = 4;

            byte[] data = new byte[6];
            data[0] = 0x17;
            data[1] = count;
            // The mode goes in the last byte, while payload bytes 2 to 4 stay zero.
            data[5] = (byte)mode.getValue();
            return data;
        }

        public static enum ReceiverMode {
            Rover(0x00),
            Base(0x01),
            MovingBase(0x02),
            Heading(0x03);

            private int value;
            static private HashMap<Integer, ReceiverMode> lookup;
            static private synchronized HashMap<Integer, ReceiverMode> lookupMap() {
                if (lookup == null)
                    lookup = new HashMap<Integer, ReceiverMode>();
                return lookup;
            }

            ReceiverMode(int value) {
                this.value = value;
                lookupMap().put(value, this);
            }

            public int getValue() {
    			return this.value;
            }
        }
    }

    /**
     * A fixed 52-byte record of type 0x4c whose length byte 0x32 (50) fits the same type-length
     * layout. After those two bytes the template is a run of two-byte pairs whose first byte is
     * zero. toBytes reads optionE, optionH, optionI, optionJ and optionN.
     */
    public static class OutputConfig implements Encodable {
        public boolean optionA = true;

        public LinkMode linkMode = LinkMode.CMandCL;

        public SignalType signalType = SignalType.IandQ;

        public AntennaMode antennaMode = AntennaMode.CAorP;

        public boolean optionE = true;
        public boolean optionF = true;
        public boolean optionG = true;
        public boolean optionH = true;
        public boolean optionI = true;
        public boolean optionJ = true;
        public boolean optionK = true;
        public boolean optionL = true;
        public boolean optionM = true;
        public boolean optionN = true;
        public boolean optionO = true;
        public boolean optionP = true;
        public boolean optionQ = true;
        
        public static enum LinkMode {
            None,
            CL,
            CMandCL
        }

        public static enum SignalType {
            None,
            I,
            IandQ
        }

        public static enum AntennaMode {
            None,
            CAorP,
            CAandP
        }

        @Override
        final public byte[] toBytes() {
            // A new array on each call keeps the patches below from carrying into later calls.
            byte[] buffer = new byte[] {
                0x4c, 0x32, 0x0, 0x1, 0x0, 0x6,
                0x0, 0x0, 0x0, 0x21, 0x0, 0x7,
                0x0, 0x6, 0x0, 0x1, 0x0, 0x1,
                0x0, 0x1, 0x0, 0x1, 0x0, 0xf,
                0x0, 0x7, 0x0, 0x7, 0x0, 0x7,
                0x0, 0x1, 0x0, 0x1, 0x0, 0x0,
                0x0, 0x1, 0x0, 0x1, 0x0, 0x6,
                0x0, 0x7, 0x0, 0x7, 0x0, 0x0,
                0x0, 0x6, 0x0, 0x6,
            };

            // When false: optionE clears the four 0x1 values at 15 to 21, optionH and optionI
            // clear 31 and 33, optionJ turns 0xf and two 0x7 into 0xe and 0x6, and optionN clears
            // 37 and 39 and turns 43 and 45 into 0x6. No two options touch the same index, so they
            // are independent.
            if (!optionE) {
                buffer[15] = 0x0;
                buffer[17] = 0x0;
                buffer[19] = 0x0;
                buffer[21] = 0x0;
            }
            if (!optionH) {
                buffer[31] = 0x0;
            }
            if (!optionI) {
                buffer[33] = 0x0;
            }
            if (!optionJ) {
                buffer[23] = 0xe;
                buffer[25] = 0x6;
                buffer[27] = 0x6;
            }
            if (!optionN) {
                buffer[37] = 0x0;
                buffer[39] = 0x0;
                buffer[43] = 0x6;
                buffer[45] = 0x6;
            }
            return buffer;
        }
    }

    public static enum CorrectionType {
		ALL_TYPE(0),
		DGPS_ONLY(1),
		FLOAT_ONLY(2),
		RTK_FIX_ONLY(3);

        private int value;
        static private HashMap<Integer, CorrectionType> lookup;
        static private synchronized HashMap<Integer, CorrectionType> lookupMap() {
            if (lookup == null)
                lookup = new HashMap<Integer, CorrectionType>();
            return lookup;
        }

		CorrectionType(int value) {
            this.value = value;
            lookupMap().put(value, this);
		}

        public int getValue() {
			return this.value;
        }
    }

	/**
	 * The code is the ordinal, so SYNCHRONOUS sends 0 and LOW_LATENCY 1; reordering the constants
	 * changes what is sent.
	 */
	public static enum LatencyMode {
		SYNCHRONOUS,
		LOW_LATENCY;

        public int getValue() {
			return ordinal();
        }
    }

    public static enum Frequency {
        Hz1(0x00),
        Hz5(0x01),
        Hz10(0x02);

        private int value;
        static private HashMap<Integer, Frequency> lookup;
        static private synchronized HashMap<Integer, Frequency> lookupMap() {
            if (lookup == null)
                lookup = new HashMap<Integer, Frequency>();
            return lookup;
        }

        Frequency(int value) {
            this.value = value;
            lookupMap().put(value, this);
        }

        public int getValue() {
            return value;
        }
    }

	/**
	 * Record type 0x01: message id, frequency code, sub id, two zero bytes, latency, correction
	 * type and a final zero.
	 */
	public static class RateSetting implements Encodable {
		public Frequency frequency = Frequency.Hz5;
		public byte messageId = 13;
		public byte subId = 99;
        public LatencyMode latency = LatencyMode.SYNCHRONOUS;
        public CorrectionType correctionType = CorrectionType.ALL_TYPE;

        @Override
        final public byte[] toBytes() {
            byte[] data = new byte[10];
            data[0] = 1;
            data[1] = 8;
            data[2] = messageId;
            data[3] = (byte)frequency.getValue();
            data[4] = subId;
            data[5] = 0;
            data[6] = 0;
            data[7] = (byte)latency.getValue();
            data[8] = (byte)correctionType.getValue();
            data[9] = 0;
            return data;
		}
    }

    /**
     * Record type 0x08 holding the double in bytes 2 to 9, in the reverse of the byte order
     * ByteUtil.toBytes returns, then four zero bytes.
     */
    public static class DoubleSetting implements Encodable {
        public double value = 0;

        @Override
        public byte[] toBytes() {
            byte[] data = new byte[14];
            data[0] = 8;
            data[1] = 12;
            byte[] valueData = ByteUtil.toBytes(value);
            ByteUtil.reverseBytes(valueData, 0, valueData.length);
            System.arraycopy(valueData, 0, data, 2, 8);
            data[10] = 0;
            data[11] = 0;
            data[12] = 0;
            data[13] = 0;
            return data;
        }
    }
}

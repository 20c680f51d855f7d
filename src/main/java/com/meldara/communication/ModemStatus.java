/*
 * Holds a modem report: type, signal level, error code, a minimum and maximum value and text, with
 * reset restoring each field to its initial value. Three nested enums map integer codes to
 * constants through maps that fill as each constant is built. Their fromCode methods return a
 * default constant for any code not listed.
 */
package com.meldara.communication;

import java.util.HashMap;

class ModemStatus {
	public ModemType modemType = ModemType.None;
	public SignalLevel signalLevel = SignalLevel.Unknown;
	public ErrorCode errorCode = ErrorCode.None;
	public double minValue = -1;
	public double maxValue = -1;
	public String text = "";

	public void reset() {
		text = "";
		minValue = -1;
		maxValue = -1;
		modemType = ModemType.None;
		signalLevel = SignalLevel.Unknown;
		errorCode = ErrorCode.None;
	}

	public static enum ModemType {
		None(0),
		GPRS_GR64(1),
		GPRS_UC864_E(2),
		Radio_Shenzhen(3),
		Radio_Xian(4),
		Radio_ADL(5),
		GPRS_GC864(6),
		XDL_ADL(7),
		DDTR(8),
		Unknown(0xFF);

		private int value;
		static private HashMap<Integer, ModemType> lookup;

		/**
		 * Created lazily because enum constructors run before static initializers and could not
		 * fill an initialized field.
		 */
		private static synchronized HashMap<Integer, ModemType> lookupMap() {
			if (lookup == null)
				lookup = new HashMap<Integer, ModemType>();
			return lookup;
		}

		ModemType(int value) {
			this.value = value;
			lookupMap().put(value, this);
		}

		public static ModemType fromCode(int code) {
			ModemType status = lookupMap().get(code);
			if (status == null)
				return ModemType.Unknown;
			return status;
		}
	}

	public static enum SignalLevel {
		Low(128), Middle(129), High(130), Unknown(255);

		private int value;
		static private HashMap<Integer, SignalLevel> lookup;

		private static synchronized HashMap<Integer, SignalLevel> lookupMap() {
			if (lookup == null)
				lookup = new HashMap<Integer, SignalLevel>();
			return lookup;
		}

		SignalLevel(int value) {
			this.value = value;
			lookupMap().put(value, this);
		}

		public int getValue() {
			return this.value;
		}

		/**
		 * Keys are ints 128 to 130, so callers must pass the unsigned value; a raw signed byte
		 * such as -128 finds nothing and yields Unknown.
		 */
		public static SignalLevel fromCode(int code) {
			SignalLevel status = lookupMap().get(code);
			if (status == null)
				return SignalLevel.Unknown;
			return status;
		}
	}

	public static enum ErrorCode {
		Normal(0),
		Unknown(1),
		Baudrate_abnormal(2),
		None(0xFF);

		private int value;
		static private HashMap<Integer, ErrorCode> lookup;

		private static synchronized HashMap<Integer, ErrorCode> lookupMap() {
			if (lookup == null)
				lookup = new HashMap<Integer, ErrorCode>();
			return lookup;
		}

		ErrorCode(int value) {
			this.value = value;
			lookupMap().put(value, this);
		}

		/**
		 * An unlisted code yields None (0xFF), not Unknown (1).
		 */
		public static ErrorCode fromCode(int code) {
			ErrorCode status = lookupMap().get(code);
			if (status == null)
				return ErrorCode.None;
			return status;
		}
	}
}

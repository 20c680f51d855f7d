/*
 * Holds what is known about one receiver: identity, firmware and hardware versions, link and
 * timing settings, status codes and a set of boolean switches, mostly behind plain getters and
 * setters. The needs methods pair exact firmware-version matches with a minimum hardware version,
 * so both versions must be set before these methods are asked. Capability queries read the
 * DeviceState from getReceiverData. reset returns the session fields to their defaults, after
 * which every version check is false.
 */
package com.meldara.communication;

import com.meldara.communication.object.DataLinKMode;
import com.meldara.communication.object.EnumModuleType;
import com.meldara.communication.object.EnumWorkMode;

import java.util.ArrayList;
import java.util.Date;

class ReceiverInfo {
	
	private BoardBrand receiverBrand = BoardBrand.NovAtel;
	public BoardBrand getReceiverBrand(){
		return receiverBrand;
	}
	public void setReceiverBrand(BoardBrand value){
		receiverBrand = value;
	}
	
	private boolean locked = false;
	public boolean isLocked(){
		return locked;
	};
	public void setLocked(boolean locked){
		this.locked = locked;
	};
	
	private int retries = 2;
	public void setRetries(int value){
		retries = value;
	};
	
	/**
	 * Starts at the epoch. getTime returns this same Date object, so a caller that changes it
	 * changes this record.
	 */
	private Date time = new Date(0);
	public Date getTime(){
		return time;
	};
	public void setTime(Date value){
		time = value;
	};
	
	private DataLinKMode dataLinkMode = DataLinKMode.InnerUHF;
	public DataLinKMode getDataLinkMode(){
		return dataLinkMode;
	};
	public void setDataLinkMode(DataLinKMode value){
		dataLinkMode = value;
	};
	
	private int baud = 0;
	public int getBaud(){
		return baud;
	};
	public void setBaud(int value){
		baud = value;
	};
	
	private int slot = 0;
	public int getSlot(){
		return slot;
	};
	public void setSlot(int value){
		slot = value;
	}; 
	
	private double timeout = 0;
	public double getTimeout(){
		return timeout;
	}
	public void setTimeout(double timeout){
		this.timeout = timeout;
	}
	
	private double timeoutSec = 0;
	public double getTimeoutSec(){
		return timeoutSec;
	}
	public void setTimeoutSec(double timeoutSec){
		this.timeoutSec = timeoutSec;
	}
	
	private double altitude = 0;
	public void setAltitude(double altitude){
		this.altitude = altitude;
	}
	
	private Priority accuracy = Priority.HIGH;
	public Priority getAccuracy(){
		return accuracy;
	}
	public void setAccuracy(Priority value){
		accuracy = value;
	};
	
	private ArrayList<Double> doubleList = new ArrayList<Double>();
	
	private int level = -1;
	
	private double rate = -1;
	
	private EnumModuleType module = EnumModuleType.None;
	
	private CommandCodes status = new CommandCodes();
	public CommandCodes getStatus() {
		return status;
	}
	
	private ModemStatus modemStatus = new ModemStatus();
	public ModemStatus getModemStatus() {
		return modemStatus;
	}
	
	public DeviceState getReceiverData() {
		return data;
	}
	
	/**
	 * Created once per record with no setter, and reset keeps it, so the capability queries keep
	 * their answers across a reset.
	 */
	private DeviceState data=new DeviceState();
	
	private byte mode = -1; //-1 无效值
	
	private ReceiverLanguage language = ReceiverLanguage.Chinese;

	private boolean connected = false;

	public boolean isConnected() {
		return connected;
	}

	public void setConnected(boolean connected) {
		this.connected = connected;
	}
	
	/**
	 * Values 0 to 10 are stored as given. (byte)255, which is -1, leaves mode unchanged. Any other
	 * value, such as 12 or -5, becomes 10.
	 */
	public void setMode(byte value){
		if( value >= 0 && value <= 10)
			mode = value;
		else if( value != (byte) 255)
			mode = (byte)10; //如果mode 是 -1，不设置
	};
	
	
	private String serial = "";
	public String getSerial(){
		return serial;
	}
	public void setSerial(String value){
		// Null becomes the empty string, so getSerial never returns null.
		if( value == null )
			serial = "";
		else
			serial = value;
	}
	

	private double firmwareVersion = -1;
	public double getFirmwareVersion(){
		return firmwareVersion;
	};
	public void setFirmwareVersion(double value){
		firmwareVersion = value;
	}
	
	private int modelId = -1;
	public int getModelId(){
		return modelId;
	};
	public void setModelId(int value){
		modelId = value;
	}
	
	
	private double hardwareVersion = -1;
	public double getHardwareVersion(){
		return hardwareVersion;
	};
	public void setHardwareVersion(double value){
		hardwareVersion = value;
	}

	private String oemDataVersion = null;
	public String getOemDataVersion(){
		return oemDataVersion;
	};
	public void setOemDataVersion(String value){
		oemDataVersion = value;
	}
	
	public void setLanguage(ReceiverLanguage language){
		this.language = language;
	};
	
	private EnumWorkMode workMode = EnumWorkMode.RoverStation;
	public EnumWorkMode getWorkMode(){
		return workMode;
	};
	public void setWorkMode(EnumWorkMode value){
		workMode = value;
	}
	
	
	private Language displayLanguage = Language.Chinese;
	
	public void setDisplayLanguage(Language value){
		displayLanguage = value;
	}
	
	
	private boolean version35 = false;
	
	public void setFlagB(boolean value){
		version35 = value;
	}
	
	private boolean flagC = true;
	public boolean isFlagC() {
		return flagC;
	}

	public void setFlagC(boolean value) {
		flagC = value;
	}
	
	private boolean flagD = false;
	public void setFlagD(boolean value){
		flagD = value;
	}
	
	private boolean flagE = false;
	public void setFlagE(boolean value){
		flagE = value;
	}
	
	private RtkConfig config = new RtkConfig();
	public RtkConfig getConfig() {
		return config;
	}
	public void setConfig (RtkConfig value){
		config = value;
	}
	
	private boolean flagG = false;
	public boolean isFlagG() {
		return flagG;
	}

	public void setFlagG(boolean value) {
		flagG = value;
	}
	
	private boolean flagH = false;

	public void setFlagH(boolean value) {
		flagH = value;
	}
	
	private boolean flagI = false;

	
	private boolean flagJ = false;
	public boolean isFlagJ() {
		return flagJ;
	}

	public void setFlagI(boolean value) {
		flagI = value;
	}
	public void setFlagJ(boolean value) {
		flagJ = value;
	}
	
	private AlarmSettings alarm = new AlarmSettings();
	public AlarmSettings getAlarm(){
		return alarm;
	};
	
	private String website = "www.rtk-service.example";

	public void setWebsite(String value) {
		website = value;
	}
	
	private int port = 3800;

	public void setPort(int value) {
		port = value;
	}
	
	private String textA = "";
	public String getTextA() {
		return textA;
	}

	public void setTextA(String value) {
		textA = value;
	}
	
	private String textB = "";

	
	private String textC = "";

	
	public void reset() {
		// Setting both versions to -1 makes every isVersion and needs check false until new
		// versions are stored. Brand, lock, model, OEM data version, mode, flags, config and alarm
		// keep their values.
		serial = "";
		firmwareVersion = -1;
		hardwareVersion = -1;
		workMode = EnumWorkMode.RoverStation;
		dataLinkMode = DataLinKMode.InnerUHF;
		baud = 0;
		slot = 0;
		timeout = 0;
		timeoutSec = 0;
		altitude = 0;
		time = new Date(0);
		new DiffServerConfig();
		connected = false;
		// The codes are cleared in place, so references from getStatus stay valid. fourthCode is
		// not cleared.
		status.firstCode = 0;
		status.secondCode = 0;
		status.thirdCode = 0;
		// Cleared in place, so holders of the object from getModemStatus see the reset state.
		modemStatus.reset();
	}
	
	/**
	 * Version checks compare firmwareVersion with ==, so it must hold exactly these literals. At the
	 * default -1, every check is false.
	 */
	public boolean isVersion51(){
		return this.getFirmwareVersion() == 5.1;
	}
	public boolean isVersion6(){
		return this.getFirmwareVersion() == 6.0;
	}
	
	/**
	 * This is a range test, unlike the exact checks. For example, 8.5 passes here but matches none
	 * of isVersion8 to isVersion93, so every needs check gives false for it.
	 */
	public boolean isVersionAtLeast8() {
		return this.getFirmwareVersion() >= 8.0;
	}
	public boolean isVersionAtLeast9() { return this.getFirmwareVersion() >= 9.0; }

	public boolean isVersion9(){
		return this.getFirmwareVersion() == 9.0;
	}
	
	public boolean isVersion91(){
		return this.getFirmwareVersion() == 9.1;
	}
	
	public boolean isVersion92(){
		return this.getFirmwareVersion() == 9.2;
	}
	
	public boolean isVersion93(){
		return this.getFirmwareVersion() == 9.3;
	}
	
	public boolean isVersion8(){
		return this.getFirmwareVersion() == 8.0;
	}
	
	public boolean isVersion81(){
		return this.getFirmwareVersion() == 8.1;
	}
	
	public boolean isVersion82(){
		return this.getFirmwareVersion() == 8.2;
	}
	
	public boolean isVersion5x(){
		// Only 5.2, 5.3, 5.4 and 5.6 count; 5.5 does not.
		return this.getFirmwareVersion() == 5.2 || this.getFirmwareVersion() == 5.3 || this.getFirmwareVersion() == 5.4 || this.getFirmwareVersion() == 5.6;
	}
	
	/**
	 * Each branch pairs a firmware version family with a minimum hardware version. For example,
	 * firmware 8.1 with hardware 3.3 gives false, because 8.1 needs 3.4. Unlisted firmware versions give false.
	 */
	public boolean needsHeightCheck() {

		if (isVersion9() || isVersion91() || isVersion92() || isVersion93()) {
			return this.getHardwareVersion() >= 3.3;
		}
		if (isVersion8()) {
			return this.getHardwareVersion() >= 3.3;
		}
		if (isVersion81() || isVersion82()) {
			return this.getHardwareVersion() >= 3.4;
		}
		if (isVersion51() || isVersion6()) {
			return this.getHardwareVersion() >= 5.1;
		}
		if (isVersion5x()) {
			return this.getHardwareVersion() >= 1;
		}
		
		return false;
	}

	public boolean needsAltitudeCheck() {
		// Here the 9.x family needs hardware 3.4, where needsHeightCheck accepts 3.3. For example,
		// firmware 9.1 with hardware 3.3 passes that check but not this one.
		if (isVersion9() || isVersion91() || isVersion92() || isVersion93()) {
			return this.getHardwareVersion() >= 3.4;
		}
		if (isVersion8()) {
			return this.getHardwareVersion() >= 3.3;
		}
		if (isVersion81() || isVersion82()) {
			return this.getHardwareVersion() >= 3.4;
		}
		return false;
	}

	public boolean needsSlotCheck() {
		// Firmware 9.0 needs hardware 3.5, but 9.1 to 9.3 need 3.6, so hardware 3.5 passes only
		// with 9.0.
		if (isVersion9()) {
			return this.getHardwareVersion() >= 3.5;
		}
		if (isVersion92() || isVersion91() || isVersion93()) {
			return this.getHardwareVersion() >= 3.6;
		}
		if (isVersion8() || isVersion81() || isVersion82()) {
			return this.getHardwareVersion() >= 3.3;
		}
		if (isVersion5x()) {
			return this.getHardwareVersion() >= 1;
		}
		
		return false;
	}

	public boolean needsBaudCheck() {
		// Same thresholds as needsModeCheck, except that 5.x firmware is not listed here and gives
		// false.
		if (isVersion9()) {
			return this.getHardwareVersion() >= 3.6;
		}
		if (isVersion92() || isVersion91() || isVersion93()) {
			return this.getHardwareVersion() >= 3.6;
		}
		if (isVersion8()) {
			return this.getHardwareVersion() >= 3.3;
		}
		if (isVersion81() || isVersion82()) {
			return this.getHardwareVersion() >= 3.5;
		}
		return false;
	}

	/** Output switches read with $$IK (bytes 9 and 10). */
	public static class OutputFlags {
		public boolean internal;
		public boolean external;
	}

	public OutputFlags getOutputFlags() {
		// Builds a new snapshot of flagD and flagE on each call. Writing to the returned object
		// does not change this record.
		OutputFlags flags = new OutputFlags();
		flags.internal = flagD;
		flags.external = flagE;
		return flags;
	}

	public boolean isInternalEnabled() {
		return flagH;
	}

	/** NMEA texts forwarded for the antenna outputs; no receiver reply fills them. */
	public static class AntennaText {
		public String rtcm = "";
		public String gsv = "";
		public String gga = "";
	}

	private AntennaText antennaText = new AntennaText();

	/**
	 * Returns the held instance, so callers edit the texts in place.
	 */
	public AntennaText getAntennaText() {
		return antennaText;
	}

	public boolean hasBluetoothModule() {
		return data.hasBluetooth;
	}

	public void setOutputMode(int value) {
		// The int is cut to its low byte before setMode: 255 becomes -1 and is ignored, and 266
		// becomes 10.
		setMode((byte) value);
	}

	/** No receiver reply reports a second antenna. */
	public boolean isDualAntenna() {
		return false;
	}

	public boolean isSingleAntenna() {
		return !isDualAntenna();
	}

	/** True once the status codes were read ($$MS). */
	public boolean isStatusChecked() {
		return isLocked();
	}

	public boolean isBaseMode() {
		return workMode == EnumWorkMode.BaseStation;
	}

	/** No receiver reply reports a synced clock; the ZDA time decides. */
	public boolean isTimeSynced() {
		return false;
	}

	/** The $$IH heartbeat exists from version 8 on (as ZhdGpsProtocol.sendHeartbeat). */
	public boolean supportsHeartbeat() {
		return isVersionAtLeast8();
	}

	public boolean isRtkActive() {
		return data.hasRtk;
	}

	/**
	 * True when the receiver's function bits report network (HPC) correction support.
	 */
	public boolean isHpcSupported() {
		return data.hasCorrection;
	}

	public boolean hasGiCommand() {
		// Tests the GI_COMMAND bit in fourthCode. reset does not clear that code, so the answer
		// survives a reset.
		return (getStatus().fourthCode & CommandCodes.FourthCommand.GI_COMMAND.getCode()) != 0;
	}

	public boolean needsModeCheck() {
		// Firmware 9.x needs hardware 3.6, 8.0 needs 3.3, 8.1 and 8.2 need 3.5, and 5.x accepts
		// any hardware from 1 up.
		if (isVersion9()) {
			return this.getHardwareVersion() >= 3.6;
		}
		if (isVersion92() || isVersion91() || isVersion93()) {
			return this.getHardwareVersion() >= 3.6;
		}
		if (isVersion8()) {
			return this.getHardwareVersion() >= 3.3;
		}
		if (isVersion81() || isVersion82()) {
			return this.getHardwareVersion() >= 3.5;
		}
		if (isVersion5x()) {
			return this.getHardwareVersion() >= 1;
		}
		
		return false;
	}

	public boolean needsRateCheck() {
		// Here 8.0 needs only hardware 3.2, while 8.1 and 8.2 need 3.6. Firmware 5.x is not listed
		// and gives false.
		if (isVersion9()) {
			return this.getHardwareVersion() >= 3.7;
		}
		if (isVersion92() || isVersion91() || isVersion93()) {
			return this.getHardwareVersion() >= 3.7;
		}
		if (isVersion81() || isVersion82()) {
			return this.getHardwareVersion() >= 3.6;
		}
		if (isVersion8()) {
			return this.getHardwareVersion() >= 3.2;
		}
		return false;
	}

	public boolean hasDataFlagN() {
		return data.hasWifi;
	}

	public boolean hasDataFlagO() {
		return data.hasRadio;
	}

}

/*
 * Connects to a GNSS receiver, checks it through a staged handshake, and then keeps the link alive
 * with a periodic heartbeat. The factory methods choose the Communication channel and the
 * GpsProtocol parser. connect opens the port and runs one of several verification paths, chosen by
 * device type, and each step reports a progress code to CommManager.handler. Parsed data and
 * status changes come back through DataHandler on the main looper, which updates CommManager's
 * shared state and calls the reconnect listeners. The volatile cancelled flag, set by
 * cancelConnect from any thread, is checked between steps so a slow handshake can be abandoned.
 */
package com.meldara.communication;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.annotation.NonNull;
import android.util.Log;

import com.meldara.communication.listener.INmeaListener;
import com.meldara.communication.listener.IReconnectListener;
import com.meldara.communication.object.BubbleBias;
import com.meldara.communication.object.DataLinKMode;
import com.meldara.communication.object.EnumConnectStatus;
import com.meldara.communication.object.EnumDeviceType;
import com.meldara.communication.object.EnumWorkMode;
import com.meldara.communication.object.GNSSDevice;
import com.meldara.communication.object.GpsPoint;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * RTK接收机设备
 */
class ZhdGps extends BaseDevice<GpsProtocol, StatusCache> {
	/**
	 * 设备类型，默认为 QBOX8
	 */
	public EnumDeviceType deviceType = EnumDeviceType.QBOX8;
	/**
	 * 当前接收机
	 */
	private ZhdGpsProtocol receiver;
	private Context context;
	/**
	 * 重连监听器列表
	 */
	private List<IReconnectListener> reconnectListeners = new ArrayList<>();
	/**
	 * Written by cancelConnect and read by the verification loops, which may run on different
	 * threads, so it is volatile. connect clears it at its start, so a cancel takes effect only if
	 * it arrives after connect begins.
	 */
	private volatile boolean cancelled = false;

	/**
	 * Builds a device for the phone's own GNSS. The device type is SYSTEM and the brand is unknow,
	 * so build pairs AndroidComm with an NMEA parser fed by listener callbacks.
	 */
	public static ZhdGps create(Context context) {
		AndroidComm comm = new AndroidComm(context);
		return build(context, EnumDeviceType.SYSTEM, ConnectionType.System, ReceiverBrand.unknow, comm);
	}

	/**
	 * Chooses the transport from the Bluetooth name and the device type, then takes the parser
	 * brand from the device type.
	 */
	public static ZhdGps createForDevice(Context context, EnumDeviceType deviceType, @NonNull BluetoothDevice device) {
		Communication port = null;
		String name = device.getName();
		// Names are compared as strings, not numbers, so any name that sorts between these two
		// bounds goes straight to BluetoothChannel whatever the device type. That includes longer
		// names starting with such a prefix, e.g. "131750001".
		if (name.compareTo("13175000") >= 0 && name.compareTo("13179999") <= 0) {
			port = new BluetoothChannel(device);
		} else {
			// Qbox types go over BleConnection; all other types use the classic BluetoothChannel.
			if (CommManager.isQbox(deviceType)) {
				port = new BleConnection(context, device);
			} else {
				port = new BluetoothChannel(device);
			}
		}

		return build(context, deviceType, ConnectionType.BlueTooth, ReceiverBrand.fromDeviceType(deviceType), port);
	}

	/**
	 * Picks the parser by brand: NovAtel, Ublox or Trimble each get their own protocol class on
	 * the given port, and unknow gets the NMEA parser only for SYSTEM. The ZhdGpsProtocol
	 * commander is always created on the same port, so the parser and the commander share one
	 * stream.
	 */
	private static ZhdGps build(Context context, EnumDeviceType deviceType, ConnectionType connectionType, ReceiverBrand receiverBrand, @NonNull Communication port) {
		GpsProtocol process = null;
		switch (receiverBrand) {
			case NovAtel:
				process = new NovAtelProtocol(port, null);
				break;
			case Ublox:
				process = new UbloxProtocol(port, null);
				break;
			case Trimble:
				process = new ProtocolTrimble(port, null);
				break;
			case unknow:
				if (deviceType == EnumDeviceType.SYSTEM) {
					final NmeaGpsProtocol nmeaProtocol = new NmeaGpsProtocol(port, null);
					// The system GNSS has no stream to read: its sentences come from AndroidComm's listeners.
					if (port instanceof AndroidComm) {
						((AndroidComm) port).addDataListener(new INmeaListener() {
							@Override
							public void onReceived(String nmea) {
								nmeaProtocol.analyzeSentence(nmea);
							}
						});
					}
					process = nmeaProtocol;
				}
				break;
		}

		// The connection type is set after construction, and sendHeartbeat later reads it to fill
		// the heartbeat frame.
		ZhdGps device = new ZhdGps(context, port, process, new ZhdGpsProtocol(port), deviceType);
		device.setConnectionType(connectionType);
		return device;
	}

	private void sendMessage(int what, Object obj) {
		if (CommManager.handler != null) {
			// Progress codes go to CommManager.handler with arg1 302 and the step code in arg2.
			// DataHandler never sees them, since it only handles arg1 311 and 312. Each step
			// reports false on failure or cancellation and true once passed.
			CommManager.handler.obtainMessage(CommConstant.HANDLER_WHAT_COMM, CommConstant.HANDLER_ARG1_DEVICE_MANAGER, what, obj).sendToTarget();
		}
	}

	/**
	 * getReceiver and getCommander return the same ZhdGpsProtocol instance.
	 */
	public ZhdGpsProtocol getReceiver() {
		return receiver;
	}

	public ZhdGpsProtocol getCommander() {
		return receiver;
	}

	/**
	 * Null listeners and listeners already present (by equals) are ignored, so each listener is
	 * notified at most once per event.
	 */
	public void addReconnectListener(IReconnectListener listener) {
		if (listener != null && !reconnectListeners.contains(listener)) {
			reconnectListeners.add(listener);
		}
	}

	public void removeReconnectListener(IReconnectListener listener) {
		if (listener != null && reconnectListeners.contains(listener)) {
			reconnectListeners.remove(listener);
		}
	}

	/**
	 * Iterates the live list, so a listener must not add or remove listeners inside onStart.
	 */
	public void notifyReconnectStart() {
		if (reconnectListeners != null && reconnectListeners.size() > 0) {
			for (IReconnectListener listener : reconnectListeners) {
				if (listener != null) {
					listener.onStart();
				}
			}
		}
	}

	/**
	 * Iterates a copy, so a listener may remove itself from inside onResult without breaking the
	 * loop.
	 */
	public void setOpened(boolean isOpened) {
		if (reconnectListeners != null && reconnectListeners.size() > 0) {
			for (IReconnectListener listener : new ArrayList<>(reconnectListeners)) {
				if (listener != null) {
					listener.onResult(isOpened);
				}
			}
		}
	}

	/**
	 * initWriter installs DataHandler before the parser receives getHandler(), so parsed results
	 * and notifyStatus go to the same handler.
	 */
	private ZhdGps(@NonNull Context context, @NonNull Communication port, GpsProtocol process, ZhdGpsProtocol receiver, EnumDeviceType deviceType) {
		super(port, process);
		this.context = context;

		initWriter(new DataHandler());
		process.setHandler(getHandler());
		this.receiver = receiver;
		this.deviceType = deviceType;
	}

	/**
	 * Does not close the port itself. It only aborts a pending BLE connect for Qbox types and
	 * raises the flag; connect or the verify step that sees the flag releases resources and
	 * reports failure.
	 */
	public void cancelConnect() {
		CommLogger.writeOperatorLog("device cancel connect");
		if (CommManager.isQbox(deviceType) && port != null) {
			if (port instanceof BleConnection) {
				BleConnection qboxComm = (BleConnection) port;
				qboxComm.cancel();
			}
		}
		this.cancelled = true;
	}

	/**
	 * Opens the port, verifies the device, then marks it CONNECTED and starts the heartbeat. Any
	 * failure or cancel leaves status NO_CONNECT and returns false. The device argument is the
	 * object whose protocol verifyDevice may replace once it learns the board brand.
	 */
	public final boolean connect(ZhdGps device) {
		this.cancelled = false;
		notifyStatus(EnumConnectStatus.CONNECTING);
		//连接串口
		boolean isOk = super.open();
		//如果连接成功，QBOX和系统设备不用发送空字符串
		if (isOk && !CommManager.isQbox(deviceType) && deviceType != EnumDeviceType.SYSTEM) {
			//发送一个换行回车
			isOk = port.write("\r\n");
			// A failed write after a successful open closes the port directly, then falls into the
			// shared failure path below.
			if (!isOk) {
				port.close();
			}
		}
		if (!isOk) {
			CommLogger.writeOperatorLog("device bluetooth connect failed");
			notifyStatus(EnumConnectStatus.NO_CONNECT);
			sendMessage(30201, false);
			return false;
		}
		CommLogger.writeOperatorLog("device bluetooth connected");
		// The cancel check comes after a successful open, so the opened port must be released
		// here.
		if (cancelled) {
			releaseResources();
			notifyStatus(EnumConnectStatus.NO_CONNECT);
			sendMessage(30201, false);
			return false;
		}
		sendMessage(30201, true);

		// QBOX8_U has its own sequence. Every other type goes to verifyDevice, which branches
		// again: SYSTEM to initSystemDevice and Qbox types to verifyAutoDevice.
		if (deviceType == EnumDeviceType.QBOX8_U) {
			if (!verifyQbox8U()) {
				CommLogger.writeOperatorLog("device check failed");
				releaseResources();
				notifyStatus(EnumConnectStatus.NO_CONNECT);
				return false;
			}
		} else {
			if (!verifyDevice(device)) {
				CommLogger.writeOperatorLog("device check failed");
				releaseResources();
				notifyStatus(EnumConnectStatus.NO_CONNECT);
				return false;
			}
		}

		if (deviceType != EnumDeviceType.SYSTEM) {
			String text = String.format("device checked : %s", getDeviceName());
			CommLogger.writeOperatorLog(text);
		} else {
			CommLogger.writeOperatorLog("device : system");
		}
		notifyStatus(EnumConnectStatus.CONNECTED);
		/**
		 * 启动心跳同步
		 */
		startHeartbeat();
		return true;
	}

	/**
	 * Runs, in order: baud-rate detection, baud-rate init, status check, device info query,
	 * end-day read, time validation, enabling output, baud-rate recheck and init commands. Each
	 * step reports its code with false on failure or true once passed, and the cancel flag is
	 * checked after each step.
	 */
	private boolean verifyQbox8U() {
		if (this.deviceType == EnumDeviceType.SYSTEM) {
			return initSystemDevice();
		}
		if (cancelled) {
			sendMessage(30202, false);
			return false;
		}
		//关闭输出，开启写入，探测波特率
		receiver.getRoverInfo().reset();
		ZhdGpsProtocol.m_SendEnabled = true;
		receiver.getRoverInfo().reset();
		ZhdGpsProtocol.m_SendEnabled = true;

		boolean isOk;
		int waitCount = 3;
		// Filled in by detectBaudRate. If the rate had to change, that counts as failure even when
		// detection itself returned true.
		ValueHolder<Boolean> baudRateChanged = new ValueHolder<Boolean>(false);

		//测试波特率
		isOk = receiver.detectBaudRate(baudRateChanged);
		if (baudRateChanged.value) {
			sendMessage(30202, false);
			return false;
		}
		if (!isOk) {
			sendMessage(30202, false);
			return false;
		}
		if (cancelled) {
			sendMessage(30202, false);
			return false;
		}
		sendMessage(30202, true);

		//初始化波特率
		isOk = receiver.initBaudRate(true);
		if (!isOk) {
			sendMessage(30203, false);
			return false;
		}
		if (cancelled) {
			sendMessage(30203, false);
			return false;
		}
		sendMessage(30205, true);

		isOk = receiver.checkStatus();
		if (!isOk) {
			sendMessage(30206, false);
			return false;
		}
		if (cancelled) {
			sendMessage(30206, false);
			return false;
		}
		sendMessage(30206, true);

		if (receiver.queryDeviceInfo() == null) {
			sendMessage(30202, false);
			return false;
		}
		if (cancelled) {
			sendMessage(30203, false);
			return false;
		}
		sendMessage(30203, true);

		isOk = receiver.readWshEndDay();
		if (!isOk) {
			sendMessage(30210, false);
			return false;
		}
		if (cancelled) {
			sendMessage(30210, false);
			return false;
		}

		// Date.getYear counts from 1900, so a stored year of 108 gives 2008 and fails, while 109
		// gives 2009 and passes.
		if ((receiver.getRoverInfo().getTime().getYear() + 1900) < 2009) {
			sendMessage(30210, false);
			return false;
		}

		waitCount = 3;
		// Waits up to three one-second sleeps for CommManager.zdaTime to reach
		// Config.minValidYear, checking for cancel before each sleep.
		while (CommManager.zdaTime.getYear() + 1900 < Config.minValidYear && waitCount > 0) {
			if (cancelled) {
				sendMessage(30210, false);
				return false;
			}
			try {
				Thread.sleep(1000);
			} catch (InterruptedException e) {
				CommLogger.logException(e);
			}
			waitCount--;
		}
		//如果还是没有接收到时间，用最后一次ZDA时间和系统时间计算
		if (CommManager.zdaTime.getYear() + 1900 < Config.minValidYear) {
			//最后一次ZDA的时间
			if (CommManager.lastZdaTime > 0 && CommManager.lastSystemTime > 0) {
				//接收到的最后一次ZDA系统时间
				Date date = new Date();
				long dateTime = date.getTime();
				// Projects the last ZDA time forward by the wall-clock time elapsed since it
				// arrived. For example, lastZdaTime 1,000,000, lastSystemTime 500,000 and now
				// 800,000 give 1,300,000 ms. If the clock reads no later than lastSystemTime, the
				// last ZDA time is used unchanged.
				if (CommManager.lastSystemTime < dateTime) {
					CommManager.zdaTime = new Date(CommManager.lastZdaTime + dateTime - CommManager.lastSystemTime);
				} else {
					CommManager.zdaTime = new Date(CommManager.lastZdaTime);
				}
			} else {//如果没有接收到ZDA时间，才选用系统时间
				CommManager.zdaTime = new Date();
			}
		}

		// Receiver time older than the reference marks its data as historical; the
		// setSuppressOutput override then clears parsed data and stops HpcDiffManager.
		if (receiver.getRoverInfo().getTime().before(CommManager.zdaTime)) {
			setSuppressOutput(true);
		} else {
			setSuppressOutput(false);
		}
		if (cancelled) {
			sendMessage(30210, false);
			return false;
		}
		sendMessage(30210, true);

		// Retries enableOutput with no delay until it returns true; the only other way out is a
		// cancel.
		while (receiver.enableOutput(true) == false) {
			if (cancelled) {
				sendMessage(30204, false);
				return false;
			}
		}
		if (cancelled) {
			sendMessage(30204, false);
			return false;
		}

		sendMessage(30204, true);

		// Preset to true, and checkBaudRate must leave it true. A false holder or a false return
		// both fail the step.
		baudRateChanged.value = true;
		isOk = receiver.checkBaudRate(baudRateChanged);
		if (!isOk || !baudRateChanged.value) {
			sendMessage(30202, false);
			return false;
		}
		if (cancelled) {
			sendMessage(30203, false);
			return false;
		}
		sendMessage(30203, true);

		sendInitCommands();

		if (cancelled) {
			sendMessage(30209, false);
			return false;
		}
		sendMessage(30209, true);

		sendMessage(30211, true);
		return true;
	}

	/**
	 * The general RTK path: detects the baud rate, queries the board, may swap the parser by board
	 * brand, refines deviceType by model id, then reads config, status and data link, sends init
	 * commands and validates time. SYSTEM and Qbox types leave early for their own routines.
	 */
	private boolean verifyDevice(ZhdGps device) {
		if (this.deviceType == EnumDeviceType.SYSTEM) {
			return initSystemDevice();
		}
		if (CommManager.isQbox(this.deviceType)) {
			return verifyAutoDevice();
		}
		if (cancelled) {
			sendMessage(30202, false);
			return false;
		}
		//关闭输出，开启写入，探测波特率
		receiver.getRoverInfo().reset();
		ZhdGpsProtocol.m_SendEnabled = true;

		boolean isOk;
		int waitCount = 3;
		ValueHolder<Boolean> baudRateChanged = new ValueHolder<Boolean>(false);

		//测试波特率
		isOk = receiver.detectBaudRate(baudRateChanged);
		if (baudRateChanged.value) {
			sendMessage(30202, false);
			return false;
		}
		if (!isOk) {
			sendMessage(30202, false);
			return false;
		}
		if (cancelled) {
			sendMessage(30202, false);
			return false;
		}
		sendMessage(30202, true);

		//查询板卡和OEM
		isOk = receiver.queryBoard();
		if (!isOk) {
			sendMessage(30203, false);
			return false;
		}
		if (cancelled) {
			sendMessage(30203, false);
			return false;
		}

		//根据板卡类型更换协议
		Log.d("ZHDTEST", "板卡类型" + receiver.getRoverInfo().getReceiverBrand().toString());
		// For non-Qbox types the parser on device is replaced to match the queried board brand;
		// HXHD boards also use the NovAtel parser. Other brands keep the parser chosen in build.
		if (deviceType != EnumDeviceType.QBOX8_U &&
			deviceType != EnumDeviceType.QBOX8 &&
			deviceType != EnumDeviceType.QBOX5 &&
			deviceType != EnumDeviceType.QBOX6) {
			if (receiver.getRoverInfo().getReceiverBrand() == BoardBrand.Trimble) {
				device.setProtocol(new ProtocolTrimble(device.getPort(), device.getHandler()));
			} else if (receiver.getRoverInfo().getReceiverBrand() == BoardBrand.NovAtel) {
				device.setProtocol(new NovAtelProtocol(device.getPort(), device.getHandler()));
			} else if (receiver.getRoverInfo().getReceiverBrand() == BoardBrand.HXHD) {
				device.setProtocol(new NovAtelProtocol(device.getPort(), device.getHandler()));
			}
		}

		//根据型号编号判断机型
		if (deviceType == EnumDeviceType.V90) {
			int modelId = receiver.getRoverInfo().getModelId();
			if (modelId == 27) {
				deviceType = EnumDeviceType.V90_PLUS; //V90 PLUS
			} else if (modelId == 24 || modelId == 29 || modelId == 55 || modelId == 61 || modelId == 64 || modelId == 80) {
				deviceType = EnumDeviceType.IRTK2; //IRTK2
			} else if (modelId == 22 || modelId == 26 || modelId == 53 || modelId == 57 || modelId == 62 || modelId == 66) {
				deviceType = EnumDeviceType.A12; //A12
			}
		}
		if (deviceType == EnumDeviceType.V100) {
			int modelId = receiver.getRoverInfo().getModelId();
			if (modelId == 32) {
				deviceType = EnumDeviceType.IRTK3; //IRTK3
			} else if (modelId == 33) {
				deviceType = EnumDeviceType.A20; //A20
			}
		}

		// Receivers with a Bluetooth module must initialise it. Otherwise output mode is set to 5
		// if the position query succeeds, or, only when it fails, if the coordinate query
		// succeeds.
		if (receiver.getRoverInfo().hasBluetoothModule()) {
			if (!receiver.initBluetoothModule()) {
				sendMessage(30203, false);
				return false;
			}
		} else {
			if (receiver.queryPosition() || receiver.queryCoordinate()) {
				receiver.getRoverInfo().setOutputMode(5);
			}
		}


		if (cancelled) {
			sendMessage(30203, false);
			return false;
		}
		sendMessage(30203, true);


		if (receiver.getRoverInfo().isSingleAntenna()) {
			while (receiver.enableOutput(true) == false) {
				if (cancelled) {
					sendMessage(30204, false);
					return false;
				}
			}
			if (cancelled) {
				sendMessage(30204, false);
				return false;
			}
			sendMessage(30204, true);
		}

		// OEM boards need the BIOS check and the OEM baud reset, the second running only if the
		// first passes. The board's config text is then stored in the parser, and Trimble boards
		// also request status unless it was already checked. Non-OEM boards read their config into
		// a fresh AltitudeRecord instead.
		if (receiver.isOemBoard()) {
			if (!receiver.checkBios() || !receiver.resetOemBaudRate()) {
				sendMessage(30205, false);
				return false;
			}
			if (cancelled) {
				sendMessage(30205, false);
				return false;
			}
			getProtocol().storeConfig(receiver.getRoverInfo().getConfig(), receiver.getRoverInfo().getTextA());
			if (receiver.getRoverInfo().getReceiverBrand() == BoardBrand.Trimble) {
				if (!receiver.getRoverInfo().isStatusChecked() && !((ProtocolTrimble) getProtocol()).requestStatus()) {
					sendMessage(30205, false);
					return false;
				}
			}
		} else {
			ValueHolder<AltitudeRecord> altitudeRecord = new ValueHolder<AltitudeRecord>(new AltitudeRecord());
			if (!getProtocol().readConfig(altitudeRecord)) {
				sendMessage(30205, false);
				return false;
			}
		}
		if (cancelled) {
			sendMessage(30205, false);
			return false;
		}
		sendMessage(30205, true);

		isOk = receiver.checkStatus();
		if (!isOk) {
			sendMessage(30206, false);
			return false;
		}
		if (cancelled) {
			sendMessage(30206, false);
			return false;
		}
		sendMessage(30206, true);

		// The data link is read and then written back, unless the receiver ignores networking. PPP
		// is turned on only for a rover station whose link is GPRS or ThirdGeneration.
		if (!receiver.isNetworkIgnored()) {
			if (!receiver.readDataLink()) {
				sendMessage(30207, false);
				return false;
			}
			if (cancelled) {
				sendMessage(30207, false);
				return false;
			}

			if (!receiver.writeDataLink()) {
				sendMessage(30207, false);
				return false;
			}

			if (cancelled) {
				sendMessage(30207, false);
				return false;
			}
			if (receiver.getRoverInfo().getWorkMode().equals(EnumWorkMode.RoverStation) && (receiver.getRoverInfo().getDataLinkMode().equals(DataLinKMode.GPRS) || receiver.getRoverInfo().getDataLinkMode().equals(DataLinKMode.ThirdGeneration))) {//数据链为GPRS，板卡开启PPP
				getProtocol().pppEnabled = true;
			} else {
				getProtocol().pppEnabled = false;
			}
			if (cancelled) {
				sendMessage(30207, false);
				return false;
			}
			sendMessage(30207, true);
		}

		// In base mode setRtkEnabled forces RTK on whatever flag is passed.
		setRtkEnabled(receiver.getRoverInfo().isBaseMode());
		// Dual-antenna OEM boards must pass checkAntenna. Their stored antenna texts, with each
		// '*' replaced by CRLF, are then posted to CommManager.handler as codes 30301 and 30302
		// with the text as payload, and 30303 carries no payload.
		if (receiver.isOemBoard()) {
			if (receiver.getRoverInfo().isDualAntenna()) {
				if (!receiver.checkAntenna()) {
					sendMessage(30208, false);
					return false;
				}
				if (cancelled) {
					sendMessage(30208, false);
					return false;
				}
				if (receiver.getRoverInfo().getOutputFlags().internal && receiver.getRoverInfo().isInternalEnabled() && receiver.getRoverInfo().getAntennaText().rtcm.length() > 0) {
					String nmeaText = receiver.getRoverInfo().getAntennaText().rtcm;
					nmeaText = nmeaText.replace("*", "\r\n");
					if (cancelled) {
						sendMessage(30208, false);
						return false;
					}
					sendMessage(30301, nmeaText);
				}
				if (receiver.getRoverInfo().getOutputFlags().external && receiver.getRoverInfo().getAntennaText().gsv.length() > 0) {
					String nmeaText = receiver.getRoverInfo().getAntennaText().gsv;
					nmeaText = nmeaText.replace("*", "\r\n");
					if (cancelled) {
						sendMessage(30208, false);
						return false;
					}
					sendMessage(30302, nmeaText);
				}
				if (receiver.getRoverInfo().getOutputFlags().internal && receiver.getRoverInfo().isInternalEnabled() && receiver.getRoverInfo().getAntennaText().gga.length() > 0) {
					if (cancelled) {
						sendMessage(30208, false);
						return false;
					}
					sendMessage(30303, null);
				}
			}
		}

		// The parser's message store is marked pending only for a base station; applyConfig clears
		// it again for Trimble boards.
		FilteredPointSource source = null;
		if (getProtocol().getMessage() instanceof FilteredPointSource) {
			source = (FilteredPointSource) getProtocol().getMessage();
		}
		if (source != null) {
			source.pending = receiver.getRoverInfo().getWorkMode() == EnumWorkMode.BaseStation;
		}

		if (cancelled) {
			sendMessage(30208, false);
			return false;
		}
		sendMessage(30208, true);
		// RTK checking is off for base stations and for HPC network rovers. Other rovers follow
		// CommManager.rtkConfig, where either the quality flag or the valid flag turns it on.
		if (receiver.getRoverInfo().getWorkMode() == EnumWorkMode.RoverStation) {
			if (receiver.getRoverInfo().getDataLinkMode() == DataLinKMode.HpcNetwork) {
				receiver.setRtkCheck(false);
			} else {
				boolean flag = CommManager.rtkConfig.qualityFlag || CommManager.rtkConfig.validFlag;
				receiver.setRtkCheck(flag);
			}
		} else {
			receiver.setRtkCheck(false);
		}

		// Parser state and receive buffer are reset before the init commands, so data parsed
		// during the handshake is not mixed with later data.
		getProtocol().getMessage().getProtocolState().reset();
		getProtocol().getMessage().getReceiverBuffer().reset();
		if (cancelled) {
			sendMessage(30209, false);
			return false;
		}

		// QBOX8 gets four extra setup lines before the shared init commands.
		if (deviceType == EnumDeviceType.QBOX8) {
			StringBuilder builder = new StringBuilder();
			builder.append("nmeatalker auto");
			getProtocol().writeLine(builder.toString());
			builder = new StringBuilder();
			builder.append("assignall auto");
			getProtocol().writeLine(builder.toString());
			builder = new StringBuilder();
			builder.append("sbascontrol enable auto");
			getProtocol().writeLine(builder.toString());
			builder = new StringBuilder();
			builder.append("psrdifftimeout 60");
			getProtocol().writeLine(builder.toString());
			if (cancelled) {
				sendMessage(30209, false);
				return false;
			}
		}

		sendInitCommands();

		if (cancelled) {
			sendMessage(30209, false);
			return false;
		}
		sendMessage(30209, true);
		getProtocol().setTime(Coordinate.interval, 1f);

		// Pauses one second after the init commands, before the end-day query.
		try {
			Thread.sleep(1000);
		} catch (InterruptedException e) {
			CommLogger.logException(e);
		}

		if (cancelled) {
			sendMessage(30210, false);
			return false;
		}
		if (!receiver.readEndDay()) {
			sendMessage(30210, false);
			return false;
		}
		if (cancelled) {
			sendMessage(30210, false);
			return false;
		}
		if ((receiver.getRoverInfo().getTime().getYear() + 1900) < 2009) {
			sendMessage(30210, false);
			return false;
		}

		waitCount = 3;
		while (CommManager.zdaTime.getYear() + 1900 < Config.minValidYear && waitCount > 0) {
			if (cancelled) {
				sendMessage(30210, false);
				return false;
			}
			try {
				Thread.sleep(1000);
			} catch (InterruptedException e) {
				CommLogger.logException(e);
			}
			waitCount--;
		}

		//如果还是没有接收到时间，用最后一次ZDA时间和系统时间计算
		if (CommManager.zdaTime.getYear() + 1900 < Config.minValidYear) {
			//最后一次ZDA的时间
			if (CommManager.lastZdaTime > 0 && CommManager.lastSystemTime > 0) {
				//接收到的最后一次ZDA系统时间
				Date date = new Date();
				long dateTime = date.getTime();
				if (CommManager.lastSystemTime < dateTime) {
					CommManager.zdaTime = new Date(CommManager.lastZdaTime + dateTime - CommManager.lastSystemTime);
				} else {
					CommManager.zdaTime = new Date(CommManager.lastZdaTime);
				}
			} else {//如果没有接收到ZDA时间，才选用系统时间
				CommManager.zdaTime = new Date();
			}
		}

		if (receiver.getRoverInfo().getTime().before(CommManager.zdaTime)) {
			setSuppressOutput(true);
		} else {
			setSuppressOutput(false);
		}

		if (cancelled) {
			sendMessage(30210, false);
			return false;
		}

		// Base stations copy the receiver date into CommManager.systemTime while holding the read
		// lock. The lock is released whether or not readDate succeeds, and on failure systemTime
		// is left unchanged.
		if (receiver.getRoverInfo().isBaseMode()) {//基准站同步系统时间
			lockRead();
			ValueHolder<Date> time = new ValueHolder<Date>(new Date());
			if (receiver.readDate(time)) {
				CommManager.systemTime = time.value;
			}
			unlockRead();
			if (cancelled) {
				sendMessage(30210, false);
				return false;
			}
		}
		sendMessage(30210, true);

		sendMessage(30211, true);
		return true;
	}

	/**
	 * Used for Qbox types other than QBOX8_U: no baud or board queries are made. It enables RTK,
	 * sends init commands and waits for the receiver serial to appear, and every failure reports
	 * code 30203.
	 */
	private boolean verifyAutoDevice() {
		if (cancelled) {
			sendMessage(30203, false);
			return false;
		}
		setRtkEnabled(true);

		sendInitCommands();

		receiver.getRoverInfo().reset();
		ZhdGpsProtocol.m_SendEnabled = true;

		//等待设备名称，最多10秒
		int c = 10;
		// Sleeps up to ten times for one second each while the serial is empty. A cancel or a
		// non-empty serial breaks out at once, so the wait is at most about ten seconds.
		while (c > 0) {
			if (receiver.getRoverInfo().getSerial().length() < 1 && !cancelled) {
				try {
					Thread.sleep(1000);
				} catch (InterruptedException e) {
					CommLogger.logException(e);
				}
			} else {
				break;
			}
			c--;
		}

		if (receiver.getRoverInfo().getSerial().length() < 1) {
			sendMessage(30203, false);
			return false;
		}

		if (cancelled) {
			sendMessage(30203, false);
			return false;
		}

		// Here the suppress decision compares the receiver time with the phone clock, not with
		// zdaTime. The ZDA wait runs only when output is not suppressed.
		if (receiver.getRoverInfo().isTimeSynced()
			|| receiver.getRoverInfo().getTime().before(new Date())) {
			setSuppressOutput(true);
		} else {
			setSuppressOutput(false);
			int waitCount = 3;
			while (CommManager.zdaTime.getYear() + 1900 < Config.minValidYear && waitCount > 0) {
				if (cancelled) {
					sendMessage(30203, false);
					return false;
				}
				try {
					Thread.sleep(1000);
				} catch (InterruptedException e) {
					CommLogger.logException(e);
				}
				waitCount--;
			}
			//如果还是没有接收到时间，用最后一次ZDA时间和系统时间计算
			if (CommManager.zdaTime.getYear() + 1900 < Config.minValidYear) {
				//最后一次ZDA的时间
				if (CommManager.lastZdaTime > 0 && CommManager.lastSystemTime > 0) {
					//接收到的最后一次ZDA系统时间
					Date date = new Date();
					long dateTime = date.getTime();
					if (CommManager.lastSystemTime < dateTime) {
						CommManager.zdaTime = new Date(CommManager.lastZdaTime + dateTime - CommManager.lastSystemTime);
					} else {
						CommManager.zdaTime = new Date(CommManager.lastZdaTime);
					}
				} else {//如果没有接收到ZDA时间，才选用系统时间
					CommManager.zdaTime = new Date();
				}
			}
		}

		if (cancelled) {
			sendMessage(30203, false);
			return false;
		}
		sendMessage(30203, true);
		sendMessage(30211, true);
		return true;
	}

	/**
	 * Probes the module type only when a default GNSS device exists, and always reports success.
	 */
	private boolean initSystemDevice() {
		GNSSDevice gnssDevice = GNSSDevice.getDefualtDevice();
		if (gnssDevice != null) {
			CommManager.moduleType = gnssDevice.testModuleType();
		}

		sendInitCommands();
		sendMessage(30211, true);
		return true;
	}

	/**
	 * Returns an empty string when no receiver or no receiver info is present; connect uses it
	 * only for logging.
	 */
	private String getDeviceName() {
		if (getReceiver() != null && getReceiver().getRoverInfo() != null) {
			return getReceiver().getRoverInfo().getSerial();
		}
		return "";
	}

	/**
	 * The receiver is told to stop output only if the port is open and DeviceManager reports
	 * CONNECTED. The heartbeat is always stopped, resources released and status set to NO_CONNECT,
	 * both directly and through the handler.
	 */
	@Override
	public boolean close() {
		if (port.isOpen()                                                   // Check if the port is open
			&& DeviceManager.getInstance().getConnectStatus() == EnumConnectStatus.CONNECTED //Check if the device has been connected properly
			) {
			receiver.stopOutput();
			if (receiver.getRoverInfo().isSingleAntenna()) {
				receiver.enableOutput(false);
			}
			receiver.getRoverInfo().reset();
		}
		stopHeartbeat();
		boolean isOk = releaseResources();
		CommLogger.writeOperatorLog("device disconnected");
		CommManager.setConnectStatus(EnumConnectStatus.NO_CONNECT);
		notifyStatus(EnumConnectStatus.NO_CONNECT);
		return isOk;
	}

	/**
	 * Sending is turned off first, so no commands go out while the port closes. Then the parser's
	 * stored data is released and the writer's message store flushed. The result is that of the
	 * base close.
	 */
	private boolean releaseResources() {
		// sendEnabled is static, so this disables sending for every ZhdGpsProtocol, not only this
		// one.
		ZhdGpsProtocol.m_SendEnabled = false;

		boolean isOk = super.close();
		if (protocol != null) {
			protocol.getMessage().releaseAll();
		}

		if (writer != null) {
			writer.getMessage().flush();
		}

		return isOk;
	}

	/**
	 * The receiver's current RTK-active state is always passed as the second argument to the base
	 * method.
	 */
	public void setRtkEnabled(boolean rtkEnabled) {
		// Base mode always enables RTK; otherwise the caller's flag decides.
		if (receiver.getRoverInfo().isBaseMode()) {
			super.setRtkEnabled(true, receiver.getRoverInfo().isRtkActive());
		} else {
			super.setRtkEnabled(rtkEnabled, receiver.getRoverInfo().isRtkActive());
		}
	}

	/**
	 * Turning suppression on clears all parsed solution data and stops HpcDiffManager; turning it
	 * off restores nothing.
	 */
	@Override
	public void setSuppressOutput(boolean suppressOutput) {
		super.setSuppressOutput(suppressOutput);
		if (suppressOutput) {
			//本地数据为历史数据时解算清除
			protocol.getMessage().clearAll();
			HpcDiffManager.getInstance().stop();
		}
	}

	/**
	 * 应用新的设置连接设备
	 */
	public boolean applyConfig(ConnectionSettings config, ServerEntry server) {
		// QBOX RTK设备无需配置指令
		if (CommManager.isQbox(deviceType)) {
			return true;
		}
		// Clears parsed data and sends the server settings first; if that fails, no RTK check or
		// board setting is applied.
		getProtocol().clearData();
		boolean isOk = receiver.applySetting(server);
		if (!isOk) {
			CommLogger.logDebug("Error set zhdgps.");
			return false;
		}

		if (server.mode == DataLinKMode.HpcNetwork) {
			receiver.setRtkCheck(false);
		} else {
			boolean flag = config.qualityFlag || config.validFlag;
			receiver.setRtkCheck(flag);
		}

		// Non-OEM receivers take the connection settings through the parser. OEM boards apply OEM
		// settings, and also the parser settings when the link is HPC network and the receiver
		// supports HPC.
		if (!receiver.isOemBoard()) {
			isOk = getProtocol().applySettings(config);
		} else {
			isOk = receiver.applyOemSetting();
			if (isOk && server.mode == DataLinKMode.HpcNetwork && receiver.getRoverInfo().isHpcSupported()) {
				isOk = getProtocol().applySettings(config);
			}
			if (receiver.getRoverInfo().getReceiverBrand() == BoardBrand.Trimble && isOk) {
				FilteredPointSource source = null;
				if (getProtocol().getMessage() instanceof FilteredPointSource) {
					source = (FilteredPointSource) getProtocol().getMessage();
				}
				source.pending = false; // 解除Trimble板卡的pending
			}
			if (isOk) {
				getProtocol().pppEnabled = config.pppEnabled;
			}
		}
		if (!isOk) {
			CommLogger.logDebug("Error set oem:");
		}
		// sendPending is copied only on success, so a failed apply keeps the previous value.
		if (isOk) {
			getProtocol().sendPending = config.sendPending;
		}

		return isOk;
	}

	/**
	 * True only for a base station while DeviceManager reports a connection.
	 */
	public boolean isReady() {
		return receiver.getRoverInfo().isBaseMode() && DeviceManager.getInstance().isConnected();
	}

	/**
	 * The status is posted, not applied, so CommManager sees it later on the main thread, after
	 * the current step continues.
	 */
	private void notifyStatus(EnumConnectStatus status) {
		if (getHandler() != null) {
			// These codes match the 312/31201 branch of DataHandler, which stores the status in
			// CommManager.
			getHandler().obtainMessage(CommConstant.HANDLER_WHAT_COMM, 312, 31201, status).sendToTarget();
		}
	}

	/**
	 * Null whenever no heartbeat is running, and at most one Timer exists at a time.
	 */
	private Timer heartbeatTimer = null;

	/**
	 * SYSTEM devices get no heartbeat. Any running timer is stopped first; the new one fires at
	 * once and then every Config.heartbeatInterval ms.
	 */
	private void startHeartbeat() {
		if (deviceType == EnumDeviceType.SYSTEM) {
			return;
		}
		stopHeartbeat();
		if (heartbeatTimer == null) {
			heartbeatTimer = new Timer();
			heartbeatTimer.schedule(new TimerTask() {
				@Override
				public void run() {
					sendHeartbeat();
				}
			}, 0, Config.heartbeatInterval);
		}
	}

	/**
	 * Runs on the Timer thread. Qbox types get a fixed nine-byte frame. Receivers that support
	 * heartbeats get a frame whose bytes 6 and 7 are set by connection type: GPRS 1, SerialPort 3,
	 * otherwise 2. All others get a fixed text line with CRLF. Exceptions are logged, because an
	 * uncaught exception would end the Timer thread.
	 */
	private void sendHeartbeat() {
		if (port.isOpen()) {
			try {
				if (CommManager.isQbox(deviceType)) {
					byte[] send = new byte[]{'$', '$', 'S', 'V', 0, 0, 0x05, '\r', '\n'};
					port.write(send, 0, send.length);
				} else if (receiver.getRoverInfo().supportsHeartbeat()) {
					//心跳同步指令，第6、7字节按连接方式设置
					byte[] heartBeat = new byte[]{'$', '$', 'I', 'H', 0x01, (byte) 0x00, (byte) 0x01, (byte) 0x01, '\r', '\n'};
					if (getConnectionType() == ConnectionType.GPRS) {
						heartBeat[7] = 0x01;
						heartBeat[6] = 0x01;
					} else if (getConnectionType() == ConnectionType.SerialPort) {
						heartBeat[7] = 0x03;
						heartBeat[6] = 0x03;
					} else {
						heartBeat[7] = 0x02;
						heartBeat[6] = 0x02;
					}
					port.write(heartBeat, 0, heartBeat.length);
				} else {
					StringBuilder cmd2 = new StringBuilder();
					cmd2.append("abcdefghijklmn");
					cmd2.append("\r\n");
					port.write(cmd2.toString());
				}
			} catch (Exception e) {
				CommLogger.logError(e, "ZhdGps -> heartBeat");
			}
		}
	}

	/**
	 * Safe to call repeatedly: once cancelled the field is null, so further calls do nothing.
	 */
	private void stopHeartbeat() {
		if (heartbeatTimer != null) {
			heartbeatTimer.cancel();
			heartbeatTimer = null;
		}
	}

	/**
	 * handler消息处理
	 */
	private class DataHandler extends Handler {

		/**
		 * Bound to the main looper, so handleMessage always runs on the main thread whichever
		 * thread posted the message.
		 */
		public DataHandler() {
			super(Looper.getMainLooper());
		}

		@Override
		public void handleMessage(Message msg) {
			if (msg.what != CommConstant.HANDLER_WHAT_COMM) {
				return;
			}
			// Stays null when no parser is set; the cases that need it return early.
			GpsProtocol gpsProtocol = null;
			if (protocol instanceof GpsProtocol) {
				gpsProtocol = protocol;
			}

			switch (msg.arg1) {
				// Data updates from the parser and the writer: each arg2 code marks one message
				// field as updated and may forward a copy to CommManager listeners.
				case 311: {
					// While output is suppressed only device info gets through.
					if (isSuppressOutput() && msg.arg2 != 31103) {
						break;
					}
					switch (msg.arg2) {
						case 31101: {
							CommManager.notifyReceived((byte[]) msg.obj);
						}
						break;
						case 31131: {
							String text = (String) msg.obj;
							if (text != null && text.length() > 0) {
								// Every NMEA sentence passed on ends with CRLF, whether or not the
								// parser kept it.
								if (!text.endsWith("\r\n")) text += "\r\n";
								CommManager.notifyNmeaReceived(text);
							}
						}
						break;
						case 31103: {
							getReceiver().setSettings((ReceiverInfo) msg.obj);
							if (getWriter() != null) {
								getWriter().getMessage().receiverInfo.setUpdated(true);
							}
						}
						break;
						case 31106: {
							if (gpsProtocol == null) {
								return;
							}
							gpsProtocol.getMessage()
								.getGpsPoint().setUpdated(true);
							GpsPoint p = gpsProtocol.getMessage()
								.getGpsPoint().value;
							// Listeners receive a clone, so the parser can keep writing its own
							// point object.
							CommManager.notifyPositionReceived((GpsPoint) p.clone());
						}
						break;
						case 31109: {
							if (gpsProtocol == null) {
								return;
							}
							gpsProtocol.getMessage()
								.getSatellites().setUpdated(true);
							CommManager.notifySatelliteReceived(
								gpsProtocol.getMessage()
									.getSatellites().value);
						}
						break;
						case 31123: {
							if (gpsProtocol == null) {
								return;
							}
							gpsProtocol.getMessage()
								.getClockData().setUpdated(true);
						}
						break;
						case 31124: {
							if (gpsProtocol == null) {
								return;
							}
							gpsProtocol.getMessage()
								.getEphemeris().setUpdated(true);
						}
						break;
						case 31126: {
							if (gpsProtocol == null) {
								return;
							}
							gpsProtocol.getMessage()
								.getProtocolState().setUpdated(true);
						}
						break;
						case 31127: {
							if (gpsProtocol == null) {
								return;
							}
							gpsProtocol.getMessage()
								.getReceiverBuffer().setUpdated(true);
						}
						break;
						case 31128: {
							if (gpsProtocol == null) {
								return;
							}
							gpsProtocol.getMessage()
								.getAltitudeData().setUpdated(true);
						}
						break;
						case 31129: {
							if (getWriter() != null) {
								getWriter().getMessage()
									.getDataBuffer().setUpdated(true);
							}
						}
						break;
						case 31130: {
							if (getWriter() != null) {
								getWriter().getMessage()
									.bubbleBias.setUpdated(true);
								// As with positions, listeners get a clone rather than the
								// writer's live value.
								CommManager.notifyBubbleReceived((BubbleBias) getWriter().getMessage()
									.bubbleBias.value.clone());
							}
						}
						break;
						default:
							break;
					}
				}
				break;
				// Connection events: every 312 message first refreshes all parser data, then
				// handles a reconnect or a status change.
				case 312: {
					if (gpsProtocol == null) {
						return;
					}

					gpsProtocol.getMessage().refreshAll();
					switch (msg.arg2) {
						// A null payload means a reconnect has started; a Boolean payload carries
						// its result and sets CONNECTED or NO_CONNECT.
						case 31202: {
							if (msg.obj == null) {
								CommLogger.writeOperatorLog("device begin reconnect");
								// The live list is iterated here, so onStart must not change the
								// listener list.
								for (IReconnectListener listener : reconnectListeners) {
									listener.onStart();
								}
								CommManager.setConnectStatus(EnumConnectStatus.RECONNECTING);
							} else {
								boolean isOpened = (Boolean) msg.obj;
								// A listener may end the session (and leave this list) on a failed reconnect.
								for (IReconnectListener listener : new ArrayList<>(reconnectListeners)) {
									listener.onResult(isOpened);
								}
								if (isOpened) {
									CommLogger.writeOperatorLog("device reconnect success.");

									CommManager.setConnectStatus(EnumConnectStatus.CONNECTED);
								} else {
									CommLogger.writeOperatorLog("device reconnect failed.");
									CommManager.setConnectStatus(EnumConnectStatus.NO_CONNECT);
								}
							}
						}
						break;
						// Posted by notifyStatus; the status is stored in CommManager unchanged.
						case 31201: {
							EnumConnectStatus status = (EnumConnectStatus) msg.obj;
							CommManager.setConnectStatus(status);
						}
						break;
					}
				}
				break;
			}
		}
	}
}

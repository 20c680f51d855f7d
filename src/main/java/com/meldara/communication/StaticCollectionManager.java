/*
 * Drives static data recording on the connected receiver: reading recording status, starting and
 * stopping a recording, and listing and deleting stored files. Each device operation first checks
 * connection, online state and static support through DeviceManager, then pauses PPK checking
 * around its commander calls and resumes it in a finally block. Status lives in
 * CommManager.statusCollection, and a clone published as statusCollectionBackup is what getStatus
 * returns. Cancel methods set flags that the running operation polls between device commands; each
 * operation clears its own flag when it starts, so a cancel only affects a call already in
 * progress.
 */
package com.meldara.communication;

import com.meldara.communication.object.EnumCommResult;
import com.meldara.communication.object.EnumDeviceType;
import com.meldara.communication.object.EnumWorkMode;
import com.meldara.communication.object.FileInfo;
import com.meldara.communication.object.StatusStaticCollection;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * 静态采集管理
 *
 */
public class StaticCollectionManager {
	
	/**
	 * 静态采集管理器实例对象
	 */
	private static StaticCollectionManager instance = null;

	/**
	 * 是否取消请求采集状态操作
	 */
	private boolean statusCancelled = false;

	/**
	 * 是否取消开始静态采集动作
	 */
	private boolean collectionCancelled = false;

	/**
	 * 是否取消请求静态文件列表操作
	 */
	private boolean fileListCancelled = false;

	/**
	 * 构造方法
	 */
	private StaticCollectionManager() {
	}

	/**
	 * 得到静态采集管理器实例对象
	 * @return 静态采集管理器实例对象
	 */
	public static StaticCollectionManager getInstance() {
		if (instance == null) {
			instance = new StaticCollectionManager();
		}
		return instance;
	}
	
	/**
	 * 得到是否支持PPK
	 * @return 是否支持PPK
	 */
	public boolean isSupportPPK() {
		// Only V90, V90_PLUS and V100 count as supporting PPK, and only while connected;
		// startStaticCollection consults DeviceManager's own check, not this one.
		if (DeviceManager.getInstance().isConnected()) {
			switch (DeviceManager.getInstance().getDeviceType()) {
			case V90: 
			case V90_PLUS:
			case V100:
				return true;
			default:
				return false;
			}
		} else {
			return false;
		}
	}

	/**
	 * 得到静态采集状态
	 * @return 静态采集状态
	 */
	public StatusStaticCollection getStatus() {
		// Returns the published clone, not the working statusCollection; it is null from the start
		// of requestStatus until that call succeeds, and it stays null after a failed one.
		return CommManager.statusCollectionBackup;
	}
	
	/**
	 * 取消请求静态采集的各种状态
	 */
	public void cancelRequestStatus() {
		statusCancelled = true;
	}	

	/**
	 * 请求静态采集的各种状态
	 * @return 操作的结果
	 */
	public EnumCommResult requestStatus() {
		// The published status is dropped before any check, so every non-OK return leaves
		// getStatus returning null.
		statusCancelled = false;
		CommManager.statusCollectionBackup = null;
		if (!DeviceManager.getInstance().isConnected()) {
			return EnumCommResult.DEVICE_NO_CONNECT;
		} else if (!DeviceManager.getInstance().isOnline()) {
			return EnumCommResult.DEVICE_RECONNECTING;
		} else if (!DeviceManager.getInstance().isSupportStaticCollection()) {
			return EnumCommResult.DEVICE_NOT_SUPPORT;
		} else {
			// Commands run with PPK checking paused; the finally block resumes it on every return
			// and on any exception from this block.
			try {
				// 停止PPK检测
				CommManager.getGps().pausePpkCheck();

				// 判断是否取消操作
				if (statusCancelled) {
					return EnumCommResult.CANCEL_OPERATOR;
				}

				// 首次需要获取基本状态
				if (CommManager.statusCollection == null) {
					// 召唤采样间隔和方案
					ValueHolder<Integer> interval = new ValueHolder<Integer>(0);
					ValueHolder<Integer> ecutoff = new ValueHolder<Integer>(0);

					// Interval and cutoff are read only while no status exists; later calls keep
					// the cached values, which startStaticCollection overwrites after writing them
					// to the device.
					if (!CommManager.getGps().getCommander().readFileFlags(interval, ecutoff)) {
						return EnumCommResult.DEVICE_NOT_ANSWER;
					}

					CommManager.statusCollection = new StatusStaticCollection();
					CommManager.statusCollection.setInterval(interval.value);
					CommManager.statusCollection.setEcutoff(ecutoff.value);

					// 判断是否取消操作
					if (statusCancelled) {
						return EnumCommResult.CANCEL_OPERATOR;
					}
				}

				// 保存当前状态
				ValueHolder<String> fileName = new ValueHolder<String>("");
				ValueHolder<Date> date = new ValueHolder<Date>(new Date(System.currentTimeMillis()));
				ValueHolder<Integer> staticValid = new ValueHolder<Integer>(0);
				ValueHolder<Integer> staticSize = new ValueHolder<Integer>(0);
				ValueHolder<Boolean> recording = new ValueHolder<Boolean>(false);

				// 需要召唤当前采集状态等信息
				if (!CommManager.getGps().getCommander().readStaticStatus(fileName, date, staticValid, staticSize, recording)) {
					return EnumCommResult.DEVICE_NOT_ANSWER;
				}

				// 判断是否取消操作
				if (statusCancelled) {
					return EnumCommResult.CANCEL_OPERATOR;
				}

				CommManager.statusCollection.setRecording(recording.value);

				// File name and size are updated only while recording; otherwise the values from
				// an earlier recording remain.
				if (CommManager.statusCollection.isRecording()) {
					CommManager.statusCollection.setFileName(fileName.value);
					CommManager.statusCollection.setFileSize(staticSize.value);
				}

				// 判断是否纯静态
				CommManager.statusCollection.setPureStatic(DeviceManager.getInstance().getWorkMode() == EnumWorkMode.StaticStation);

				// 备份状态
				CommManager.statusCollectionBackup = (StatusStaticCollection) CommManager.statusCollection.clone();

				// 正常返回
				return EnumCommResult.OK;
			} catch (Exception ex) {
				CommLogger.logError(ex);
				return EnumCommResult.OTHER_ERROR;
			} finally {
				// 开启PPK检测
				CommManager.getGps().resumePpkCheck();
			}
		}
	}
	
	/**
	 * 取消开始采集静态数据
	 */
	public void cancelStartStaticCollection() {
		// Also sets statusCancelled so that a status read already running stops, though
		// requestStatus clears it again when startStaticCollection calls it.
		collectionCancelled = true;
		statusCancelled = true;
	}

	/**
	 * 开始采集静态数据
	 * @param rate 采样间隔
	 * @param ecutoff 高度截止角
	 * @param uploadRate 上传间隔
	 * @param fileName 文件名
	 * @param enableFastInitial 是否启用分米级
	 * @return 操作的结果
	 */
	public EnumCommResult startStaticCollection(int rate, int ecutoff, float uploadRate, String fileName, boolean enableFastInitial) {
		// Only collectionCancelled is reset here. Arguments are validated before any device
		// access: an ecutoff of 4 or 31, or an uploadRate below getFactorA() or above 65.535,
		// returns PARAM_OUT_RANGE.
		collectionCancelled = false;
		if (ecutoff < 5 || ecutoff > 30) {
			return EnumCommResult.PARAM_OUT_RANGE;
			// 判断上传间隔是否大于A值
		} else if (uploadRate < CommManager.getFactorA() || uploadRate > 65.535f) {
			return EnumCommResult.PARAM_OUT_RANGE;
			// 当传入的文件名不为空和空字符串时，需要判断文件名的正确性
		} else if (fileName != null) {
			// A non-null name may have at most 8 ASCII letters, digits or underscores: "ST_01"
			// passes, "site-01" fails on '-', and the empty string passes; null skips the check.
			if (fileName.length() > 8) {
				return EnumCommResult.PARAM_WRONG;
			} else {
				char c;
				for (int i = 0; i < fileName.length(); i++) {
					c = fileName.charAt(i);
					// 当字符为数字、字母或下划线时，继续向下判断
					if ((c >= '0' && c <= '9') ||
						(c >= 'a' && c <= 'z') ||
						(c >= 'A' && c <= 'Z') ||
						c == '_') {
						continue;
					} else {
						return EnumCommResult.PARAM_WRONG;
					}
				}
			}
		}
		// 判断是否连接
		if (!DeviceManager.getInstance().isConnected()) {
			return EnumCommResult.DEVICE_NO_CONNECT;
			// 判断是否在线
		} else if (!DeviceManager.getInstance().isOnline()) {
			return EnumCommResult.DEVICE_RECONNECTING;
			// 判断是否支持静态采集动作
		} else if (!DeviceManager.getInstance().isSupportStaticCollection()) {
			return EnumCommResult.DEVICE_NOT_SUPPORT;
		}

		// 判断是否取消操作
		if (collectionCancelled) {
			return EnumCommResult.CANCEL_OPERATOR;
		}

		// 设备不支持PPK时按分米级处理
		if (!DeviceManager.getInstance().isSupportPPK()) {
			// Devices without PPK support always take the fast-initial path, whatever the argument
			// says.
			enableFastInitial = true;
		}
		
		try {
			// 请求采集状态命令
			EnumCommResult result = requestStatus();
			// requestStatus resumes PPK checking in its own finally, which is why it is paused
			// again below before the receiver is configured; a recording already running ends the
			// start with COLLECTING_STATIC_DATA.
			if (result != EnumCommResult.OK) {
				return result;
			} else {
				// 当前采集状态为正在采集
				if (CommManager.statusCollectionBackup.isRecording()) {
					return EnumCommResult.COLLECTING_STATIC_DATA;
				}
			}
			// 判断是否取消操作
			if (collectionCancelled) {
				return EnumCommResult.CANCEL_OPERATOR;
			}
			//停止PPK
			CommManager.getGps().pausePpkCheck();

			// 判断是否取消操作
			if (collectionCancelled) {
				return EnumCommResult.CANCEL_OPERATOR;
			}
			// 开启分米级情况下, RTK需要同停RTK, 停PPK, 改纯静态, 设置静态
			if (enableFastInitial && (CommManager.getGps().getCommander().requiresStaticModeBeforeSetup())) {
				// Depending on the commander, the switch to static mode runs here before
				// writeFileFlags or below after it; if both flags are set, it runs twice.
				if ((result = prepareStaticMode()) != EnumCommResult.OK) {
					return result;
				}
			}

			// 设置静态和最低高度角
			if (!CommManager.getGps().getCommander().writeFileFlags(rate, ecutoff)) {
				return EnumCommResult.DEVICE_NOT_ANSWER;
			}

			if (CommManager.statusCollection == null) {
				CommManager.statusCollection = new StatusStaticCollection();
			}
			// Mirrors the values just written, since requestStatus reads them from the device only
			// while statusCollection is null.
			CommManager.statusCollection.setInterval(rate);
			CommManager.statusCollection.setEcutoff(ecutoff);

			// 判断是否取消操作
			if (collectionCancelled) {
				return EnumCommResult.CANCEL_OPERATOR;
			}

			// 设置静态后再切换到静态模式的情况
			if (enableFastInitial && CommManager.getGps().getCommander().requiresStaticModeAfterSetup()) {
				if ((result = prepareStaticMode()) != EnumCommResult.OK) {
					return result;
				}
			}

			// 发送开始采集静态数据命令
			ValueHolder<Integer> staticType = new ValueHolder<Integer>(0);
			// The upload interval is sent in milliseconds narrowed to 16 bits, so 1.5 becomes
			// 1500; staticType receives the device's reply code.
			if (!CommManager.getGps().getCommander().startStaticRecord((short)(uploadRate * 1000), fileName, staticType)) {
				return EnumCommResult.DEVICE_NOT_ANSWER;
			} else {
				// Codes 0 and 5 count as started; 1, 2, 3, 6 and 7 map to specific failures, and
				// any other code is treated as no answer.
				switch (staticType.value) {
				case 0:
					break;
				case 1:
					return EnumCommResult.DEVICE_NOT_STATIC_MODE;
				case 2:
					return EnumCommResult.FILE_HAS_SAME_NAME;
				case 3:
					return EnumCommResult.PARAM_WRONG;
				case 5:
					break;
				case 6:
					return EnumCommResult.INSUFFICIENT_STORAGE_SPACE;
				case 7:
					return EnumCommResult.USB_MODEL;
				default:
					return EnumCommResult.DEVICE_NOT_ANSWER;
				}

				// Qbox 8-U板子需要设置静态模式命令
				if (CommManager.getGps().deviceType == EnumDeviceType.QBOX8_U) {
					// QBOX8_U boards switch to static mode only after recording has started,
					// whatever enableFastInitial is.
					if (prepareStaticMode() != EnumCommResult.OK) {
						return EnumCommResult.OTHER_ERROR;
					}
				}

				// 重新获取静态采集状态
				result = requestStatus();
				if (result != EnumCommResult.OK) {
					return result;
				}
				// 开始采集后, 返回的错误信息, 或中间拔掉串口都需要重新获取采集状态
				// 设置当前正在采集静态数据
				if (!getStatus().isRecording()) {
					// If the device does not yet report recording, only the published copy is
					// marked as recording, with the requested name and size 0; statusCollection is
					// left unchanged.
					getStatus().setFileName(fileName == null ? "" : fileName);
					getStatus().setFileSize(0);
					getStatus().setRecording(true);
				}

				// 正常返回
				return EnumCommResult.OK;
			}
		} catch (Exception ex) {
			CommLogger.logError(ex);
			return EnumCommResult.OTHER_ERROR;
		} finally {
			CommManager.getGps().resumePpkCheck();
		}
	}

	/**
	 * 准备开始点采静态时，需要执行的一系列操作
	 */
	private EnumCommResult prepareStaticMode() {
		// Cancel is polled between steps, so a cancelled call can return after stopping
		// differential data but before the work mode is changed.
		if (collectionCancelled) {
			return EnumCommResult.CANCEL_OPERATOR;
		}
		
		if (DeviceManager.getInstance().getDeviceType() != EnumDeviceType.QBOX8_U) {
			// 停止差分数据采集动作
			HpcDiffManager.getInstance().stop();
		}

		// 判断是否取消操作
		if (collectionCancelled) {
			return EnumCommResult.CANCEL_OPERATOR;
		}

		// 判断是否为Qbox 8-U板子
		if (CommManager.getGps().deviceType == EnumDeviceType.QBOX8_U) {
			// 更新当前工作模式
			CommManager.getCurrentSetting().setWorkMode(EnumWorkMode.StaticStation);
			
			// 设置工作模式命令
			if (!CommManager.getGps().getCommander().setWorkMode(new ValueHolder<Byte>((byte) 1), 3)) {
				return EnumCommResult.DEVICE_NOT_ANSWER;
			}
		} else {
			// The current setting is switched to StaticStation before the command is sent, and it
			// stays switched even if the device does not answer.
			CommManager.getCurrentSetting().setWorkMode(EnumWorkMode.StaticStation);
			
			// 设置工作模式命令
			if (!CommManager.getGps().getCommander().writeWorkMode()) {
				return EnumCommResult.DEVICE_NOT_ANSWER;
			}
		}
		
		// 判断是否取消操作
		if (collectionCancelled) {
			return EnumCommResult.CANCEL_OPERATOR;
		}

		// Trimble PPK
		if (CommManager.getGps().getCommander().requiresStaticModeBeforeSetup() || CommManager.getGps().getCommander().requiresStaticModeAfterSetup() || CommManager.getGps().deviceType == EnumDeviceType.QBOX8_U) {
			// When either static-mode flag is set or the board is QBOX8_U, and the receiver brand
			// is Trimble, a FilteredPointSource message has its pending flag cleared.
			if (CommManager.getGps().getCommander().getRoverInfo().getReceiverBrand().equals(BoardBrand.Trimble)) {
				if (CommManager.getGps().getProtocol().getMessage() instanceof FilteredPointSource) {
					// 需要将pending状态的值设为false
					((FilteredPointSource) CommManager.getGps().getProtocol().getMessage()).pending = false;
				}
			}
		}			
		
		// 判断是否取消操作
		if (collectionCancelled) {
			return EnumCommResult.CANCEL_OPERATOR;
		}		
		
		return EnumCommResult.OK;		
	}
	
	/**
	 * 停止采集静态数据
	 * @return 操作的结果
	 */
	public EnumCommResult stopStaticCollection() {
		// 判断是否连接
		if (!DeviceManager.getInstance().isConnected()) {
			return EnumCommResult.DEVICE_NO_CONNECT;
		// 判断是否在线
		} else if (!DeviceManager.getInstance().isOnline()) {
			return EnumCommResult.DEVICE_RECONNECTING;
		// 判断是否支持静态采集动作
		} else if (!DeviceManager.getInstance().isSupportStaticCollection()) {
			return EnumCommResult.DEVICE_NOT_SUPPORT;
		} else {
			// Local status is marked not recording and republished only after the device confirms
			// the stop; if no status exists yet, OK is returned and nothing is published.
			try {
				// 停止PPK检测
				CommManager.getGps().pausePpkCheck();
				// 停止采集静态数据命令
				if (CommManager.getGps().getCommander().stopStaticRecord()) {
					// 当记录状态不为空时，备份状态
					if (CommManager.statusCollection != null) {
						CommManager.statusCollection.setRecording(false);
						// 备份状态
						CommManager.statusCollectionBackup = (StatusStaticCollection)CommManager.statusCollection.clone();
					}

					// 正常返回
					return EnumCommResult.OK;
				} else {
					return EnumCommResult.DEVICE_NOT_ANSWER;
				}
			} catch (Exception ex) {
				return EnumCommResult.OTHER_ERROR;
			} finally {
				CommManager.getGps().resumePpkCheck();
			}
		}
	}

	/**
	 * 停止获取静态文件列表
	 */
	public void cancelRequestStaticFileList() {
		fileListCancelled = true;
	}

	/**
	 * 获取静态文件列表
	 * @return 静态文件列表
	 */
	public List<FileInfo> requestStaticFileList() {
		// Every failure, every cancel and any Qbox device yields null rather than an empty list;
		// an empty list is still possible when the device reports no files.
		fileListCancelled = false;
		// 判断是否连接
		if (!DeviceManager.getInstance().isConnected()) {
			return null;
		} else if (!DeviceManager.getInstance().isOnline()) {
			// 判断是否在线
			return null;
		} else if (!DeviceManager.getInstance().isSupportStaticCollection()) {
			// 判断是否支持静态采集动作
			return null;
		} else {
			// 判断是否取消操作
			if (fileListCancelled) {
				return null;
			}
		}

		ArrayList<FileInfo> fileList = new ArrayList<FileInfo>();
		// Qbox类型设备不进行静态文件操作
		if (CommManager.isQbox(CommManager.getGps().deviceType)) {
			// 直接返回
			return null;
		}
		
		try {
			// 暂停PPK检测
			CommManager.getGps().pausePpkCheck();
			
			// 判断是否取消操作
			if (fileListCancelled) {
				return null;
			}
			
			ValueHolder<Integer> result = new ValueHolder<Integer>(0);
			// Pages of 8 are requested from offset index, and the loop continues only while the
			// total is a nonzero multiple of 8, result.value is nonzero and no cancel is set;
			// pages of 8 then 3 give totals of 8 and 11, and 11 stops the loop.
			int index = 0;
			
			// 每次最多获取8个文件, 直到全部获取
			do {
				// listFiles appends to fileList, so its size is both the running total and the
				// next offset.
				if (CommManager.getGps().getCommander().listFiles(index, 8, fileList, result)) {
					index = fileList.size();
				} else {
					return null;
				}
			} while (index % 8 == 0 && index != 0 && result.value != 0 && !fileListCancelled);
			// 判断是否取消操作
			if (fileListCancelled) {
				return null;
			}
			// 返回文件列表
			return fileList;
		} catch (Exception ex) {
			CommLogger.logError(ex);
			return null;
		} finally {
			CommManager.getGps().resumePpkCheck();
		}
	}

	/**
	 * 删除静态文件
	 * @param fileNames 包含扩展名的文件名数组
	 * @return 操作的结果
	 */
	public EnumCommResult requestDeleteStaticFile(String[] fileNames) {

		// 判断是否连接
		if (!DeviceManager.getInstance().isConnected()) {
			return EnumCommResult.DEVICE_NO_CONNECT;
		// 判断是否在线
		} else if (!DeviceManager.getInstance().isOnline()) {
			return EnumCommResult.DEVICE_RECONNECTING;
		// 判断是否支持静态采集动作
		} else if (!DeviceManager.getInstance().isSupportStaticCollection()) {
			return EnumCommResult.DEVICE_NOT_SUPPORT;
		} else {
			// 判断是否超过最大数目
			if (fileNames != null) {
				// At most 8 names are allowed, each cut before its first '.', so "A001.dat"
				// becomes "A001". The caller's array is changed in place; a name without '.' makes
				// substring throw outside the try, and an empty array is sent as null.
				if (fileNames.length > 8) {
					return EnumCommResult.PARAM_WRONG;
				} else {
					String name;
					for (int i = 0; i < fileNames.length; i++) {
						name = fileNames[i];
						fileNames[i] = name.substring(0, name.indexOf("."));
					}
					if (fileNames.length < 1) {
						fileNames = null;
					}
				}
			}
		}
		
		// Qbox类型设备不进行静态文件操作
		if (CommManager.isQbox(CommManager.getGps().deviceType)) {
			// 直接返回
			return EnumCommResult.OTHER_ERROR;
		}

		try {
			// 暂停PPK检测
			CommManager.getGps().pausePpkCheck();
			
			// Starts at -1 so that, if deleteFiles leaves it unset, the switch reports
			// DEVICE_NOT_ANSWER; only this code decides the outcome.
			ValueHolder<Integer> result = new ValueHolder<Integer>(-1);

			// 删除静态文件命令
			CommManager.getGps().getCommander().deleteFiles(fileNames, result);
			
			// 判断删除操作的结果
			switch (result.value) {
			case 0:
				return EnumCommResult.OK;
			case 1:
				return EnumCommResult.DEVICE_NOT_STATIC_MODE;
			default:
				return EnumCommResult.DEVICE_NOT_ANSWER;
			}
		} catch (Exception ex) {
			CommLogger.logError(ex);
			return EnumCommResult.OTHER_ERROR;
		} finally {
			CommManager.getGps().resumePpkCheck();
		}
	}
}

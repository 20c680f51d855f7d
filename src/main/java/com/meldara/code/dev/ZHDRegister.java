/*
 * Registers the device by validating a 21- or 24-digit key, turning it into a record and saving
 * it. Chip devices save the record through the native write, while ROM devices save a 64-byte
 * record in an NVRAM file. get reads the stored record back from native storage, or from NVRAM
 * when the native read is empty. InitEquipmentType sets the NVRAM file id and offset from the
 * device model before NVRAM is read or written, and translate and dateformat decode the numeric
 * fields inside keys.
 */
package com.meldara.code.dev;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;
import android.os.ServiceManager;
import android.text.TextUtils;

import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.regex.Pattern;

public class ZHDRegister {

	public static final String ACTION = "com.meldara.code.action.REGISTER";

	public static final String SYMBOL_COMMA = ",";

	/**
	 * With matches(), a key passes only if it is exactly 24 digits or exactly 21 digits.
	 */
	private static final Pattern PATTERN = Pattern.compile("^\\d{24}$|\\d{21}$");

	private static final boolean PREMIT = true;

	/**
	 * These defaults are replaced by InitEquipmentType; mAddrLength is the size of the record at
	 * offset mAddrStart in NVRAM file mAddrID.
	 */
	private static int mAddrStart = 200;
	private static int mAddrLength = 64;
	private static int mAddrID = 35;
	/**
	 * Holds the most recent full copy of the NVRAM file and is shared by the read and write paths.
	 */
	private static byte[] mNvramBytes;
	private static NvRAMAgent mNvramAgent;

	private static int mEquipmentType = 0;
	private static boolean mIsInit = false;

	static {
		ZHDCodeBase.initLibrary();
	}

	private static native boolean write(String key);
	private static native String read();

	public static native boolean changeDeviceType();

	/**
	 * Checks the key format, needs an existing record from get, then picks a path by key length; a
	 * bad key or no record throws IllegalArgumentException.
	 */
	public static boolean sign(String key) {
		if(!valid(key)) {
			throw new IllegalArgumentException();
		}

		ZHDCode code = get();
		if(code != null) {
			if(key.length() == 24) {
				return sign24Code(code, key);
			} else if(key.length() == 21) {
				return sign21Code(code, key);
			}
		}
		throw new IllegalArgumentException();
	}

	private static boolean sign21Code(ZHDCode code, String key) {
		// throws NumberFormatException when the device id is not numeric
		Long deviceID = Long.valueOf(code.device);
		

		// The decrypted text must have three comma fields with "0" first; only Chip storage then
		// writes "type,field1,field2" natively, and every other case returns false.
		String signKey = ZHDEncrypt7.decrypt21Code(key, code.device);
		if(!TextUtils.isEmpty(signKey)) {
			String[] codes = signKey.trim().split(SYMBOL_COMMA);
			if(codes.length == 3) {
				if(codes[0] == null || !codes[0].equals("0")) {
					return false; //this means is error key
				} else {
					if(code.type.GetStorageType() == StorageType.Chip) {
						StringBuffer keyBuffer = new StringBuffer(code.type.toString());
						keyBuffer.append(SYMBOL_COMMA).append(codes[1]).append(
								SYMBOL_COMMA).append(codes[2]);
						return write(keyBuffer.toString());
					}
				}
			}
		}
		return PREMIT ? false : false;
	}

	private static boolean sign24Code(ZHDCode code, String key) {
		// The computed text must have three fields whose translated second field equals the stored
		// device id; any mismatch throws instead of returning false.
		String signKey = ZHDEncrypt.compute(key);
		if(!TextUtils.isEmpty(signKey)) {
			String[] codes = signKey.trim().split(SYMBOL_COMMA);
			if(codes.length == 3) {
				if(codes[1] != null && !TextUtils.isEmpty(code.device) 
						&& code.device.equals(translate(codes[1]))) {
					StorageType storage = code.type.GetStorageType();
					if(storage == StorageType.Chip) {
						StringBuffer keyBuffer = new StringBuffer(code.type.toString());
						keyBuffer.append(SYMBOL_COMMA).append(codes[1]).append(
								SYMBOL_COMMA).append(codes[2]);
						return PREMIT ? write(keyBuffer.toString()) : false;
					} else if(storage == StorageType.ROM) {
						// ROM devices keep the raw 24-digit key in the NVRAM record rather than
						// the decoded fields.
						byte[] keyBytes = ConstructBytes(code.type.toString(),code.device, key);
						return writeNvramAddr(keyBytes);
					}
				}
			}
		}
		throw new IllegalArgumentException();
	}

	/**
	 * Builds the 64-byte NVRAM record: bytes 0-1 hold a marker (29 for a 7-character id, 30 for an
	 * 8-character id), bytes 2-9 the id, 10-33 the key and 37 onward the type. Unused bytes stay
	 * zero, and any other id length returns null.
	 */
	public static byte[] ConstructBytes(String deviceType, String deviceId,
			String key) {
		int deviceIdLength = deviceId.length();
		int addressLength = mAddrLength;
		byte[] bytes = null;
		byte[] deviceTypeBytes = deviceType.getBytes();
		byte[] deviceIdBytes = deviceId.getBytes();
		byte[] keyBytes = key.getBytes();
		byte[] value = new byte[addressLength];

		if (deviceIdLength == 7) {
			value[0] = 29;
			value[1] = 29;
		} else if (deviceIdLength == 8) {
			value[0] = 30;
			value[1] = 30;

		} else {
			return bytes;
		}

		for (int i = 0; i < deviceIdBytes.length; i++) {
			value[i + 2] = deviceIdBytes[i];
		}

		for (int i = 0; i < keyBytes.length; i++) {
			value[i + 10] = keyBytes[i];
		}

		for (int i = 0; i < deviceTypeBytes.length; i++) {
			value[i + 37] = deviceTypeBytes[i];
		}
		return value;
	}

	private static boolean WriteToSystem()
	{
		return false;
	}

	/**
	 * The native record must be "flag,type,encodedDevice,encodedDeadline"; a flag of 1 marks it
	 * checked, and any other field count returns null.
	 */
	public static ZHDCode get() {

		if(!mIsInit) {
			InitEquipmentType();
		}

		String keys = read();
		if(!TextUtils.isEmpty(keys)) {
			String[] codes = keys.trim().split(SYMBOL_COMMA);
			if(codes.length == 4) {
				ZHDCode zhdCode = new ZHDCode();
				if(Integer.parseInt(codes[0]) == 1) {
					zhdCode.checked = true;
				}

				String times  = translate(codes[2]);
				zhdCode.device = times;
				// Drops a single leading zero from the decoded device id, so "01020304" becomes
				// "1020304".
				if(zhdCode.device != null && zhdCode.device.startsWith("0")) {
					zhdCode.device = zhdCode.device.substring(1);
				}

				times = translate(codes[3]);
				zhdCode.deadline = dateformat(times);
				zhdCode.type = DeviceType.value(codes[1]);
				return zhdCode;
			} else {
				return null;
			}
		} else {
			// Falls back to the NVRAM record only when native storage returns nothing.
			return readNvramAddr(mAddrID, mAddrStart, mAddrLength);
		}
	}

	/**
	 * Reads NVRAM file mAddrID and copies mAddrLength bytes from offset mAddrStart; it returns
	 * null if the read throws or the file is too short.
	 */
	private static ZHDCode readNvramAddr(int addressID, int start, int len) {

		IBinder binder = ServiceManager.getService("NvRAMAgent");
		NvRAMAgent agent = NvRAMAgent.Stub.asInterface(binder);
		byte[] mAddressBytes = new byte[mAddrLength];

		try {
			mNvramBytes = agent.readFile(mAddrID);
		} catch (Exception e) {
			return null;
		}
		if (mNvramBytes.length >= mAddrStart + mAddrLength) {
			for (int i = 0; i < mAddrLength; i++) {
				mAddressBytes[i] = mNvramBytes[mAddrStart + i];
				System.out.println("-->[" + i + "] = " + mAddressBytes[i]);
			}
			return GetZhdCode(mAddressBytes);
		}

		return null;

	}

	/**
	 * Read-modify-write: fetches the whole file, overlays the record at mAddrStart and writes
	 * everything back, so bytes outside the record keep their values.
	 */
	private static boolean writeNvramAddr(byte[] mWriteDataBytes) {

		if (!mIsInit) {
			InitEquipmentType();
		}

		IBinder binder = ServiceManager.getService("NvRAMAgent");
		NvRAMAgent agent = NvRAMAgent.Stub.asInterface(binder);

		try {
			mNvramBytes = agent.readFile(mAddrID);
		} catch (Exception e) {
			return false;
		}
		if (mNvramBytes.length >= mAddrStart + mWriteDataBytes.length) {

			for (int i = 0; i < mAddrLength; i++) {
				if (i < mWriteDataBytes.length) {
					mNvramBytes[mAddrStart + i] = mWriteDataBytes[i];
				} else {
					break;
				}
			}
			try {
				// A writeFile result greater than zero is treated as success.
				if (agent.writeFile(mAddrID, mNvramBytes) > 0) {
					return true;
				} else {
					return false;
				}

			} catch (Exception e) {
				e.printStackTrace();
				return false;
			}
		}

		return false;
	}

	private static boolean GetIsRegistFromKey(String key)  
	{  
	    String[] codes = key.trim().split(SYMBOL_COMMA);  
	    if(codes.length == 3) {  
	        // A first field of 1 means registered; a non-numeric field throws
	        // NumberFormatException.
	        if(codes[0] == null ||  Integer.parseInt(codes[0]) != 1) {  
	            return false ;  
	        } else {  
	            return true;  
	        }  
	    }  
	    return false;  
	      
	}  
	  
	private static String GetDeviceIdFromKey(String key)  
	{  
	    String[] codes = key.trim().split(SYMBOL_COMMA);  
	    if(codes.length == 3) {  
	        if(codes[1] == null ) {  
	            return null;  
	        } else {  
	            return translate(codes[1]);  
	        }  
	    }  
	    return null;  
	}  
	/**
	 * Translates and parses the third field as yyyyMMdd, and returns null on any failure.
	 */
	private static Date GetRegistTimeFromKey(String key)  
	{  
	    String[] codes = key.trim().split(SYMBOL_COMMA);  
	    if(codes.length == 3) {  
	        if(codes[2] == null ) {  
	            return null;  
	        } else {  
	            try {  
	                return dateformat(translate(codes[2]));  
	            } catch (Exception e) {  
	                return null;  
	            }  
	              
	        }  
	    }  
	    return null;  
	}  

	/**
	 * Reverses ConstructBytes: the id comes from bytes 2-9, the trimmed key from 10-33 and the
	 * type from 37-41. The key is run through ZHDEncrypt.compute to get the checked flag and the
	 * deadline.
	 */
	public static ZHDCode GetZhdCode(byte[] mAddressBytes) {
		String keystring = "";
		ZHDCode zhdCode = new ZHDCode();
		byte[] deviceBytes = new byte[8];
		for (int i = 2; i < 10; i++) {
			deviceBytes[i - 2] = mAddressBytes[i];
		}
		zhdCode.device = new String(deviceBytes);
		byte[] keyBytes = new byte[24];
		for (int i = 10; i < 34; i++) {
			keyBytes[i - 10] = mAddressBytes[i];
		}
		keystring = new String(keyBytes).trim();
	         String zhdsignkey = ZHDEncrypt.compute(keystring);  
		zhdCode.checked = GetIsRegistFromKey(zhdsignkey);
		
		// An empty key gives no deadline, so the deadline stays null.
		if(!keystring.equals("")) {  
		    zhdCode.deadline = GetRegistTimeFromKey(zhdsignkey);  
		}  

		byte[] deviceTypeBytes = new byte[5];
		for (int i = 37; i < 42; i++) {
			deviceTypeBytes[i - 37] = mAddressBytes[i];
		}
		zhdCode.type = DeviceType.GetDeviceType((new String(deviceTypeBytes).trim()));
		return  zhdCode ;
		
	}

	private static boolean valid(String key) {
		if(!TextUtils.isEmpty(key)) {
			return PATTERN.matcher(key).matches();
		}
		return false;
	}

	/**
	 * Reads the first 12 characters as four 3-digit numbers and writes each with at least two
	 * digits, so "001002003004" becomes "01020304". Shorter or non-digit input throws.
	 */
	public static String translate(String keys)
	{
		String key = null;
		int count = 4;
		DecimalFormat format = new DecimalFormat("00");
		for(int i=0; i<count; ++i) {
			String n =  keys.substring(0 + 3*i, 3 + 3*i);
			String sub = format.format(Integer.parseInt(n));
			if(TextUtils.isEmpty(key)) {
				key = sub;
			} else {
				key += sub;
			}

		}
		return key;
	}

	public static boolean startActivity(Context context) {
		try {
			// Returns false if launching fails for any reason, for example when no activity
			// handles ACTION.
			context.startActivity(new Intent(ACTION));
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	private static void InitEquipmentType() {
		// The "QminiA3" and "QminiA6" checks must come before the plain "Qmini" check, or those
		// models would match type 2.
		if (Build.MODEL.contains("QPad")) {
			mEquipmentType = 1;
		} else if (Build.MODEL.contains("QminiA3") || Build.MODEL.contains("iHand19")) {
			mEquipmentType = 3;
		} else if (Build.MODEL.contains("iHand20") || Build.MODEL.contains("EFT_H2")) {
			mEquipmentType = 4;
		} else if(Build.MODEL.contains("QminiA6")){
			mEquipmentType = 5;
		} else if (Build.MODEL.contains("Qmini")) {
			mEquipmentType = 2;
		} else {
			mEquipmentType = 0;
		}
		// Types 1, 2 and unknown models use file 25 at offset 200, type 3 uses file 25 at offset
		// 500, and types 4 and 5 use file 35 at offset 200.
		switch (mEquipmentType) {
			case 1:
			case 2:
				mAddrStart = 200;
				mAddrID = 25;
				break;
			case 3:
				mAddrStart = 500;
				mAddrID = 25;
				break;
			case 4:
				mAddrStart = 200;
				mAddrID = 35;
				break;
			case 5:
				mAddrStart = 200;
				mAddrID = 35;
				break;
			default:
				mAddrStart = 200;
				mAddrID = 25;
		}
	}
	
	private static Date dateformat(String date)
	{
		// Parse failures become IllegalArgumentException, which get lets propagate to its caller.
		SimpleDateFormat formater = new SimpleDateFormat("yyyyMMdd");
		try {
			return formater.parse(date);
		} catch (ParseException e) {
			throw new IllegalArgumentException();
		}
	}
	
}

package com.meldara.communication;

import android.util.Base64;

import com.meldara.communication.object.EnumDiffServerType;

import java.net.InetAddress;
import java.util.Arrays;
import java.util.HashMap;

/** The receiver's correction server and network link settings (read with $$GC). */
class DiffServerConfig implements Cloneable {
	private EnumDiffServerType serverType = EnumDiffServerType.ZHD;
	
	public void setServerType(EnumDiffServerType value) {
		serverType = value;
	};
	public EnumDiffServerType getServerType() {
		return serverType;
	}
	
	
	public byte[] address = new byte[4];
	public boolean useHostName = false;

	// Falls back to the stored host name when the address could not be resolved or is IPv6
	public final String getAddress() {
		if (useHostName) {
			return getHostName();
		}
		return String.format("%1$s.%2$s.%3$s.%4$s", address[0] & 0xff, address[1] & 0xff, address[2] & 0xff,
				address[3] & 0xff);
	}
	public final void setAddress(String address) {
		InetAddress value = null;
		try {
			value = InetAddress.getByName(address);

			byte[] tmp = value.getAddress();
			// An IPv6 address has no room in the four address bytes, so it is kept as a host name.
			if (tmp.length != 4) {
				useHostName = true;
				setHostName(address);
				return;
			}
			this.address[0] = tmp[0];
			this.address[1] = tmp[1];
			this.address[2] = tmp[2];
			this.address[3] = tmp[3];

			useHostName = false;
		} catch (Exception e) {
			useHostName = true;

			setHostName(address);
		}
	}

	private int port = 9000;
	public final int getPort() {
		return port;
	}
	public final void setPort(int value) {
		port = value;
	}

	public char[] encodedCredentials = new char[29];

	
	public final String getCredentials() {
		String value = new String(encodedCredentials);
		int index = value.indexOf('\u0000');
		if (index != -1) {
			if (index == 0) {
				value = "";
			} else {
				value = value.substring(0, index);
			}
		}

		if (value.equals("")) {
			return "";
		}

		try {
			byte[] bvalue = Base64.decode(value, Base64.DEFAULT);
			
			return new String(bvalue, 0, bvalue.length, "US-ASCII");
		} catch (Exception e) {
			return "";
		}
	}
	// Stores "user:password" Base64-encoded; the buffer grows to 58 chars for long encodings
	private void encodeCredentials(String value) {
		try {
			byte[] bvalue = value.getBytes("US-ASCII");
			String v = Base64.encodeToString(bvalue, Base64.DEFAULT);
			char[] tmp = v.toCharArray();

			Arrays.fill(encodedCredentials, 0, encodedCredentials.length, '\u0000');
			if (tmp.length >= 30) {
				encodedCredentials = new char[58];
			} else {
				encodedCredentials = new char[29];
			}

			System.arraycopy(tmp, 0, encodedCredentials, 0, Math.min(encodedCredentials.length, tmp.length));
		} catch (Exception e) {
			Arrays.fill(encodedCredentials, 0, encodedCredentials.length, '\u0000');
		}
	}
	
	public final String getEncodedCredentials() {
		return new String(encodedCredentials);
	}
	public final void setRawCredentials(String value) {
		value = value.trim() + "\u0000";
		for (int i = 0; i < encodedCredentials.length; i++) {
			if (i < value.length()) {
				encodedCredentials[i] = value.charAt(i);
			} else if (i == value.length()) {
				encodedCredentials[i] = '\u0000';
			} else {
				encodedCredentials[i] = ' ';
			}
		}
	}

	public final void setCredentials(String user, String password) {
		encodeCredentials(user + ":" + password);
	}

	public char[] userName = new char[50];
	
	public char[] userSecret = new char[50];
	
	public WifiSecurity authType = WifiSecurity.NONE;

	public enum NetworkType {
		GPRS(0),
		GSM(1),
		CDMA(2),
		WIFI(3);

		private int value;

		NetworkType(int value) {
			this.value = value;
			getLookup().put(value, this);
		}

		public int getValue() {
			return value;
		}

		private static HashMap<Integer, NetworkType> lookup;
		private static synchronized HashMap<Integer, NetworkType> getLookup() {
			if (null == lookup) {
				lookup = new HashMap<Integer, NetworkType>();
			}

			return lookup;
		}

		public static NetworkType fromValue(int value) {
			NetworkType type = getLookup().get(value);
			if (null != type) {
				return type;
			}

			return GPRS;
		}
	}
	
	public char[] apnUser = new char[30];
	public char[] apnPassword = new char[30];
	public char[] apn = new char[30];

	public final String getApn() {
		String value = new String(apn);
		int index = value.indexOf('\u0000');
		if (index != -1) {
			if (index == 0) {
				value = "";
			} else {
				value = value.substring(0, index);
			}
		}
		return value;
	}
	
	public final void setApn(String value) {
		char[] c = value.toCharArray();
		Arrays.fill(apn, 0, apn.length, '\u0000');
		System.arraycopy(c, 0, apn, 0, Math.min(apn.length, c.length));
	}

	public NetworkType networkType = NetworkType.GPRS;

	public int[] versionParts = new int[2];

	public final String getVersion() {
		return ByteUtil.formatPaddedInt(4, versionParts[0]) + ByteUtil.formatPaddedInt(3, versionParts[1]);
	}
	public final void setVersion(String version) {
		if (version.length() != 7) {
			return;
		}

		String dataFormatVersion = version.substring(0, 4);
		String receiverVersion = version.substring(4, 7);

		try {
			versionParts[0] = (int)parseDouble(dataFormatVersion);
		} catch (Exception e) {
			versionParts[0] = 0;
		}

		try {
			versionParts[1] = (int)parseDouble(receiverVersion);
		} catch (Exception e) {
			versionParts[1] = 0;
		}
	}
	private double parseDouble(String text) {
		if (text == null || text.equals("")) {
			return 0;
		}

		try {
			return ByteUtil.parseDouble(text);
		} catch (Exception e) {
			return 0;
		}
	}
	
	private int channel = 0;

	public int getChannel() {
		return channel;
	};
	public void setChannel(int value) {
		channel = value;
	};
	
	public char[] deviceId = new char[16];

	public final String getDeviceId() {
		String value = "";
		for (int i = 0; i < deviceId.length; i++) {
			value += new Character(deviceId[i]).toString();
		}

		return value;
	}
	public final void setDeviceId(String value) {
		char[] c = value.toCharArray();
		Arrays.fill(deviceId, 0, deviceId.length, '\u0000');
		System.arraycopy(c, 0, deviceId, 0, Math.min(deviceId.length, c.length));
	}

	public enum WifiSecurity {
		NONE(0),
		WAP_EAP(1),
		WPA_PSK(2);

		private int value;

		WifiSecurity(int value) {
			this.value = value;
			getLookup().put(value, this);
		}

		public int getValue() {
			return value;
		}

		private static HashMap<Integer, WifiSecurity> lookup;
		private static synchronized HashMap<Integer, WifiSecurity> getLookup() {
			if (null == lookup) {
				lookup = new HashMap<Integer, WifiSecurity>();
			}

			return lookup;
		}

		public static WifiSecurity fromValue(int value) {
			WifiSecurity type = getLookup().get(value);
			if (null != type) {
				return type;
			}

			return NONE;
		}
	}
	

	public boolean enabled = true;

	public WifiSecurity getAuthType() {
		return authType;
	}

	public void setAuthType(WifiSecurity authType) {
		this.authType = authType;
	}

	public String getApnUser() {
		String v = new String(apnUser);
		int index = v.indexOf('\u0000');
		if (index != -1) {
			if (index == 0) {
				v = "";
			} else {
				v = v.substring(0, index);
			}
		}

		return v;
	}
	public void setApnUser(String apnUser) {
		Arrays.fill(this.apnUser, (char)0);
		char[] c = apnUser.toCharArray();
		int len = c.length > 30 ? 30 : c.length;
		System.arraycopy(c, 0, this.apnUser, 0, len);
	}
	
	public String getApnPassword() {
		String v = new String(apnPassword);
		
		int index = v.indexOf('\u0000');
		if (index != -1) {
			if (index == 0) {
				v = "";
			} else {
				v = v.substring(0, index);
			}
		}

		return v;
	}
	public void setApnPassword(String apnPassword) {
		Arrays.fill(this.apnPassword, (char)0);
		char[] c = apnPassword.toCharArray();
		int len = c.length > 30 ? 30 : c.length;
		System.arraycopy(c, 0, this.apnPassword, 0, len);
	}

	public char[] hostBuffer = new char[30];

	public final String getUserName() {
		String value = new String(hostBuffer);
		int index = value.indexOf('\u0000');
		if (index != -1) {
			if (index == 0) {
				value = "";
			} else {
				value = value.substring(0, index);
			}
		}

		return value;
	}
	public final void setUserName(String value) {
		char[] c = value.toCharArray();
		Arrays.fill(hostBuffer, 0, hostBuffer.length, '\u0000');
		System.arraycopy(c, 0, hostBuffer, 0, Math.min(hostBuffer.length, c.length));
	}
	
	public char[] hostName = new char[40];

	public final String getHostName() {
		String value = new String(hostName);
		int index = value.indexOf('\u0000');
		if (index != -1) {
			if (index == 0) {
				value = "";
			} else {
				value = value.substring(0, index);
			}
		}

		return value;
	}
	public final void setHostName(String value) {
		char[] c = value.toCharArray();
		Arrays.fill(hostName, 0, hostName.length, '\u0000');
		System.arraycopy(c, 0, hostName, 0, Math.min(hostName.length, c.length));
	}

	
	public String getChannelText() {
		String ret = ByteUtil.formatPaddedInt(3, channel);
		return ret;
	};

	
	@Override
	public final Object clone() {
		DiffServerConfig o = new DiffServerConfig();
		o.setDeviceId(getDeviceId());
		o.setVersion(getVersion());
		o.setApn(getApn());
		o.setAddress(getAddress());
		o.setUserName(getUserName());
		o.setPort(getPort());
		o.setServerType(getServerType());
		o.enabled = enabled;
		o.encodeCredentials(getCredentials());
		o.setRawCredentials(getEncodedCredentials());
		o.userName = userName;
		o.userSecret = userSecret;
		o.authType = authType;
		o.networkType = networkType;
		o.setChannel(channel);
		o.setApnUser(getApnUser());
		o.setApnPassword(getApnPassword());

		return o;
	}

	@Override
	public boolean equals(Object obj) {
		DiffServerConfig c = (DiffServerConfig)(obj instanceof DiffServerConfig ? obj : null);
		if (c == null) {
			return false;
		}

		return c.getDeviceId().equals(getDeviceId()) &&
				c.getVersion().equals(getVersion()) &&
				c.getApn().equals(getApn()) &&
				c.getAddress().equals(getAddress()) &&
				c.getUserName().equals(getUserName()) &&
				c.getPort() == getPort() &&
				c.getServerType() == getServerType() &&
				c.enabled == enabled &&
				c.getCredentials().equals(getCredentials()) &&
				c.networkType == networkType &&
				c.getChannel() == getChannel();
	}
	
	@Override
	public int hashCode() {
		// Built from the fields equals compares, so equal configs hash alike.
		return Arrays.hashCode(new Object[] {getDeviceId(), getVersion(), getApn(), getAddress(), getUserName(),
				getPort(), getServerType(), enabled, getCredentials(), networkType, getChannel()});
	}
}

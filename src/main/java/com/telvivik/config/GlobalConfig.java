/*
 * Answers device configuration queries as static methods backed by system properties and files.
 * The product id and model are read once, when the class loads, with defaults when the properties
 * are unset, and most feature flags are prefix or exact-match tests on that product id. The MAC
 * address and version string are computed on first request and then cached in static fields, while
 * the hotel flag and HTTP user agent are re-read from system properties on every call. The private
 * constructor keeps the class from being instantiated.
 */
package com.telvivik.config;

import android.os.SystemProperties;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.net.NetworkInterface;
import java.net.SocketException;

public class GlobalConfig {
	/**
	 * Read only at class initialisation, so a later change to the property is not seen until the
	 * process restarts; "7900" is used when the property is unset.
	 */
	private static String sProductId = SystemProperties.get(
			"ro.product.telvivik.id", "7900");
	private static String sModelName = SystemProperties.get(
			"ro.product.telvivik.model", "D900");

	private static String sMacAddress;
	private static String sVersion;
	private static String sHttpAgent;

	public static String getProduct() {
		return sProductId;
	}

	public static String getModel() {
		return sModelName;
	}

	public static boolean supportVideo() {
		// With the default id "7900" this returns true, since "7900" does not start with "74".
		return !sProductId.startsWith("74");
	}

	/**
	 * @return true if the video call invitation can be canceled, else false
	 */
	public static boolean supportVideoInvitCancel() {
		// With "7900" this is true, because "7900" does not begin with "791".
		return !sProductId.startsWith("791");
	}

	/**
	 * @return true support deHu balance
	 */
	public static boolean supportDHBalance() {
		 return sProductId.startsWith("792");
	}

	/**
	 * 显示手持和免提音量调节UI
	 */
	public static boolean displayVolumeUI() {
		// With the default "7900" this is false, because the id does begin with "79".
		return !sProductId.startsWith("79");
	}

	/**
	 * 隐藏设置快捷键
	 */
	public static boolean hiddenSettingsShortcuts() {
		return sProductId.startsWith("7");
	}

	/**
	 * 支持 CSV 格式地址簿，(并非android的VCF)
	 */
	public static boolean supportTelvivikCSV() {
		return "7601".equals(sProductId) || "7401".equals(sProductId);
	}

	public static boolean isHotelProduct() {
		// Not cached, unlike the product id, so each call sees the current property value.
		return SystemProperties.getBoolean("ro.product.telvivik.hotel.enable", false);
	}

	public static String getMacAddress() {
		// The first result is cached even when it is "", because "" is not null, so a missing eth0
		// is never looked up again.
		if (sMacAddress == null)
			sMacAddress = getMacAddrInternal();
		return sMacAddress;
	}

	private static String getMacAddrInternal() {
		StringBuffer sb = new StringBuffer();
		try {
			NetworkInterface ni = NetworkInterface.getByName("eth0");
			byte[] macs = ni == null ? null : ni.getHardwareAddress();

			for (int i = 0; macs != null && i < macs.length; i++) {
				// Masking with 0xff keeps negative bytes in 0..255, so byte -1 becomes "ff" and
				// not "ffffffff"; single digits are padded, so 0x0a becomes "0a".
				String mac = Integer.toHexString(macs[i] & 0xff);
				if (mac.length() == 1) {
					mac = '0' + mac;
				}
				mac += ":"; // 冒号分割
				sb.append(mac);
			}
		} catch (SocketException e) {
			e.printStackTrace();
		}
		String mac = sb.toString();
		// Drops the colon appended after the last byte, leaving "aa:bb:cc:dd:ee:ff"; "" when eth0
		// or its address is missing.
		return mac.length() == 0 ? mac : mac.substring(0, mac.length() - 1);
	}

	public static String getVersion() {
		// Cached like the MAC address; a missing version file gives "", which is cached too.
		if (sVersion == null)
			sVersion = getVersionInternal();
		return sVersion;
	}

	/**
	 * get the version strings.
	 */
	private static String getVersionInternal() {
		String version = readVersion("/system/etc/mt/version.txt");
		if (version != null) {
			// Keeps the text after the first colon, so "ver:1.2" gives "1.2"; with no colon
			// indexOf returns -1, start becomes 0, and the whole string is kept.
			int start = version.indexOf(":") + ":".length();
			int end = version.length();
			version = version.substring(start, end);
		}
		return version;
	}

	private static String getMajorVersion() {
		String version = readVersion("/system/etc/mt/major.version");
		return version;
	}

	private static String getAndroidVersion() {
		String version = readVersion("/system/etc/mt/android.version");
		return version;
	}

	private static String getPlatformVersion() {
		String version = readVersion("/system/etc/mt/platform.version");
		return version;
	}

	private static String getDsVersion() {
		String version = readVersion("/system/etc/mt/ds.version");
		return version;
	}

	private static String getExtensionVersion() {
		String version = readVersion("/system/etc/mt/extension.version");
		return version;
	}

	/**
	 * read the version strings by reading the file.
	 */
	private static String readVersion(String filename) {
		// Returns "" when the file does not exist. Lines are joined with no separator, so line
		// breaks are lost. After an IOException it returns whatever was read before the error.
		String version = "";
		FileReader fr = null;
		BufferedReader br = null;
		StringBuffer sb = new StringBuffer();

		File file = new File(filename);
		if (file.exists()) {
			try {
				fr = new FileReader(file);
				br = new BufferedReader(fr);
				String str = "";
				while ((str = br.readLine()) != null) {
					sb.append(str);
				}
			} catch (IOException e) {
				e.printStackTrace();
			} finally {
				try {
					if (br != null)
						br.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			version = sb.toString();
		}

		return version;
	}
	
	public static String getHttpUserAgent(){
		// Stores the value in the static field on every call, replacing the previous one; "" when
		// the property is unset.
		sHttpAgent = SystemProperties.get("http.agent", "");
		Log.i("GlobalConfig", "getHttpUserAgent:sHttpAgent="+sHttpAgent);
		return sHttpAgent;
	}
	
	private GlobalConfig(){}

}

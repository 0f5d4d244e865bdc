package com.telvivik.config;

/**
 * Stand-in for the phone's SIP line manager. Lines are numbered from 1 and line n's protocol is
 * "sipn". Per-line answers are read from ConfigManager under "SIP CONFIG MODULE" / "SIP Line List",
 * items "SIPn <item>": "SIPn Enable Register" ("1" is on) and "SIPn Phone Number", the line's
 * shown name.
 */
public class SipManager {
	/** The phone's SIP line slots. */
	private static final int LINE_COUNT = 6;
	private static final SipManager sInstance = new SipManager();

	public static SipManager getInstance() {
		return sInstance;
	}

	public int getSipLineCount() {
		return LINE_COUNT;
	}

	public String getProtocolFromLine(int line) {
		return "sip" + line;
	}

	public int getLineFromProtocol(String protocol) {
		return Integer.parseInt(protocol.substring(3));
	}

	public boolean isRegisterEnabled(String protocol) {
		return "1".equals(getLineConfig(protocol, "Enable Register"));
	}

	public String getSipShowName(int line) {
		return getLineConfig(getProtocolFromLine(line), "Phone Number");
	}

	private String getLineConfig(String protocol, String item) {
		return ConfigManager.getInstance().getStringConfig("SIP CONFIG MODULE", "SIP Line List",
				protocol.toUpperCase() + " " + item);
	}
}

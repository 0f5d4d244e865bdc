package com.torvinor.mwi;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.telvivik.config.ConfigManager;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;

/**
 * Plays the phone's part for the tests and the start: its Settings app writing line config, and
 * its SIP stack starting MWIService with MWI intents.
 */
final class SipStack {
	static final String SIP_MODULE = "SIP CONFIG MODULE";
	static final String EUI_MODULE = "EUI CONFIG MODULE";
	static final String LINE_LIST = "SIP Line List";

	private final ServiceController<MWIService> mService;
	private int mStartId;

	/** Sets line n's registration on, its server, number and voicemail number ("" for none). */
	static void setLine(int line, String server, String number, String voicemail) {
		ConfigManager cm = ConfigManager.getInstance();
		String prefix = "SIP" + line + " ";
		cm.setStringConfig(SIP_MODULE, LINE_LIST, prefix + "Enable Register", "1");
		cm.setStringConfig(SIP_MODULE, LINE_LIST, prefix + "Register Addr", server);
		cm.setStringConfig(SIP_MODULE, LINE_LIST, prefix + "Phone Number", number);
		cm.setStringConfig(EUI_MODULE, LINE_LIST, prefix + "MWI Num", voicemail);
	}

	/** Creates MWIService; its static list and flag outlive a test in Robolectric's sandbox, so they start empty. */
	SipStack() {
		MWIService.msgList.clear();
		MWIService.isNotifyExists = false;
		mService = Robolectric.buildService(MWIService.class).create();
	}

	static Intent mwi(String protocol, String msg, String lable) {
		return new Intent().putExtra("protocol", protocol).putExtra("msg", msg).putExtra("lable", lable);
	}

	/** Starts the service with one MWI intent and waits until it and what it broadcast are handled. */
	void send(String protocol, String msg, String lable) {
		mService.withIntent(mwi(protocol, msg, lable)).startCommand(0, ++mStartId);
		drain();
	}

	static void drain() {
		for (Looper looper : ShadowLooper.getAllLoopers()) {
			if (looper != Looper.getMainLooper()) {
				shadowOf(looper).idle();
			}
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	MWIService service() {
		return mService.get();
	}

	void stop() {
		mService.destroy();
	}
}

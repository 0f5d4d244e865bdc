/*
 * Keeps a per-line list of voicemail-waiting counts and shows a single status-bar notification for
 * unread messages. Intents given to onStartCommand are queued to a background HandlerThread, where
 * handleMWIMessage passes a "new|old" count string to getMsg, which adds or updates that
 * protocol's map in the static msgList. handleMWIMessage then either broadcasts a refresh to an
 * open MWIActivity or posts the notification. SIP line list changes arrive through onUpdated,
 * which drops entries for lines that lost registration or whose server never sent an MWI message,
 * refreshes voicemail numbers and rebuilds mLineInfoMap.
 */
package com.torvinor.mwi;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Process;
import android.text.TextUtils;
import android.util.Log;

import com.telvivik.config.ConfigManager;
import com.telvivik.config.SipManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class MWIService extends Service implements ConfigManager.ModuleCallback {
	private static final String TAG = "MWIService";
	private Looper mServiceLooper;
	private ServiceHandler mServiceHandler;
	private static final boolean DEBUG = false;
	/**
	 * Each map holds the protocol, newCount and oldCount keys, plus linename and voicemail for sip
	 * lines; getMsg adds a map only when none already has that protocol.
	 */
	public static List<HashMap<String, String>> msgList = new ArrayList<HashMap<String, String>>();
	/**
	 * Set in onCreate and used by the notification methods to reach NotificationManager and
	 * resources.
	 */
	private static Context mContext = null;
	public static final String KEY_LINENAME = "linename";
	public static final String KEY_PROTOCOL = "protocol";
	public static final String KEY_NEWCOUNT = "newCount";
	public static final String KEY_OLDCOUNT = "oldCount";
	public static final String KEY_VOICEMAIL = "voicemail";
	/**
	 * Server addresses of lines that have delivered an MWI message; onUpdated keeps a known line's
	 * counts only while its current server is in this list.
	 */
	private static List<String> mMwiServerList = new ArrayList<String>();
	/**
	 * Set from the most recent msg that contains '|', and passed to notifyUnread, so the
	 * notification shows that count.
	 */
	private String currNewCount = null;
	/**
	 * True while notification 131 is posted; cleared by removeNotify, or by notifyUnread when the
	 * count is "0".
	 */
	public static boolean isNotifyExists = false;
	/**
	 * Set by getMsg when a notification is due; handleMWIMessage reads and resets it only when no
	 * activity instance exists.
	 */
	private boolean isNotify = false;
	private String mNotifyProtocol;
	/**
	 * Protocol to server and number snapshot, rebuilt from config by resetLineInfoMap.
	 */
	private HashMap<String, LineInfo> mLineInfoMap = new HashMap<String, LineInfo>();

	@Override
	public void onCreate() {
		super.onCreate();
		mContext = this;
		// A background looper handles intents one at a time in arrival order, so getMsg updates
		// never overlap one another.
		HandlerThread thread = new HandlerThread("MWIService", Process.THREAD_PRIORITY_BACKGROUND);
		thread.start();

		this.mServiceLooper = thread.getLooper();
		this.mServiceHandler = new ServiceHandler(this.mServiceLooper);
		
		ConfigManager.getInstance().addModuleCallback(this);
		resetLineInfoMap();
	}

	private void resetLineInfoMap() {
		SipManager sm = SipManager.getInstance();
		int N = sm.getSipLineCount();
		for(int i = 1; i <= N; i++) {
			String protocol = sm.getProtocolFromLine(i);
			String number = getPhoneNumber(i);
			String server = getServerAddress(i);
			LineInfo line = new LineInfo(server, number);
			mLineInfoMap.put(protocol, line);
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		ConfigManager.getInstance().removeModuleCallback(this);
		// Quitting the looper ends the handler thread, and any intents still queued are not
		// handled.
		mServiceLooper.quit();
	}

	@Override
	public void onUpdated(String module, String submodule) {
		if(("SIP CONFIG MODULE".equals(module) && "SIP Line List".equals(submodule)) 
				|| ("EUI CONFIG MODULE".equals(module) && "SIP Line List".equals(submodule))) {
			String removed = null;
			// Iterates over a copy because removeMsg deletes from msgList inside the loop; the
			// maps themselves are shared, so the map put below edits the stored entry.
			ArrayList<HashMap<String, String>> tmpList = new ArrayList<HashMap<String, String>>();
			tmpList.addAll(msgList);
			for(int i = 0; i < tmpList.size(); i++) {
				HashMap<String, String> map = tmpList.get(i);
				String protocol = map.get(KEY_PROTOCOL);
				SipManager sm = SipManager.getInstance();
				if(!sm.isRegisterEnabled(protocol)) {
					removeMsg(msgList, protocol);
					// Only the last removed protocol is remembered, and it is what the
					// notification check and the refresh broadcast use.
					removed = protocol;
					continue;
				}
				
				LineInfo previousLine = mLineInfoMap.get(protocol);
				String number = getPhoneNumber(protocol);
				String server = getServerAddress(protocol);
				// A line that is not yet in mLineInfoMap keeps its entry. A known line keeps its
				// counts only if its current server has sent an MWI message before.
				if(previousLine != null) {
					if(mMwiServerList.size() > 0 && mMwiServerList.contains(server)) {
						// Do nothing. 
					} else {
						removed = protocol;
						Log.i(TAG, "onUpdated line server or number changed " + protocol);
						
						removeMsg(msgList, protocol);
					}
				}
				
				LineInfo line = new LineInfo(server, number);
				mLineInfoMap.put(protocol, line);
				
				int l = sm.getLineFromProtocol(protocol);
				// Example: protocol "sip2" with MWI number "8000" stores "sip2:8000"; a null or
				// empty number stores "unknown".
				String vmNumber = settingVoiceMailNumber(l);
				String vmNumberWithProtocol = (vmNumber == null || (vmNumber.length() == 0) ? "unknown" : (protocol + ":" + vmNumber));
				map.put(KEY_VOICEMAIL, vmNumberWithProtocol);
			}
			// TextUtils.equals treats two nulls as equal, so with nothing removed and no recorded
			// notification protocol this branch still runs.
			if(TextUtils.equals(removed, mNotifyProtocol)) {
				isNotifyExists = false;
				removeNotify();
			}
			showAll();
			MWIApp app = (MWIApp) getApplicationContext();
			// The activity is told to reload only when a line was removed and the activity is the
			// task root.
			if (app.getMWIActivityInstance() != null && removed != null) {
				if (app.getMWIActivityInstance().isTaskRoot()) {
					Intent i = new Intent("com.torvinor.mwi.ACTION_REFRESH");
					i.putExtra("protocol", removed);
					sendBroadcast(i);
				}
			}
			
			// Rebuilt after the loop, so the next update compares against the current config.
			resetLineInfoMap();
		}
	}
	
	public int onStartCommand(Intent intent, int flags, int startId) {
		// The intent rides in obj for the handler thread; handleMessage does not read the startId
		// placed in arg1.
		Message msg = this.mServiceHandler.obtainMessage();
		msg.arg1 = startId;
		msg.obj = intent;
		this.mServiceHandler.sendMessage(msg);

		// If the process is killed, the service is not restarted until a new intent arrives.
		return START_NOT_STICKY;
	}

	/**
	 * Expects the extras protocol, msg ("new|old") and lable ("1" clears the line). Example:
	 * "sip1", "3|5", "0" on an unknown line creates an entry with newCount 3 and oldCount 5; if no
	 * notification is posted and no activity is open, a notification showing 3 follows.
	 */
	public void handleMWIMessage(Intent intent) {
		if (null != intent) {
			String protocol = intent.getStringExtra("protocol");
			String msg = intent.getStringExtra("msg");
			String lable = intent.getStringExtra("lable");
			if(protocol == null || protocol.length() == 0) return;
			if(msg == null || msg.length() == 0) return;
			// A clear for a line without stored messages is ignored
			if (!isExists(protocol) && (msg.equals("0") && lable.equals("1"))) {
				return;
			}

			// The returned name is empty unless getMsg looked up a sip line name.
			String name = getMsg(protocol, msg, lable);
			MWIApp app = (MWIApp) getApplicationContext();
			if (app.getMWIActivityInstance() != null) {
				if (app.getMWIActivityInstance().isTaskRoot()) {
					Intent i = new Intent("com.torvinor.mwi.ACTION_REFRESH");
					i.putExtra("protocol", protocol);
					sendBroadcast(i);
				}
			} else if(isNotify) {
				isNotify = false;
				if (name == null || (name.length() == 0)) {
					name = protocol;
				}
				mNotifyProtocol = protocol;
				// Receives the count just parsed; when that is "0", for example a stored "2"
				// dropping to "0", notifyUnread cancels instead of posting.
				notifyUnread(name, currNewCount);
			}
			String serverAddress = getServerAddress(protocol);
			// The server is recorded even for a clear message, which lets onUpdated keep this
			// line's counts later.
			if(!mMwiServerList.contains(serverAddress)) {
				mMwiServerList.add(serverAddress);
			}
		}
	}

	private String convertProtocol(String protocol) {
		String s = "";
		if ((protocol != null) && (protocol.length() != 0)) {
			if (protocol.startsWith("sip")) {
				int line = Integer.parseInt(protocol.substring(3));
				line++;
				s = "sip" + Integer.toString(line);
			}
		}
		return s;
	}

	@Override
	public IBinder onBind(Intent arg0) {
		return null;
	}

	/**
	 * Runs on the HandlerThread's looper, so MWI intents are handled off the main thread.
	 */
	private final class ServiceHandler extends Handler {
		public ServiceHandler(Looper looper) {
			super(looper);
		}

		public void handleMessage(Message msg) {
			Intent intent = (Intent) msg.obj;
			if (null != intent) {
				try {
					MWIService.this.handleMWIMessage(intent);
				} catch (NumberFormatException e) {
					// A non-numeric count or line drops the intent; the thread goes on with the next.
				}
			}

		}
	}

	private boolean isNotify(String protocol) {
		boolean result = false;
		String value = getNewCountByProtocol(protocol);
		if (!value.equals(currNewCount)) {
			result = true;
		}
		return result;
	}

	private String getNewCountByProtocol(String protocol) {
		String newCount = "";
		if (msgList.size() == 0) {
			return newCount;
		}
		for (int i = 0; i < msgList.size(); i++) {
			if (msgList.get(i).get("protocol").equals(protocol)) {
				newCount = msgList.get(i).get("newCount");
			}
		}
		return newCount;
	}

	private String getMsg(String protocol, String msg, String lable) {
		MWIApp applicationContext = (MWIApp) getApplicationContext();
		String newCount = "";
		String oldCount = "";
		String name = "";
		boolean update = false;
		int position = 0;
		HashMap<String, String> map = new HashMap<String, String>();
		if ((msg != null) && (msg.length() != 0)) {
			// Example: "3|5" gives pos 1, newCount "3" and oldCount "5". Without a '|' both stay
			// empty, yet a new entry is still stored.
			int pos = msg.indexOf('|');
			if (pos != -1) {
				newCount = msg.substring(0, pos);
				currNewCount = newCount;
				// The result is discarded; the parse only rejects a non-numeric new count by
				// throwing NumberFormatException, which handleMessage catches, so msgList is not
				// touched. currNewCount has already taken the bad value.
				Integer.parseInt(newCount);
				oldCount = msg.substring(pos + 1);
			}
		}

		String vmNumberWithProtocol;
		if (!isExists(protocol)) {
			map.put("protocol", protocol);
			map.put("newCount", newCount);
			map.put("oldCount", oldCount);
			if (protocol.startsWith("sip")) {
				if (lable.equals("0")) {
					// The digits after "sip" give the line, so "sip2" gives 2; a non-numeric
					// suffix throws and the intent is dropped.
					int line = Integer.valueOf(protocol.substring(3));
					SipManager sm = SipManager.getInstance();
					ConfigManager cm = ConfigManager.getInstance();
					// The name comes from a fixed key without a line prefix; the line's show name
					// is used only when that value is empty.
					name = cm.getStringConfig("SIP CONFIG MODULE", "SIP Line List", "Register Addr");
					if (TextUtils.isEmpty(name)) {
						name = sm.getSipShowName(line);
					}
					map.put("linename", name);
					String vmNumber = settingVoiceMailNumber(line);
					vmNumberWithProtocol = (vmNumber == null || (vmNumber.length() == 0) ? "unknown" : (protocol + ":" + vmNumber));

					map.put("voicemail", vmNumberWithProtocol);
				}
			}

			msgList.add(map);
			showAll();

			// A new line raises a notification only for a nonzero count while none is posted.
			if ((!isNotifyExists) && (!TextUtils.isEmpty(newCount)) && (!newCount.equals("0"))) {
				isNotify = true;
			}

		} else {
			for (int i = 0; i < msgList.size(); i++) {
				String mProtocol = msgList.get(i).get("protocol");
				if (TextUtils.isEmpty(mProtocol)) {
					continue;
				}
				if (mProtocol.equals(protocol)) {
					// A clear cancels the notification and removes every entry for the protocol,
					// then scanning goes on.
					if (lable.equals("1")) {
						removeNotify();
						removeMsg(msgList, mProtocol);
						continue;
					}
					position = i;
					map.put("protocol", msgList.get(i).get("protocol"));

					String mNewCount = msgList.get(i).get("newCount");
					// A change is detected only against a non-empty stored count. Example: a
					// stored "2" and a new "4" stores "4" and sets isNotify; a stored "" with a
					// new "3" keeps "".
					if ((!TextUtils.isEmpty(mNewCount)) && (!mNewCount.equals(newCount))) {
						update = true;
						isNotify = true;
						map.put("newCount", newCount);
					} else {
						map.put("newCount", msgList.get(i).get("newCount"));
						// An unchanged count re-notifies only when no notification is showing and
						// the count is nonzero.
						if ((!isNotifyExists) && (!TextUtils.isEmpty(newCount)) && (!newCount.equals("0"))) {
							isNotify = true;
						}
					}

					String mOldCount = msgList.get(i).get("oldCount");
					if ((!TextUtils.isEmpty(mOldCount)) && (!mOldCount.equals(oldCount))) {
						update = true;
						map.put("oldCount", oldCount);
					} else {
						map.put("oldCount", msgList.get(i).get("oldCount"));
					}

					if (protocol.startsWith("sip")) {
						int line = Integer.valueOf(protocol.substring(3));
						String vmNumber = settingVoiceMailNumber(line);
						SipManager sm = SipManager.getInstance();
						ConfigManager cm = ConfigManager.getInstance();
						name = cm.getStringConfig("SIP CONFIG MODULE", "SIP Line List", "Register Addr");
						if (TextUtils.isEmpty(name)) {
							name = sm.getSipShowName(line);
						}
						vmNumberWithProtocol = (vmNumber == null || (vmNumber.length() == 0) ? "unknown"
								: (protocol + ":" + vmNumber));

						if (!vmNumberWithProtocol.equals(msgList.get(i).get("voicemail"))) {
							update = true;
							map.put("voicemail", vmNumberWithProtocol);
						} else {
							map.put("voicemail", msgList.get(i).get("voicemail"));
						}

						if (!name.equals(msgList.get(i).get("linename"))) {
							update = true;
							map.put("linename", name);
						} else {
							map.put("linename", msgList.get(i).get("linename"));
						}
					}

					// A fresh map replaces the stored one at its original index, and only when
					// some field changed.
					if (update) {
						msgList.set(position, map);
						showAll();
					}
				}
			}
		}
		return name;
	}

	private boolean isExists(String protocol) {
		if (msgList.size() == 0) {
			return false;
		}
		for (int i = 0; i < msgList.size(); i++) {
			// Matches with case-sensitive equals, while removeMsg matches ignoring case.
			if (msgList.get(i).get("protocol").equals(protocol)) {
				return true;
			}
		}
		return false;
	}

	private void showAll() {
		if (msgList.size() == 0) {
			return;
		}
		for (int i = 0; i < msgList.size(); i++) {
		}
	}

	private String settingVoiceMailNumber(int line) {
		ConfigManager cm = ConfigManager.getInstance();
		String voicemailKey = "SIP" + Integer.toString(line) + " MWI Num";
		String voicemail = cm.getStringConfig("EUI CONFIG MODULE", "SIP Line List", voicemailKey);
		return voicemail;
	}

	/**
	 * Uses the fixed id 131, so each post replaces the previous one and cancel removes it. A "0"
	 * count cancels only when one is posted.
	 */
	private void notifyUnread(String linename, String newCount) {
		NotificationManager manager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
		if (newCount.equals("0")) {
			if (isNotifyExists) {
				manager.cancel(131);
				isNotifyExists = false;
			}
		} else {
			Notification mNotification = new Notification();
			mNotification.defaults = Notification.DEFAULT_SOUND;
			// FLAG_AUTO_CANCEL removes the notification when the user taps it.
			mNotification.flags = Notification.FLAG_AUTO_CANCEL;
			mNotification.tickerText = linename + getString(R.string.notification_title);
			mNotification.icon = R.drawable.notify_icon;
			Intent intent = new Intent(mContext, MWIActivity.class);
			// NEW_TASK is needed to start an activity from a service context.
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
			// The existing PendingIntent takes this intent's extras.
			PendingIntent pi = PendingIntent.getActivity(mContext, 1, intent, PendingIntent.FLAG_UPDATE_CURRENT);
			String description;
			// "1" selects the singular string resource, and any other count the plural one; both
			// are formatted with newCount.
			if (newCount.equals("1"))
				description = mContext.getString(R.string.notification_multiple, newCount);
			else {
				description = mContext.getString(R.string.notification_multiples, newCount);
			}

			mNotification.setLatestEventInfo(mContext, linename + getString(R.string.notification_title), description, pi);

			// Marking the notification as posted stops getMsg from setting isNotify again for an
			// unchanged count.
			isNotifyExists = true;
			manager.notify(131, mNotification);
			notifyLight(true);
		}
	}
	
	public static void notifyLight(boolean value) {
	}

	/**
	 * Clears the posted flag and mNotifyProtocol unconditionally, even when nothing was shown.
	 */
	private void removeNotify() {
		NotificationManager manager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
		manager.cancel(131);
		isNotifyExists = false;
		
		notifyLight(false);
		
		mNotifyProtocol = null;
	}

	private String getPhoneNumber(int line) {
		ConfigManager cm = ConfigManager.getInstance();
		String item = getItemKey(line, "Phone Number");
		String number = cm.getStringConfig("SIP CONFIG MODULE", "SIP Line List", item);
		return number;
	}

	/**
	 * Builds the key from the protocol, so "sip1" reads "SIP1 Phone Number".
	 */
	private String getPhoneNumber(String protocol) {
		ConfigManager cm = ConfigManager.getInstance();
		String item = protocol.toUpperCase() + " " + "Phone Number";
		String number = cm.getStringConfig("SIP CONFIG MODULE", "SIP Line List", item);
		return number;
	}

	private String getServerAddress(int line) {
		ConfigManager cm = ConfigManager.getInstance();
		String item = getItemKey(line, "Register Addr");
		String server = cm.getStringConfig("SIP CONFIG MODULE", "SIP Line List", item);
		return server;
	}

	private String getServerAddress(String protocol) {
		ConfigManager cm = ConfigManager.getInstance();
		String item = protocol.toUpperCase() + " " + "Register Addr";
		String server = cm.getStringConfig("SIP CONFIG MODULE", "SIP Line List", item);
		return server;
	}

	private String getItemKey(int line, String item) {
		SipManager sm = SipManager.getInstance();
		String protocol = sm.getProtocolFromLine(line);
		if(!TextUtils.isEmpty(protocol)) {
			protocol = protocol.toUpperCase();
			item = protocol + " " + item;
		}
		return item;
	}

	private class LineInfo {
		String number;
		String server;
		
		public LineInfo(String server, String number) {
			this.server = server;
			this.number = number;
		}
	}

	/**
	 * Matches are collected first and removed afterwards, so deleting does not shift the indexes
	 * the scan uses. List.remove compares maps by content, and each call removes one of the equal
	 * maps, so every collected entry is removed.
	 */
	private void removeMsg(List<HashMap<String, String>> mapList, String protocol) {
		ArrayList<HashMap<String, String>> removeList = new ArrayList<HashMap<String, String>>();
		for(int i = 0; i < mapList.size(); i++) {
			HashMap<String, String> map = mapList.get(i);
			String mprotocol = map.get(KEY_PROTOCOL);
			if(protocol.equalsIgnoreCase(mprotocol)) {
				removeList.add(map);
			}
		}
		for(int i = 0; i < removeList.size(); i++) {
			mapList.remove(removeList.get(i));
		}
	}
}

package com.torvinor.mwi;

import static com.torvinor.mwi.SipStack.EUI_MODULE;
import static com.torvinor.mwi.SipStack.LINE_LIST;
import static com.torvinor.mwi.SipStack.SIP_MODULE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import com.telvivik.config.ConfigManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;

import java.util.HashMap;

@RunWith(RobolectricTestRunner.class)
public class MWIServiceTest {
	private SipStack phone;
	private ShadowNotificationManager notifications;

	@Before
	public void setUp() {
		SipStack.setLine(1, "pbx-a.example", "1001", "8000");
		SipStack.setLine(2, "pbx-b.example", "1002", "");
		phone = new SipStack();
		Context context = RuntimeEnvironment.getApplication();
		notifications = shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE));
	}

	@After
	public void tearDown() {
		phone.stop();
	}

	/**
	 * Fields are compared as strings. The voicemail target is "protocol:number", such as
	 * "sip1:8000", or "unknown" for a line with no voicemail number.
	 */
	private static void assertEntry(int i, String protocol, String newCount, String oldCount, String name, String voicemail) {
		HashMap<String, String> entry = MWIService.msgList.get(i);
		assertEquals(protocol, entry.get(MWIService.KEY_PROTOCOL));
		assertEquals(newCount, entry.get(MWIService.KEY_NEWCOUNT));
		assertEquals(oldCount, entry.get(MWIService.KEY_OLDCOUNT));
		assertEquals(name, entry.get(MWIService.KEY_LINENAME));
		assertEquals(voicemail, entry.get(MWIService.KEY_VOICEMAIL));
	}

	private Notification unread() {
		// Returns null when nothing is posted under this id.
		return notifications.getNotification(131);
	}

	@Test
	public void mwiIntakeKeepsOneEntryPerLine() {
		phone.send("sip1", "3|5", "0");
		phone.send("sip2", "2|0", "0");
		// A second message for sip1 updates its entry in place, keeping index 0 and not appending,
		// so it now holds new 4 and old 6.
		phone.send("sip1", "4|6", "0");

		assertEquals(2, MWIService.msgList.size());
		assertEntry(0, "sip1", "4", "6", "1001", "sip1:8000");
		assertEntry(1, "sip2", "2", "0", "1002", "unknown");
	}

	@Test
	public void nonNumericNewCountThrowsBeforeTheListChanges() {
		phone.send("sip1", "3|5", "0");
		try {
			// Called directly, handleMWIMessage lets the NumberFormatException from "x" escape,
			// and the list still holds only sip1's entry, so the parse fails before anything is
			// stored.
			phone.service().handleMWIMessage(SipStack.mwi("sip2", "x|1", "0"));
			fail();
		} catch (NumberFormatException expected) {
		}
		assertEquals(1, MWIService.msgList.size());

		// Sent by the SIP stack, it is dropped and the service goes on with the next intent.
		phone.send("sip2", "x|1", "0");
		phone.send("sip2", "2|0", "0");
		assertEquals(2, MWIService.msgList.size());
	}

	@Test
	public void unreadNotificationFollowsTheNewCount() {
		// A first message without counts posts nothing.
		phone.send("sip2", "2", "0");
		assertNull(unread());

		phone.send("sip1", "3|5", "0");
		Notification notification = unread();
		// The ticker is the line name plus " Voicemail". The text follows the new count: 3 gives
		// "3 new messages", 1 gives "1 new message", and 0 cancels the notification.
		assertEquals("1001 Voicemail", notification.tickerText.toString());
		assertEquals("3 new messages", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		// Tapping the notification opens MWIActivity.
		assertEquals(MWIActivity.class.getName(),
				shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());

		phone.send("sip1", "1|5", "0");
		assertEquals("1 new message", unread().extras.getCharSequence(Notification.EXTRA_TEXT).toString());

		phone.send("sip1", "0|5", "0");
		assertNull(unread());
	}

	@Test
	public void aNewLineNotifiesOnlyWhileNoNotificationShows() {
		phone.send("sip1", "3|5", "0");
		phone.send("sip2", "2|0", "0");
		// sip2 arrives while sip1's notification is showing, so the ticker still names 1001.
		assertEquals("1001 Voicemail", unread().tickerText.toString());

		// Once a clear has cancelled it, a new line posts again.
		phone.send("sip1", "0", "1");
		// After sip1 is cleared, sending it again with "1|0" posts a fresh notification with 1 new
		// message.
		phone.send("sip1", "1|0", "0");
		assertEquals("1 new message", unread().extras.getCharSequence(Notification.EXTRA_TEXT).toString());
	}

	@Test
	public void clearRemovesTheLineAndCancelsTheNotification() {
		phone.send("sip1", "3|5", "0");
		phone.send("sip2", "2|0", "0");

		// lable "1" removes sip1's entry, shifting sip2 to index 0, and cancels the notification.
		phone.send("sip1", "0", "1");
		assertEquals(1, MWIService.msgList.size());
		assertEquals("sip2", MWIService.msgList.get(0).get(MWIService.KEY_PROTOCOL));
		assertNull(unread());

		// A clear for a line with no entry is ignored.
		phone.send("sip1", "0", "1");
		assertEquals(1, MWIService.msgList.size());
	}

	@Test
	public void configChangeDropsLinesAndRefreshesVoicemail() {
		phone.send("sip1", "3|5", "0");
		phone.send("sip2", "2|0", "0");
		ConfigManager cm = ConfigManager.getInstance();

		cm.setStringConfig(EUI_MODULE, LINE_LIST, "SIP2 MWI Num", "8002");
		assertEntry(1, "sip2", "2", "0", "1002", "sip2:8002");

		// The notification stays while the line it was shown for stays.
		cm.setStringConfig(SIP_MODULE, LINE_LIST, "SIP2 Enable Register", "0");
		assertEquals(1, MWIService.msgList.size());
		assertEquals("sip1", MWIService.msgList.get(0).get(MWIService.KEY_PROTOCOL));
		assertEquals("1001 Voicemail", unread().tickerText.toString());

		// A server that has sent no MWI drops its line.
		cm.setStringConfig(SIP_MODULE, LINE_LIST, "SIP1 Register Addr", "pbx-new.example");
		// Once the list is empty, the unread notification is cancelled too.
		assertEquals(0, MWIService.msgList.size());
		assertNull(unread());
	}
}

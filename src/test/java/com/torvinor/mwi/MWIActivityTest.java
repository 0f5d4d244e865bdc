package com.torvinor.mwi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.telvivik.config.ConfigManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class MWIActivityTest {
	private SipStack phone;

	@Before
	public void setUp() {
		SipStack.setLine(1, "pbx-a.example", "1001", "8000");
		SipStack.setLine(2, "pbx-b.example", "1002", "");
		SipStack.setLine(3, "pbx-c.example", "1003", "");
		phone = new SipStack();
		// msg carries new|old counts, so "3|5" gives new 3 and old 5, which the 1001 row later
		// shows as old "5" and new "3".
		phone.send("sip1", "3|5", "0");
		phone.send("sip2", "2|0", "0");
	}

	@After
	public void tearDown() {
		phone.stop();
	}

	private static MWIActivity open() {
		// setup() takes the activity through create, start and resume, so its rows already exist
		// when this returns.
		return Robolectric.buildActivity(MWIActivity.class).setup().get();
	}

	private static LinearLayout rows(MWIActivity activity) {
		return (LinearLayout) activity.findViewById(R.id.childlayout);
	}

	private static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	private static void assertRow(View row, String name, String oldCount, String newCount, int dialImage) {
		assertEquals(name, text(row, R.id.sipline));
		assertEquals(oldCount, text(row, R.id.oldcount));
		assertEquals(newCount, text(row, R.id.newcount));
		// The dial button's image is identified by the resource its background was created from,
		// which is how listen is told from unable_listen.
		assertEquals(dialImage, shadowOf(row.findViewById(R.id.dial).getBackground()).getCreatedFromResId());
	}

	private static AlertDialog dialogForRow(MWIActivity activity, int row) {
		rows(activity).getChildAt(row).findViewById(R.id.dial).performClick();
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	@Test
	public void listShowsARowPerNamedLineAndAcknowledges() {
		// Line 4 has no number, so its entry has no name and no row.
		phone.send("sip4", "1|0", "0");
		// The MWI intake sets the flag, and opening the screen clears it, as asserted just after.
		assertTrue(MWIService.isNotifyExists);

		ActivityController<MWIActivity> screen = Robolectric.buildActivity(MWIActivity.class).setup();
		MWIActivity activity = screen.get();
		assertFalse(MWIService.isNotifyExists);
		assertSame(activity, MWIApp.getInstance().getMWIActivityInstance());
		LinearLayout rows = rows(activity);
		// Rows follow msgList order, sip1 then sip2.
		assertEquals(2, rows.getChildCount());
		assertRow(rows.getChildAt(0), "1001", "5", "3", R.drawable.listen);
		assertRow(rows.getChildAt(1), "1002", "0", "2", R.drawable.unable_listen);

		screen.destroy();
		// After destroy the activity's phone-state listener is gone, so TelephonyManager reports
		// LISTEN_NONE.
		assertEquals(PhoneStateListener.LISTEN_NONE, shadowOf(activity.getSystemService(TelephonyManager.class)).getEventFlags());
	}

	@Test
	public void refreshAddsUpdatesAndRemovesRows() {
		MWIActivity activity = open();
		LinearLayout rows = rows(activity);

		// send drains every looper, so the refresh reaches the open screen before the asserts, and
		// a new line's row is appended at the end.
		phone.send("sip3", "1|4", "0");
		assertEquals(3, rows.getChildCount());
		assertRow(rows.getChildAt(2), "1003", "4", "1", R.drawable.unable_listen);

		phone.send("sip1", "7|5", "0");
		assertRow(rows.getChildAt(0), "1001", "5", "7", R.drawable.listen);

		phone.send("sip2", "0", "1");
		assertEquals(2, rows.getChildCount());
		assertEquals("1003", text(rows.getChildAt(1), R.id.sipline));

		// A config change that drops a line tells the open screen.
		ConfigManager.getInstance().setStringConfig(SipStack.SIP_MODULE, SipStack.LINE_LIST, "SIP3 Enable Register", "0");
		SipStack.drain();
		assertEquals(1, rows.getChildCount());
		assertEquals("1001", text(rows.getChildAt(0), R.id.sipline));
	}

	@Test
	public void dialButtonCallsTheVoicemailNumber() {
		MWIActivity activity = open();
		rows(activity).getChildAt(0).findViewById(R.id.dial).performClick();

		Intent call = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_CALL_PRIVILEGED, call.getAction());
		assertEquals("sip:8000", call.getDataString());
		assertEquals(1, call.getIntExtra("line", 0));
		assertFalse(call.getBooleanExtra("is_video", true));
		assertFalse(activity.isFinishing());
	}

	@Test
	public void withoutVoicemailTheDialogOffersSettingsOrDial() {
		MWIActivity activity = open();

		shadowOf(dialogForRow(activity, 1)).clickOnItem(0);
		Intent settings = shadowOf(activity).getNextStartedActivity();
		assertEquals("com.telvivik.settings.CallAccountSettings", settings.getAction());
		assertEquals("com.telvivik.settings.Settings", settings.getComponent().getClassName());
		assertEquals("MWI Num", settings.getStringExtra("item"));
		assertEquals("SIP2", settings.getStringExtra("tag"));
		assertFalse(activity.isFinishing());

		shadowOf(dialogForRow(activity, 1)).clickOnItem(1);
		Intent dial = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_DIAL, dial.getAction());
		assertEquals("sip", dial.getData().getScheme());
		assertEquals(2, dial.getIntExtra("line", 0));
		assertTrue(activity.isFinishing());
	}

	@Test
	public void dialogClosesOnCancelAndItsKeys() {
		MWIActivity activity = open();

		AlertDialog dialog = dialogForRow(activity, 1);
		// The "1" key leaves the dialog showing, and Enter dismisses it.
		dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_1));
		assertTrue(dialog.isShowing());
		dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
		assertFalse(dialog.isShowing());

		dialog = dialogForRow(activity, 1);
		// The negative button dismisses the dialog. drain lets the dismissal run, and no activity
		// is started.
		dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		SipStack.drain();
		assertFalse(dialog.isShowing());
		assertNull(shadowOf(activity).getNextStartedActivity());
	}

	@Test
	public void oneLineWithVoicemailIsCalledAtOnce() {
		phone.send("sip1", "0", "1");
		MWIActivity withoutVoicemail = open();
		assertNull(shadowOf(withoutVoicemail).getNextStartedActivity());
		assertFalse(withoutVoicemail.isFinishing());

		phone.send("sip2", "0", "1");
		phone.send("sip1", "3|5", "0");
		MWIActivity activity = open();
		Intent call = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_CALL_PRIVILEGED, call.getAction());
		assertEquals("sip:8000", call.getDataString());
		assertTrue(activity.isFinishing());
	}
}

package com.torvinor.mwi;

import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The start (README): plays the phone's part on Robolectric. It sets two SIP lines, sends
 * MWIService the MWI intents a SIP stack sends, prints the notification the app posts, then opens
 * MWIActivity and prints each row it shows.
 */
@RunWith(RobolectricTestRunner.class)
public class MWIStart {
	private static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	@Test
	public void run() {
		SipStack.setLine(1, "pbx-a.example", "1001", "8000");
		SipStack.setLine(2, "pbx-b.example", "1002", "");
		SipStack phone = new SipStack();
		phone.send("sip1", "3|5", "0");
		phone.send("sip2", "1|2", "0");

		MWIService service = phone.service();
		NotificationManager manager = (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification unread = shadowOf(manager).getNotification(131);
		System.out.println("Notification: " + unread.tickerText + ": "
				+ unread.extras.getCharSequence(Notification.EXTRA_TEXT));

		MWIActivity activity = Robolectric.buildActivity(MWIActivity.class).setup().get();
		LinearLayout rows = (LinearLayout) activity.findViewById(R.id.childlayout);
		for (int i = 0; i < rows.getChildCount(); i++) {
			View row = rows.getChildAt(i);
			int dialImage = shadowOf(row.findViewById(R.id.dial).getBackground()).getCreatedFromResId();
			System.out.println("Row: line " + text(row, R.id.sipline) + ", old " + text(row, R.id.oldcount)
					+ ", new " + text(row, R.id.newcount) + ", dial button "
					+ activity.getResources().getResourceEntryName(dialImage));
		}
		phone.stop();
	}
}

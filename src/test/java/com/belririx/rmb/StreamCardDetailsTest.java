/*
 * Checks that tapping parts of the stream's cards starts the matching detail screens, and that
 * each one shows the expected text. opens() checks the intent's class, builds that activity and
 * waits for the text. Two pages are loaded first so every card used is present. Last, a message is
 * removed from its screen, and the result is handed back to the stream, which then drops the card.
 */
package com.belririx.rmb;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import java.util.concurrent.Callable;

import android.app.Activity;
import android.content.Intent;

import com.actionbarsherlock.view.Menu;

import net.dorrilin.common.AccountAssignment;
import net.dorrilin.common.AccountClass;
import net.dorrilin.common.CalendarEventDetail;
import net.dorrilin.common.OrganizationInfo;

import org.junit.Test;
import org.robolectric.Robolectric;

/** What the stream's cards open. */
public class StreamCardDetailsTest extends StreamTestBase {

	/** Starts the screen the intent names, which must be screen, and waits until it shows text. */
	<T extends Activity> T opens(Class<T> screen, Intent intent, String text) throws Exception {
		// The intent must name this screen's class, so a card that opens the wrong screen fails
		// here.
		assertEquals(screen.getName(), intent.getComponent().getClassName());
		T opened = Robolectric.buildActivity(screen, intent).setup().get();
		waitForText(opened.getWindow().getDecorView(), text);
		return opened;
	}

	@Test
	public void cardsOpenTheirDetails() throws Exception {
		followAll();
		start();
		waitStored(list.getAdapter().getCount());
		scrollToEnd();
		// The second page is stored too before the cards are tapped.
		waitStored(list.getAdapter().getCount());

		opens(ArticleViewPager.class, click("feedEntries - 9003", R.id.stream_post_text), "Science fair winners");
		String assignment = screenText(opens(AccountAssignment.class, click("alerts - 8501", R.id.stream_alert_body),
				"Chapter 4 review").getWindow().getDecorView());
		// The assignment opened from an alert must show neither a score nor "algebra2".
		assertFalse(assignment, assignment.contains("Score") || assignment.contains("algebra2"));
		opens(AccountClass.class, click("alerts - 8502", R.id.stream_alert_body), "English 10");
		opens(CalendarEventDetail.class, click("calendarEvents - 502-1", R.id.stream_calendar_detail_view),
				"Parent-Teacher Conferences");
		// Status cards are found by organization name, since their ids are not known in advance.
		opens(OrganizationInfo.class, click(status("Late Start"), R.id.stream_org_status_rect), "Maple Elementary");
		opens(Directory.class, click(status("Open"), R.id.stream_org_status_more), "Cedar Middle School");

		Intent open = click("messages - 8003", R.id.stream_message_subject);
		final MessageViewPager message = opens(MessageViewPager.class, open, "Parent-teacher conferences");
		// Menu.FIRST is the item that removes the message and finishes its screen.
		shadowOf(message).clickMenuItem(Menu.FIRST);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return message.isFinishing();
			}
		});
		// The result is handed to the stream by hand, with the code and intent the message screen
		// set.
		shadowOf(stream).receiveResult(open, shadowOf(message).getResultCode(), shadowOf(message).getResultIntent());
		// After that result the message card is no longer in the list.
		assertEquals(-1, position("messages - 8003"));
	}
}

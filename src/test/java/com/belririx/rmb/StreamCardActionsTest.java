/*
 * Exercises the buttons on the stream's cards through StreamTestBase. Once every source is
 * followed and the first page is stored, it clicks share, email, calendar, image, video and
 * attachment views and checks the intents they start. It also checks that an audio row starts a
 * MediaPlayer. The shadow player is given a fixed duration so that playback can start.
 */
package com.belririx.rmb;

import static org.junit.Assert.*;

import java.io.File;
import java.util.concurrent.Callable;

import android.content.Intent;
import android.media.MediaPlayer;
import android.widget.ListView;

import org.junit.Test;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/** The actions of the stream's cards. */
public class StreamCardActionsTest extends StreamTestBase {
	/**
	 * Set by the create listener when the audio row builds its player.
	 */
	MediaPlayer played;

	/**
	 * Checks that the intent is a chooser and returns the intent it wraps.
	 */
	static Intent chosen(Intent chooser) {
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		return (Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT);
	}

	/** Taps the first attachment of the message card and returns what opens it. */
	Intent openAttachment(String id) throws Exception {
		ListView attachments = (ListView) card(id).findViewById(R.id.stream_message_attachments);
		// Clicks position 0 with no view, passing that item's id, as the list would.
		attachments.performItemClick(null, 0, attachments.getAdapter().getItemId(0));
		return waitForNext(stream);
	}

	@Test
	public void cardActions() throws Exception {
		followAll();
		start();
		// Lets the first page's saves finish before cards are clicked.
		waitStored(list.getAdapter().getCount());

		Intent share = chosen(click("feedEntries - 9003", R.id.social_share_button));
		assertEquals(Intent.ACTION_SEND, share.getAction());
		assertEquals("Science fair winners\nhttp://svhs.sample-valley.example/news/science-fair",
				share.getStringExtra(Intent.EXTRA_TEXT));
		share = chosen(click("media - 7001", R.id.social_share_button));
		assertEquals("http://photos.example/p/7001", share.getStringExtra(Intent.EXTRA_TEXT));

		Intent email = click("alerts - 8501", R.id.stream_alert_action_button);
		// For a mailto URI the scheme-specific part is the address.
		assertEquals("d.rivera@sample-valley.example", email.getData().getSchemeSpecificPart());

		Intent add = chosen(click("calendarEvents - 502-1", R.id.stream_calendar_add_button));
		assertEquals("Parent-Teacher Conferences", add.getStringExtra("title"));

		Intent image = click("feedEntries - 9003", R.id.stream_post_image);
		assertEquals("image/*", image.getType());

		// Every data source reports 2250 ms, so the shadow player can prepare and play.
		ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider() {
			public ShadowMediaPlayer.MediaInfo get(DataSource source) {
				return new ShadowMediaPlayer.MediaInfo(2250, 0);
			}
		});
		ShadowMediaPlayer.setCreateListener(new ShadowMediaPlayer.CreateListener() {
			public void onCreate(MediaPlayer player, ShadowMediaPlayer shadow) {
				played = player;
			}
		});
		card("messages - 8003").findViewById(R.id.stream_message_audio_row).performClick();
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return played != null && played.isPlaying();
			}
		});

		// Card 9007 only comes with the next page.
		scrollToEnd();
		Intent video = click("feedEntries - 9007", R.id.stream_play_video);
		assertEquals("vnd.youtube:fallconcert01", video.getDataString());

		Intent pdf = openAttachment("messages - 8001");
		assertEquals("application/pdf", pdf.getType());
		// The attachment is saved to a file before it is opened, and the file is not empty.
		assertTrue(new File(pdf.getData().getPath()).length() > 0);
		assertEquals("image/png", openAttachment("messages - 8002").getType());
	}
}

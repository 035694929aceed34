/*
 * Tests PLAudioPlayer, a view that loads a message's audio from a file or an address and plays it
 * through MediaPlayer, under Robolectric's shadow media player. setUp gives every source a 1500 ms
 * length and records each MediaPlayer that gets created, so tests check playback on the newest
 * one. The tests drive the view through its buttons, seek bar callbacks, attribute sets and
 * setTarget, and poll its state with waitFor where the change is not immediate. The first test
 * follows the host's load flow, the second how attributes choose between a local file, streaming
 * and an error, and the third reuse after the view is detached and reattached.
 */
package net.dorrilin.common.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.concurrent.Callable;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import net.dorrilin.common.Api;
import net.dorrilin.common.PLUtil;
import net.dorrilin.common.R;
import net.dorrilin.common.ServerTestBase;
import net.dorrilin.common.model.Message;

import org.holoeverywhere.widget.SeekBar;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.InvalidStateBehavior;
import org.robolectric.shadows.util.DataSource;

public class PLAudioPlayerTest extends ServerTestBase {
	private Activity activity;
	/**
	 * The most recently created MediaPlayer; after a reattach it is the view's new player, not the
	 * released one.
	 */
	private MediaPlayer mediaPlayer;

	/** The fake media engine plays any source for 1500 ms, as long as the stand-in's tones. */
	@Before
	public void setUp() {
		PLUtil.setVirtualHost("sample.portal.example");
		ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider() {
			public ShadowMediaPlayer.MediaInfo get(DataSource source) {
				// The second argument is the preparation delay in ms, so with 0 preparation
				// completes at once.
				return new ShadowMediaPlayer.MediaInfo(1500, 0);
			}
		});
		ShadowMediaPlayer.setCreateListener(new ShadowMediaPlayer.CreateListener() {
			public void onCreate(MediaPlayer player, ShadowMediaPlayer shadow) {
				// Overwritten on each creation, so it always names the latest player.
				mediaPlayer = player;
			}
		});
		// setup takes the activity through create, start and resume, so the views get a live
		// context.
		activity = Robolectric.buildActivity(Activity.class).setup().get();
	}

	private String audioUrl(int messageID) {
		// This address has no file extension, so the type of its audio has to come from the
		// server.
		return url("/api/Messages/" + messageID + "/Audio");
	}

	/**
	 * Polls getCurrentState through waitFor until it equals state.
	 */
	private static void waitForState(final PLAudioPlayer player, final PLAudioPlayer.State state) throws Exception {
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return player.getCurrentState() == state;
			}
		});
	}

	@Test
	public void downloadsPlaysPausesAndSeeksAMessagesAudio() throws Exception {
		// A one-element array lets the anonymous receiver set a flag that the test can read.
		final boolean[] typeKnown = new boolean[1];
		// The test waits for a MimeCheck broadcast before reading the state, so the type lookup
		// for the extension-less address is finished by then.
		PLUtil.registerReceiver(new BroadcastReceiver() {
			public void onReceive(Context context, Intent intent) {
				typeKnown[0] = true;
			}
		}, "MimeCheck");
		final PLAudioPlayer player = new PLAudioPlayer(activity,
				Robolectric.buildAttributeSet().addAttribute(R.attr.audioUrl, audioUrl(8001)).build());
		final Message message = new Message(8001, "Snow day procedures", false, false, true, false, true);
		// the host downloads on request and hands the file over
		player.setListener(new PLAudioPlayer.PLAudioListener() {
			// The view asks the host for the audio; the host downloads it itself and hands the
			// file back through setTarget, after which the view reaches READY.
			public void onLoadRequested(Uri target) {
				message.setAudio(Api.MessageAudioGet(8001));
				player.setTarget(message.getAudio());
			}

			public void onLoadFinished() {}
			public void onPlaybackComplete(PLAudioPlayer pl) {}
			public void onError() {}
		});
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return typeKnown[0];
			}
		});
		assertEquals(PLAudioPlayer.State.READY_TO_LOAD, player.getCurrentState()); // waits for the tap
		// This click is what calls onLoadRequested above.
		player.findViewById(R.id.request_load).performClick();
		waitForState(player, PLAudioPlayer.State.READY);
		assertTrue(message.getAudio().length() > 0);

		View control = player.findViewById(R.id.audio_control);
		// The same control toggles: the first click plays, the second pauses, and the third plays
		// again.
		control.performClick();
		assertTrue(mediaPlayer.isPlaying());
		control.performClick();
		assertEquals(PLAudioPlayer.State.PAUSED, player.getCurrentState());
		assertFalse(mediaPlayer.isPlaying());
		control.performClick();

		// a drag of the seek bar, as the bar reports it to its listener
		SeekBar seekBar = (SeekBar) player.findViewById(R.id.audio_seekbar);
		// The test calls the view's listener methods itself around setProgress, as a touch drag
		// would. The player is then expected to reach at least 1000 ms of the 1500.
		player.onStartTrackingTouch(seekBar);
		seekBar.setProgress(1000);
		player.onStopTrackingTouch(seekBar);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return mediaPlayer.getCurrentPosition() >= 1000;
			}
		});
		// Seeking while playing keeps playback going.
		assertTrue(mediaPlayer.isPlaying());
	}

	@Test
	public void itsAttributesAreReadByPosition() throws Exception {
		// Without attributes there is nothing to load, so the view starts in NO_FILE.
		assertEquals(PLAudioPlayer.State.NO_FILE, new PLAudioPlayer(activity, null).getCurrentState());

		// a local path wins over the address and plays at once; external control hides the button
		File local = File.createTempFile("audio", ".wav"); // a short path: the attribute builder garbles long strings
		local.deleteOnExit();
		// The downloaded audio of message 8001 is copied to the short temporary path.
		Files.copy(Api.MessageAudioGet(8001).toPath(), local.toPath(), StandardCopyOption.REPLACE_EXISTING);
		AttributeSet attrs = Robolectric.buildAttributeSet().addAttribute(R.attr.audioFile, local.getPath())
				.addAttribute(R.attr.audioUrl, audioUrl(8001)).addAttribute(R.attr.externalControl, "true").build();
		PLAudioPlayer player = new PLAudioPlayer(activity, attrs);
		waitForState(player, PLAudioPlayer.State.READY);
		assertEquals(View.GONE, player.findViewById(R.id.audio_control).getVisibility());

		player = new PLAudioPlayer(activity, Robolectric.buildAttributeSet().addAttribute(R.attr.audioUrl,
				url("/static/agenda.pdf")).build());
		// A .pdf address is rejected at once, with no wait, and the view shows the error text.
		assertEquals(PLAudioPlayer.State.ERROR, player.getCurrentState());
		assertEquals("Unsupported file type", ((TextView) player.findViewById(R.id.error_message)).getText().toString());

		// streaming starts once the server tells the type of an address without an extension
		player = new PLAudioPlayer(activity, Robolectric.buildAttributeSet().addAttribute(R.attr.audioUrl, audioUrl(8001))
				.addAttribute(R.attr.playbackMode, "stream").build());
		waitForState(player, PLAudioPlayer.State.READY);
		// In stream mode READY comes without a download, and play starts the shadow player.
		player.play();
		assertTrue(mediaPlayer.isPlaying());
	}

	@Test
	public void aReattachedViewPlaysItsNewTarget() throws Exception {
		File local = File.createTempFile("audio", ".wav");
		local.deleteOnExit();
		Files.copy(Api.MessageAudioGet(8001).toPath(), local.toPath(), StandardCopyOption.REPLACE_EXISTING);
		PLAudioPlayer player = new PLAudioPlayer(activity, null);
		activity.setContentView(player);
		player.setTarget(local);
		waitForState(player, PLAudioPlayer.State.READY);
		// This also means a call to the released player would not pass silently.
		shadowOf(mediaPlayer).setInvalidStateBehavior(InvalidStateBehavior.EMULATE); // as a device's player
		activity.setContentView(new View(activity)); // detached: the view releases its player
		activity.setContentView(player);
		player.setTarget(local);
		waitForState(player, PLAudioPlayer.State.READY);
		player.play();
		// mediaPlayer now names the player created after reattaching.
		assertTrue(mediaPlayer.isPlaying());
	}
}

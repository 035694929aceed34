/*
 * Shows an audio player as a ViewFlipper whose visible child follows a State: request-load,
 * loading, playback controls, error or no file. A target is set as a local File or path or as a
 * remote Uri. Its extension, or for a URI without one the content type fetched in the background
 * and delivered by a "MimeCheck" broadcast, is checked against the supported formats before
 * setupPlayer prepares a MediaPlayer asynchronously. The MediaPlayer callbacks onPrepared,
 * onCompletion and onError move the state, while play, pause and the seekbar drive the player. The
 * progressUpdate runnable polls the position every 25 ms. A PLAudioListener hears of load
 * requests, finished loads, completion and errors, and the player is released when the view is
 * detached.
 */
package net.dorrilin.common.widget;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
import android.graphics.Rect;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.text.format.DateUtils;
import android.util.AttributeSet;
import android.view.TouchDelegate;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.widget.ImageButton;
import android.widget.ViewFlipper;

import com.google.common.collect.ImmutableList;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

import net.dorrilin.common.PLLog;
import net.dorrilin.common.PLUtil;
import net.dorrilin.common.R;

import org.holoeverywhere.LayoutInflater;
import org.holoeverywhere.widget.Button;
import org.holoeverywhere.widget.SeekBar;
import org.holoeverywhere.widget.TextView;

public class PLAudioPlayer extends ViewFlipper implements View.OnClickListener, SeekBar.OnSeekBarChangeListener,
	MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {
	public enum State {
		READY_TO_LOAD, LOADING, READY, PLAYING, PAUSED, ERROR, NO_FILE
	}
	
	public enum Mode {
		STREAM, LOCAL
	}
	
	public interface PLAudioListener {
		void onLoadRequested (Uri target);
		
		void onLoadFinished ();
		
		void onPlaybackComplete (PLAudioPlayer pl);
		
		void onError ();
	}
	
	private static final ImmutableList<String> SUPPORTED_FORMATS_ALL = ImmutableList.of("3gp", "mp4", "m4a", "mp3",
		"mid", "xmf", "mxmf", "rtttl", "rtx", "ota", "imy", "ogg", "wav");
	private static final ImmutableList<String> SUPPORTED_FORMATS_4PLUS = ImmutableList.of("mkv", "mka");
	private static final ImmutableList<String> SUPPORTED_FORMATS_41PLUS = ImmutableList.of("aac");
	
	/**
	 * Child indices for setDisplayedChild; they must match the order of the children in the
	 * plaudioplayer layout.
	 */
	private static final int REQUEST_LOAD = 0;
	private static final int LOADING = 1;
	private static final int PLAYBACK = 2;
	private static final int ERROR = 3;
	private static final int NO_FILE = 4;
	/**
	 * Reposts itself every 25 ms until removeCallbacks is called or the player is cleared, so each
	 * post must be paired with a removal when playback stops.
	 */
	private final Runnable progressUpdate = new Runnable() {
		@Override
		public void run () {
			if (player != null && seekbar != null) {
				seekbar.setProgress(player.getCurrentPosition());
				handler.postDelayed(this, 25);
			}
		}
	};
	private Handler handler;
	private MediaPlayer player;
	private ImageButton internalControl;
	private PLAudioListener listener;
	private Button requestLoad;
	private TextView current;
	private TextView length;
	private SeekBar seekbar;
	private State currentState;
	private int externalControlID = -1;
	private Uri _remoteTarget;
	private File target;
	/**
	 * Defaults to LOCAL unless the playbackMode attribute or setMode says otherwise.
	 */
	private Mode mode = Mode.LOCAL;
	
	public PLAudioPlayer (Context context) {
		this(context, null);
	}
	
	public PLAudioPlayer (Context context, AttributeSet attrs) {
		super(context, attrs);
		handler = new Handler();
		LayoutInflater.from(context).inflate(R.layout.plaudioplayer, this, true);
		requestLoad = (Button) findViewById(R.id.request_load);
		current = (TextView) findViewById(R.id.audio_position);
		length = (TextView) findViewById(R.id.audio_length);
		seekbar = (SeekBar) findViewById(R.id.audio_seekbar);
		internalControl = (ImageButton) findViewById(R.id.audio_control);
		internalControl.setOnClickListener(this);
		// Widens the control's touch area by row_padding on the left and right so taps just beside
		// the button still reach it.
		Rect area = new Rect();
		internalControl.getHitRect(area);
		int padding = (int) getResources().getDimension(R.dimen.row_padding);
		area.left -= padding;
		area.right += padding;
		setTouchDelegate(new TouchDelegate(area, internalControl));
		seekbar.setOnSeekBarChangeListener(this);
		requestLoad.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick (View view) {
				// With no listener the button does nothing; otherwise the listener gets the remote
				// URI and the widget shows LOADING until a new target or state is set.
				if (listener != null) {
					listener.onLoadRequested(_remoteTarget);
					setCurrentState(State.LOADING);
				}
			}
		});
		TypedArray myAttrs = context.obtainStyledAttributes(attrs, R.styleable.PLAudioPlayer);
		// audioFile wins over audioUrl. The target is set before playbackMode is read below, so a
		// URL given here is handled in the default LOCAL mode.
		if (myAttrs.hasValue(R.styleable.PLAudioPlayer_audioFile)) {
			setTarget(myAttrs.getString(R.styleable.PLAudioPlayer_audioFile));
		} else if (myAttrs.hasValue(R.styleable.PLAudioPlayer_audioUrl)) {
			setTarget(Uri.parse(myAttrs.getString(R.styleable.PLAudioPlayer_audioUrl)));
		} else {
			setCurrentState(State.NO_FILE);
		}
		if (myAttrs.hasValue(R.styleable.PLAudioPlayer_playbackMode)) {
			// An attribute value of 0 means STREAM; any other value means LOCAL.
			mode = myAttrs.getInt(R.styleable.PLAudioPlayer_playbackMode, 1) == 0 ? Mode.STREAM
				: Mode.LOCAL;
		}
		// Only hides the internal button; passing false leaves it as it is.
		useExternalControl(myAttrs.getBoolean(R.styleable.PLAudioPlayer_externalControl, false));
		myAttrs.recycle();
	}
	
	@Override
	protected void onDetachedFromWindow () {
		// Polling stops before the player is released because the runnable reads from it.
		handler.removeCallbacks(progressUpdate);
		if (player != null) {
			player.release();
			player = null;
		}
		super.onDetachedFromWindow();
	}
	
	@Override
	public void onClick (View v) {
		if (currentState == State.PLAYING) {
			pause();
		} else {
			play();
		}
	}
	
	@Override
	public void onProgressChanged (SeekBar seekBar, int progress, boolean fromUser) {
		// Shows the player's position, not the progress argument, in whole seconds; 75000 ms gives
		// "1:15".
		current.setText(DateUtils.formatElapsedTime(player == null ? 0 : player.getCurrentPosition() / 1000));
	}
	
	@Override
	public void onStartTrackingTouch (SeekBar seekBar) {
		// The player must exist here. Pausing and stopping the polling keeps the runnable from
		// moving the bar while the user drags it.
		if (player.isPlaying()) {
			player.pause();
		}
		handler.removeCallbacks(progressUpdate);
	}
	
	@Override
	public void onStopTrackingTouch (SeekBar seekBar) {
		player.seekTo(seekBar.getProgress());
		// The state is not changed during a drag, so playback resumes only if it was playing
		// before the drag began.
		if (isPlaying()) {
			player.start();
			handler.post(progressUpdate);
		}
	}
	
	@Override
	public void onPrepared (MediaPlayer mp) {
		// The seekbar max is the duration in milliseconds, so its progress values can be passed
		// straight to seekTo.
		player.seekTo(0);
		seekbar.setProgress(player.getCurrentPosition());
		seekbar.setMax(player.getDuration());
		length.setText(DateUtils.formatElapsedTime(player.getDuration() / 1000));
		current.setText(DateUtils.formatElapsedTime(player.getCurrentPosition() / 1000));
		setCurrentState(State.READY);
	}
	
	@Override
	public void onCompletion (MediaPlayer mp) {
		// The listener is told first; READY then rewinds the bar and also fires onLoadFinished in
		// setCurrentState.
		if (listener != null) {
			listener.onPlaybackComplete(this);
		}
		handler.removeCallbacks(progressUpdate);
		player.seekTo(0);
		seekbar.setProgress(0);
		setCurrentState(State.READY);
	}
	
	@Override
	public boolean onError (MediaPlayer mp, int what, int extra) {
		setCurrentState(State.ERROR);
		if (listener != null) {
			listener.onError();
		}
		// Returning true marks the error as handled, so MediaPlayer does not also call
		// onCompletion.
		return true;
	}
	
	/**
	 * This sets the currently loaded resource.
	 *
	 * @param f The local file containing desired resource
	 */
	public void setTarget (File f) {
		// Checks run in order: null gives NO_FILE, an unsupported extension gives ERROR, an
		// existing file starts preparing, and a missing file shows the request-load button.
		target = f;
		if (target == null) {
			setCurrentState(State.NO_FILE);
		} else if (!checkSupported(MimeTypeMap.getFileExtensionFromUrl(f.getName()))) {
			setErrorMessage("Unsupported file type");
			setCurrentState(State.ERROR);
		} else if (target.exists()) {
			setCurrentState(State.LOADING);
			setupPlayer();
		} else {
			setCurrentState(State.READY_TO_LOAD);
		}
	}
	
	/**
	 * Sets the target resource string to load a local file
	 *
	 * @param path The filepath of the resource to load
	 */
	public void setTarget (String path) {
		setTarget(path == null ? null : new File(path));
	}
	
	/**
	 * Sets the target resource string to load from a remote location
	 *
	 * @param remoteTarget The remote file to load
	 */
	public void setTarget (Uri remoteTarget) {
		// Clearing the local file leaves the remote URI as the only target.
		_remoteTarget = remoteTarget;
		target = null;
		if (remoteTarget != null) {
			String extension = MimeTypeMap.getFileExtensionFromUrl(remoteTarget.toString());
			// The extension comes from the URL, so ".../clip.mp3" gives "mp3". An empty result
			// means the content type must be fetched, and that check does not block: the mode
			// branch below runs at once and the receiver may change the state again later.
			if (PLUtil.validateString(extension)) {
				if (!checkSupported(extension)) {
					setErrorMessage("Unsupported file type");
					setCurrentState(State.ERROR);
					return;
				}
			} else {
				// If the URL doesn't tell us the mime type
				final MimeTypeCheckReceiver receiver = new MimeTypeCheckReceiver();
				PLUtil.registerReceiver(receiver, "MimeCheck");
				PLUtil.execute(new Runnable() {
					@Override
					public void run () {
						try {
							HttpURLConnection connection = (HttpURLConnection) (new URL(_remoteTarget.toString()))
								.openConnection();
							// The server is sent the auth token in an AUTH_TOKEN request header.
							connection.setRequestProperty("AUTH_TOKEN", PLUtil.getAuthToken());
							connection.connect();
							String type = connection.getContentType();
							connection.disconnect();
							Intent i = new Intent("MimeCheck");
							i.putExtra("mimeType", type);
							PLUtil.sendBroadcast(i);
						} catch (IOException e) {
							PLLog.printStackTrace(e);
							// No broadcast will follow a failed request, so the receiver is
							// removed here.
							PLUtil.unregisterReceiver(receiver);
						}
					}
				});
			}
			// LOCAL mode waits for the user to request a download, while STREAM mode prepares
			// straight from the URI. The error text is set to match the mode either way.
			if (mode == Mode.LOCAL) {
				setCurrentState(State.READY_TO_LOAD);
				setErrorMessage("Error loading audio");
			} else {
				setErrorMessage("Unable to stream audio");
				setCurrentState(State.LOADING);
				setupPlayer();
			}
		}
	}
	
	/**
	 * Reuses the existing player after reset or creates one with this view as its prepared,
	 * completion and error listener. prepareAsync later ends in onPrepared or onError.
	 */
	private void setupPlayer () {
		if (player != null) {
			if (player.isPlaying()) {
				player.stop();
			}
			player.reset();
		} else {
			player = new MediaPlayer();
			player.setOnPreparedListener(this);
			player.setOnCompletionListener(this);
			player.setOnErrorListener(this);
			player.setAudioStreamType(AudioManager.STREAM_MUSIC);
		}
		try {
			if (mode == Mode.LOCAL) {
				FileInputStream in = new FileInputStream(target);
				FileDescriptor fd = in.getFD();
				try {
					player.setDataSource(fd);
				} catch (IllegalStateException e) {
					player.reset();
					player.setDataSource(fd);
				} finally {
					// The player holds its own copy of the descriptor once setDataSource returns.
					in.close();
				}
			} else {
				try {
					player.setDataSource(getContext(), _remoteTarget);
				} catch (IllegalStateException e) {
					player.reset();
					player.setDataSource(getContext(), _remoteTarget);
				}
			}
			player.prepareAsync();
		} catch (IOException e) {
			PLLog.printStackTrace(e);
			// An I/O failure is passed through onError as if the player had raised it, so the
			// widget shows ERROR and the listener is told.
			onError(player, 0, 0);
		}
	}
	
	public void setListener (PLAudioListener listener) {
		this.listener = listener;
	}
	
	/**
	 * Automatic flipping is turned off; children change only through setCurrentState.
	 */
	@Override
	public boolean isFlipping () {
		return false;
	}
	
	@Override
	public void startFlipping () {
	}
	
	@Override
	public void stopFlipping () {
	}
	
	@Override
	public void setFlipInterval (int milliseconds) {
	}
	
	@Override
	public boolean isAutoStart () {
		return false;
	}
	
	@Override
	public void setAutoStart (boolean autoStart) {
	}
	
	public void useExternalControl (boolean usingExternalControl) {
		if (usingExternalControl) {
			internalControl.setVisibility(View.GONE);
		}
	}
	
	public void play () {
		// A STREAM play with no URI switches to ERROR, so the switch below then does nothing.
		if (mode == Mode.STREAM && _remoteTarget == null) {
			setCurrentState(State.ERROR);
		}
		switch (currentState) {
			// Only READY and PAUSED start the player; every other state ignores play.
			case READY:
			case PAUSED:
				player.start();
				handler.post(progressUpdate);
				setCurrentState(State.PLAYING);
			default:
		}
	}
	
	public void pause () {
		if (currentState == State.PLAYING) {
			player.pause();
			handler.removeCallbacks(progressUpdate);
			setCurrentState(State.PAUSED);
		}
	}
	
	public void stop () {
		if (currentState == State.PLAYING) {
			player.stop();
			// Stopping leaves the player unprepared, so it is prepared again and onPrepared later
			// rewinds it and returns the state to READY.
			player.prepareAsync();
			handler.removeCallbacks(progressUpdate);
			setCurrentState(State.LOADING);
		}
	}
	
	public void reset () {
		target = null;
		_remoteTarget = null;
		if (player != null) {
			// After an error the player is released and dropped, so the next setupPlayer builds a
			// new one; otherwise the instance is reset and kept.
			if (currentState != State.ERROR) {
				player.reset();
			} else {
				player.release();
				player = null;
			}
		}
		setCurrentState(State.NO_FILE);
	}
	
	public boolean isPlaying () {
		return currentState == State.PLAYING;
	}
	
	/**
	 * Changes only what is shown; no player work starts.
	 */
	public void startLoading () {
		setCurrentState(State.LOADING);
	}
	
	public State getCurrentState () {
		return currentState;
	}
	
	private void setCurrentState (State newState) {
		currentState = newState;
		switch (currentState) {
			// READY falls through into PAUSED after clearing the bar and notifying the listener,
			// so both show the play icon and the playback child.
			case READY:
				seekbar.setProgress(0);
				if (listener != null) {
					listener.onLoadFinished();
				}
			case PAUSED:
				internalControl.setImageResource(R.drawable.ic_play);
				setDisplayedChild(PLAYBACK);
				break;
			case READY_TO_LOAD:
				setDisplayedChild(REQUEST_LOAD);
				break;
			case LOADING:
				setDisplayedChild(LOADING);
				break;
			case PLAYING:
				internalControl.setImageResource(R.drawable.ic_pause);
				setDisplayedChild(PLAYBACK);
				break;
			case ERROR:
				setDisplayedChild(ERROR);
				break;
			case NO_FILE:
				setDisplayedChild(NO_FILE);
				break;
		}
	}
	
	public void setMode (Mode mode) {
		this.mode = mode;
		if (mode == Mode.LOCAL) {
			setErrorMessage("Error loading audio");
		} else {
			setErrorMessage("Unable to stream audio");
		}
	}
	
	private void setErrorMessage (String error) {
		((TextView) findViewById(R.id.error_message)).setText(error);
	}
	
	/**
	 * Checks the base list, then the Android 4.0+ list, then the 4.1+ list; "aac" counts as
	 * supported only on JELLY_BEAN or later. A null extension is never supported.
	 */
	private boolean checkSupported (String extension) {
		boolean supported = SUPPORTED_FORMATS_ALL.contains(extension);
		if (!supported && Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			supported = SUPPORTED_FORMATS_4PLUS.contains(extension);
		}
		if (!supported && Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
			supported = SUPPORTED_FORMATS_41PLUS.contains(extension);
		}
		return supported;
	}
	
	private class MimeTypeCheckReceiver extends BroadcastReceiver {
		@Override
		public void onReceive (Context context, Intent intent) {
			// Maps the content type back to an extension so the same checkSupported rules apply;
			// "audio/mpeg" becomes "mp3".
			String extension = MimeTypeMap.getSingleton().getExtensionFromMimeType(intent.getStringExtra("mimeType"));
			if (checkSupported(extension)) {
				// Only a stream is played from the URI; in LOCAL mode target is null until the
				// host hands over the downloaded file.
				if (mode == Mode.STREAM) {
					setErrorMessage("Unable to stream audio");
					setCurrentState(State.LOADING);
					setupPlayer();
				}
				// The receiver removes itself after one result, on both the supported and the
				// unsupported path.
				PLUtil.unregisterReceiver(this);
			} else {
				setErrorMessage("Unsupported file type");
				setCurrentState(State.ERROR);
				PLUtil.unregisterReceiver(this);
			}
		}
	}
}

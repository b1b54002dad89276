/*
 * A playback control overlay that inflates a controller layout into itself, attaches itself to an
 * anchor FrameLayout and wires the pause, next, previous, fullscreen, seek bar, time and title
 * views to a VideoPlayer. setAnchorView must run first, because show only attaches and fades in
 * once an anchor and inflated views exist. hide fades the views out and detaches them when the
 * fade ends, unless show ran again in the meantime. A handler keyed by message codes redraws
 * progress while the overlay is shown and playing (code 2) and hides the overlay after a timeout
 * (code 1). The seek listener stops playback and progress redraws during a drag and restores both
 * on release.
 */
package com.norratia.android.ui.views;

import app.util.NorratiaUtils;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.norratia.android.Norratia;
import com.norratia.android.ui.components.VideoPlayer;

import java.lang.ref.WeakReference;
import java.util.Formatter;
import java.util.Locale;

public class MediaControllerView extends FrameLayout {

	VideoPlayer mediaPlayer;
	private ViewGroup anchorView;
	private View controllerView;
	private ProgressBar progressBar;
	private TextView titleText;
	private TextView timeText;
	private TextView currentTimeText;
	/**
	 * Set by show's first attach and cleared by hide; the progress loop and hide's fade-end
	 * callback both read it.
	 */
	private boolean showing;
	/**
	 * True only between onStartTrackingTouch and onStopTrackingTouch; while set, setProgress
	 * returns 0 without touching the bar, so the thumb stays under the finger.
	 */
	private boolean seeking;
	/**
	 * Cleared only by disableToggleFullscreen; read when views are bound, when icons refresh, and
	 * inside the fullscreen click wrapper that setListeners installs.
	 */
	private boolean fullscreenEnabled = true;
	private boolean includeTitle;
	/**
	 * Target position in ms, taken from the player when a drag starts and recomputed on each user
	 * move of the bar.
	 */
	private int seekPosition;
	/**
	 * Whether playback must resume when the drag ends.
	 */
	private boolean wasPlaying;
	/**
	 * Its handler keeps only a weak reference to this view, so delayed messages don't hold the
	 * view in memory.
	 */
	private Handler handler = new MessageHandler(this);
	private StringBuilder formatBuilder;
	private Formatter formatter;
	/**
	 * Flipped only by toggleFullscreen and used to pick the fullscreen or unfullscreen icon.
	 */
	boolean fullscreen = false;

	private String videoTitle = "";

	private ImageView pauseImage;
	private LinearLayout pauseButton;
	private ImageView prevImage;
	private LinearLayout prevButton;
	private ImageView nextImage;
	private LinearLayout nextButton;
	private ImageView fullscreenImage;
	private LinearLayout fullscreenButton;
	View.OnClickListener fullscreenListener;

	private View.OnClickListener nextListener;
	private View.OnClickListener prevListener;
	private Context context;

	public MediaControllerView(Context context, AttributeSet attrs) {
		super(context, attrs);
		// controllerView is null here, so onFinishInflate binds nothing; views are bound when
		// setAnchorView inflates them.
		controllerView = null;

		this.context = context;
	}

	public MediaControllerView(Context context) {
		super(context);

		this.context = context;
	}

	public void onFinishInflate() {
		if (controllerView != null) {
			bindViews(controllerView);
		}
	}

	public void setMediaPlayer(VideoPlayer mediaPlayer) {
		// Both icon refreshes return early until views are bound, so calling this before
		// setAnchorView only stores the player.
		this.mediaPlayer = mediaPlayer;
		updatePausePlay();
		updateFullScreen();
	}

	public void setIncludeTitle(boolean includeTitle) {
		this.includeTitle = includeTitle;
		if (titleText != null) {
			if (this.includeTitle) {
				titleText.setVisibility(View.VISIBLE);
			} else {
				titleText.setVisibility(View.GONE);
			}
		}
	}

	public void toggleTitle() {
		// The flag is inverted, but the new visibility comes from the view's current visibility
		// rather than from the flag.
		includeTitle = !includeTitle;
		if (titleText != null) {
			if (titleText.getVisibility() == View.GONE) {
				titleText.setVisibility(View.VISIBLE);
			} else {
				titleText.setVisibility(View.GONE);
			}
		}
	}

	public void setVideoTitle(String title) {
		videoTitle = title;

		if (titleText != null) {
			titleText.setText(videoTitle);
		}
	}

	public void setAnchorView(FrameLayout newAnchorView) {
		// The anchor is only stored here; show adds this view to it.
		this.anchorView = newAnchorView;

		FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

		// Dropping earlier children makes repeated calls replace the controller rather than stack
		// a second one.
		removeAllViews();

		LayoutInflater inflate = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Inflated with no parent, so the MATCH_PARENT params passed to addView below decide its
		// size.
		controllerView = inflate.inflate(NorratiaUtils.getResourceId("layout", "z_norratia_media_controller"), null);
		bindViews(controllerView);

		addView(controllerView, layoutParams);
	}

	@SuppressLint("ClickableViewAccessibility")
	private void bindViews(View v) {
		pauseImage = (ImageView) v.findViewById(NorratiaUtils.getResourceId("id", "pauseImage"));
		pauseButton = (LinearLayout) v.findViewById(NorratiaUtils.getResourceId("id", "pauseButton"));
		if (pauseButton != null) {
			pauseButton.requestFocus();
			pauseButton.setOnClickListener(pauseListener);
		}

		fullscreenImage = (ImageView) v.findViewById(NorratiaUtils.getResourceId("id", "fullscreenImage"));
		fullscreenButton = (LinearLayout) v.findViewById(NorratiaUtils.getResourceId("id", "fullscreenButton"));
		if (fullscreenButton != null) {
			if (fullscreenEnabled == false) {
				fullscreenButton.setVisibility(View.GONE);
				fullscreenImage.setVisibility(View.GONE);
			} else {
				fullscreenButton.requestFocus();
				// fullscreenListener may still be null here; setListeners later replaces it with a
				// wrapper that toggles fullscreen first.
				fullscreenButton.setOnClickListener(fullscreenListener);
			}
		}

		nextImage = (ImageView) v.findViewById(NorratiaUtils.getResourceId("id", "nextImage"));
		nextButton = (LinearLayout) v.findViewById(NorratiaUtils.getResourceId("id", "nextButton"));
		if (nextButton != null) {
			nextImage.setImageResource(NorratiaUtils.getResourceId("drawable", "norratia_player_next_icon"));
			// Next and previous stay hidden until setListeners supplies a listener for them.
			nextButton.setVisibility(View.GONE);
		}

		prevImage = (ImageView) v.findViewById(NorratiaUtils.getResourceId("id", "prevImage"));
		prevButton = (LinearLayout) v.findViewById(NorratiaUtils.getResourceId("id", "prevButton"));
		if (prevButton != null) {
			prevImage.setImageResource(NorratiaUtils.getResourceId("drawable", "norratia_player_prev_icon"));
			prevButton.setVisibility(View.GONE);
		}

		progressBar = (ProgressBar) v.findViewById(NorratiaUtils.getResourceId("id", "mediacontroller_progress"));
		if (progressBar != null) {
			if (progressBar instanceof SeekBar) {
				SeekBar seeker = (SeekBar) progressBar;
				seeker.setOnSeekBarChangeListener(seekListener);
			}

			// A range of 1000 lets setProgress set the bar in tenths of a percent.
			progressBar.setMax(1000);
		}

		timeText = (TextView) v.findViewById(NorratiaUtils.getResourceId("id", "time"));
		currentTimeText = (TextView) v.findViewById(NorratiaUtils.getResourceId("id", "time_current"));
		formatBuilder = new StringBuilder();
		formatter = new Formatter(formatBuilder, Locale.getDefault());

		titleText = (TextView) v.findViewById(NorratiaUtils.getResourceId("id", "title_text"));
		titleText.setText(videoTitle);
		if (!includeTitle) {
			titleText.setVisibility(View.GONE);
		}

		RelativeLayout filler = (RelativeLayout) v.findViewById(NorratiaUtils.getResourceId("id", "filler"));
		filler.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				// Returning false leaves touches on the filler and the root unconsumed, so they
				// reach whatever handles them next.
				return false;
			}
		});

		v.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				return false;
			}
		});

		LinearLayout titleBar = (LinearLayout) v.findViewById(NorratiaUtils.getResourceId("id", "title_bar"));
		titleBar.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				// A touch on the title bar restarts the 4 s hide timer and consumes the event.
				show(4000);

				return true;
			}
		});

		LinearLayout controlBar = (LinearLayout) v.findViewById(NorratiaUtils.getResourceId("id", "control_bar"));
		controlBar.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				// Consuming touches on the control bar keeps them from reaching the views beneath
				// it.
				return true;
			}
		});
	}

	public void show() {
		show(4000);
	}

	public void show(int timeout) {
		// Attaching and fading in happen only on the first call after a hide; every call still
		// refreshes the icons, restarts the progress loop and resets the hide timer.
		if (!showing && anchorView != null) {
			setProgress();
			if (pauseButton != null) {
				pauseButton.requestFocus();
			}

			if (anchorView.indexOfChild(this) == -1) {
				FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

				anchorView.addView(this, layoutParams);
			}

			Fader fader = new Fader(0f, 1f);
			// Clearing first stops a hide fade that is still running, so the fade-in starts from a
			// known state.
			controllerView.clearAnimation();
			controllerView.startAnimation(fader);

			showing = true;
		}

		updatePausePlay();
		updateFullScreen();

		// Starts the progress loop; the handler reschedules code 2 on its own while conditions
		// hold.
		handler.sendEmptyMessage(2);

		Message msg = handler.obtainMessage(1);
		// With a timeout of 0 or less no hide is queued, and a hide queued by an earlier call is
		// left in place.
		if (timeout > 0) {
			// The new timeout replaces any pending hide instead of adding a second one.
			handler.removeMessages(1);
			handler.sendMessageDelayed(msg, timeout);
		}
	}

	public boolean isShowing() {
		return showing;
	}

	public boolean isFullscreen() {
		return fullscreen;
	}

	public void hide() {
		if (anchorView == null) {
			return;
		}

		try {
			// showing is cleared below right after the fade starts. So if show runs again within
			// the 250 ms fade, the end callback finds showing true and leaves the view attached.
			Fader fader = new Fader(1f, 0f);
			fader.setAnimationListener(new Animation.AnimationListener() {
				public void onAnimationStart(Animation animation) {}

				public void onAnimationRepeat(Animation animation) {}

				public void onAnimationEnd(Animation animation) {
					if (!showing) {
						int child = anchorView.indexOfChild(MediaControllerView.this);
						if (child != -1) {
							anchorView.removeView(MediaControllerView.this);
						}
					}
				}
			});

			controllerView.clearAnimation();
			controllerView.startAnimation(fader);

			// Stops the progress loop. Any pending hide message is left queued.
			handler.removeMessages(2);
		} catch (IllegalArgumentException ex) {
			Norratia.Logger.warn("MediaController", "already removed");
		}

		showing = false;
	}

	private String formatTime(int timeMs) {
		// Example: 3723500 ms gives 3723 s, shown as 1:02:03; 65000 ms gives 01:05. Hours are not
		// wrapped at 24.
		int totalSeconds = timeMs / 1000;

		int seconds = totalSeconds % 60;
		int minutes = (totalSeconds / 60) % 60;
		int hours = totalSeconds / 3600;

		// The Formatter appends to formatBuilder, so the builder is emptied before each format.
		formatBuilder.setLength(0);
		if (hours > 0) {
			return formatter.format("%d:%02d:%02d", hours, minutes, seconds).toString();
		} else {
			return formatter.format("%02d:%02d", minutes, seconds).toString();

		}
	}

	public int setProgress() {
		// Returns 0 without changing any view when there is no player or a drag is in progress.
		if (mediaPlayer == null || seeking) {
			return 0;
		}

		int position = mediaPlayer.getCurrentPosition();
		int duration = mediaPlayer.getDuration();
		if (mediaPlayer.isCompleted()) {
			// A finished video shows a full bar and its total time, even if the player reports a
			// slightly earlier position.
			position = duration;
		}

		if (progressBar != null) {
			if (duration > 0) {
				// The long product avoids int overflow, which would start past about 2147483 ms
				// (about 36 minutes). Example: 30000 ms of 120000 ms gives 250 of 1000. When the
				// duration is 0 or less, the primary progress is left as it was.
				long pos = (1000L * position) / duration;
				progressBar.setProgress((int) pos);
			}

			int percent = mediaPlayer.getBufferPercentage();

			// Buffer percent 0 to 100 is scaled to the bar's 0 to 1000 range.
			progressBar.setSecondaryProgress(percent * 10);
		}

		if (timeText != null) {
			timeText.setText(formatTime(duration));
		}

		if (currentTimeText != null) {
			currentTimeText.setText(formatTime(position));
		}

		return position;
	}

	public void removeHandlerMessages() {
		// Cancels both the progress loop and the pending auto-hide without changing visibility.
		handler.removeMessages(2);
		handler.removeMessages(1);
	}

	// When the user drags the seekbar's thumb, onStartTrackingTouch is called
	// followed by a number of onProgressChanged notifications, concluded by
	// onStopTrackingTouch. We're setting the field "seeking" to true when the
	// user first touches the seek bar and clearing to false when the user
	// releases the seek bar.

	public void updatePausePlay() {
		if (controllerView == null || pauseButton == null || mediaPlayer == null) {
			return;
		}

		// Icon order: pause while playing, replay once completed, play otherwise.
		if (mediaPlayer.isPlaying()) {
			pauseImage.setImageResource(NorratiaUtils.getResourceId("drawable", "norratia_player_pause_icon"));
		} else if (mediaPlayer.isCompleted()) {
			pauseImage.setImageResource(NorratiaUtils.getResourceId("drawable", "norratia_player_replay_icon"));
		} else {
			pauseImage.setImageResource(NorratiaUtils.getResourceId("drawable", "norratia_player_play_icon"));

		}
	}

	public void updateFullScreen() {
		if (controllerView == null || fullscreenButton == null || mediaPlayer == null) {
			return;
		}

		if (fullscreen) {
			fullscreenImage.setImageResource(NorratiaUtils.getResourceId("drawable", "norratia_player_unfullscreen_icon"));
		} else {
			fullscreenImage.setImageResource(NorratiaUtils.getResourceId("drawable", "norratia_player_fullscreen_icon"));
		}

		// Only the button is hidden here; bindViews hides the image as well.
		if (fullscreenEnabled == false) {
			fullscreenButton.setVisibility(View.GONE);
		}
	}

	public void disableToggleFullscreen() {
		// Needs controllerView, so it must follow setAnchorView. The button itself disappears at
		// the next updateFullScreen or bindViews.
		fullscreenEnabled = false;

		TextView timeText = (TextView) controllerView.findViewById(NorratiaUtils.getResourceId("id", "time"));
		int padLeft = 0;
		int padTop = 0;
		int padRight = NorratiaUtils.getDimenPixelSize("norratiaMediaControlsSpacing");
		int padBottom = 0;
		// The freed space on the right of the time text is replaced by the controls spacing
		// dimension.
		timeText.setPadding(padLeft, padTop, padRight, padBottom);
	}

	@Override
	public void setEnabled(boolean enabled) {
		if (pauseButton != null) {
			pauseButton.setEnabled(enabled);
		}

		if (nextButton != null) {
			// Next and previous stay disabled without a listener, even when the whole view is
			// enabled.
			nextButton.setEnabled(enabled && nextListener != null);
		}

		if (prevButton != null) {
			prevButton.setEnabled(enabled && prevListener != null);
		}

		if (progressBar != null) {
			progressBar.setEnabled(enabled);
		}

		super.setEnabled(enabled);
	}

	@Override
	public void onInitializeAccessibilityEvent(AccessibilityEvent event) {
		super.onInitializeAccessibilityEvent(event);

		event.setClassName(MediaControllerView.class.getName());
	}

	@Override
	public void onInitializeAccessibilityNodeInfo(AccessibilityNodeInfo info) {
		super.onInitializeAccessibilityNodeInfo(info);

		info.setClassName(MediaControllerView.class.getName());
	}

	public void setListeners(OnClickListener prev, OnClickListener next, OnClickListener fullscreen) {
		// Next and previous are bound to the listeners as given. A null listener disables its
		// button but doesn't change its visibility.
		nextListener = next;
		prevListener = prev;
		fullscreenListener = fullscreen;

		if (nextButton != null) {
			nextButton.setOnClickListener(nextListener);
			nextButton.setEnabled(nextListener != null);

			if (nextListener != null) {
				nextButton.setVisibility(View.VISIBLE);
				nextImage.setImageResource(NorratiaUtils.getResourceId("drawable", "norratia_player_next_icon"));
			}
		}

		if (prevButton != null) {
			prevButton.setOnClickListener(prevListener);
			prevButton.setEnabled(prevListener != null);

			if (prevListener != null) {
				prevButton.setVisibility(View.VISIBLE);
				prevImage.setImageResource(NorratiaUtils.getResourceId("drawable", "norratia_player_prev_icon"));
			}
		}

		if (fullscreenButton != null) {
			fullscreenButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// Toggle fullscreen mode
					toggleFullscreen();

					// The icon state flips on every click, but the caller's listener runs only
					// while fullscreen toggling is enabled.
					if (fullscreenEnabled && fullscreenListener != null) {
						fullscreenListener.onClick(v);
					}
				}
			});

			// With no fullscreen listener the wrapper is installed but the button is disabled.
			fullscreenButton.setEnabled(fullscreenListener != null);

			if (fullscreenListener != null) {
				fullscreenButton.setVisibility(View.VISIBLE);
				fullscreenImage.setImageResource(NorratiaUtils.getResourceId("drawable", "norratia_player_fullscreen_icon"));
			}

		}
	}

	private void toggleFullscreen() {
		// Without a player the state doesn't flip, so the icon and the flag stay in step.
		if (mediaPlayer != null) {
			fullscreen = !fullscreen;
			updateFullScreen();
		}
	}

	class Fader extends AlphaAnimation {
		/**
		 * A 250 ms alpha animation that slows toward its end, used by both show and hide.
		 */
		public Fader(float start, float end) {
			super(start, end);

			setDuration(250);
			setInterpolator(new DecelerateInterpolator());
		}
	}

	/**
	 * Static, so a delayed message holds only the weak reference and not the view.
	 */
	static class MessageHandler extends Handler {
		private final WeakReference<MediaControllerView> ownerRef;

		MessageHandler(MediaControllerView view) {
			ownerRef = new WeakReference<MediaControllerView>(view);
		}

		@Override
		public void handleMessage(Message msg) {
			MediaControllerView view = ownerRef.get();

			// A collected view or a missing player ends both the progress loop and the pending
			// hide.
			if (view == null || view.mediaPlayer == null) {
				return;
			}

			int position;
			switch (msg.what) {
				case 2:
					position = view.setProgress();
					if (!view.seeking && view.showing && view.mediaPlayer.isPlaying()) {
						removeMessages(2);
						// The delay lines the next redraw up with the next whole 100 ms of
						// playback. Example: at 12345 ms the delay is 100 - 45 = 55 ms. The loop
						// stops when seeking, hidden or paused, until show or the end of a drag
						// sends code 2 again.
						sendMessageDelayed(obtainMessage(2), 100 - (position % 100));
					}
					break;
				case 1:
					// The hide timer only hides during playback, so the controls stay up while
					// paused.
					if (view.mediaPlayer.isPlaying()) {
						view.hide();
					}
					break;
			}
		}
	}

	private SeekBar.OnSeekBarChangeListener seekListener = new SeekBar.OnSeekBarChangeListener() {
		private boolean tracking = false;

		public void onStartTrackingTouch(SeekBar bar) {

			Norratia.Logger.verbose("mSeekListener.onStartTrackingTouch()");

			if (mediaPlayer == null) {
				return;
			}

			// A one-hour timeout keeps the controls on screen for the whole drag.
			show(3600000);
			seeking = true;
			seekPosition = mediaPlayer.getCurrentPosition();
			wasPlaying = mediaPlayer.isPlaying();
			if (wasPlaying) {
				// Playback is paused for the drag and resumed on release only if it was playing.
				mediaPlayer.pause();
			}

			handler.removeMessages(2);
		}

		public void onProgressChanged(SeekBar bar, int progress, boolean fromuser) {
			if (mediaPlayer == null) {
				return;
			}

			if (!fromuser) {
				return;
			}

			int duration = mediaPlayer.getDuration();
			float fraction = (float) progress / bar.getMax();
			// Maps the bar to milliseconds. Example: progress 500 of 1000 on a 200000 ms video
			// gives 100000 ms. Only the current-time text changes here; the seek happens on
			// release.
			seekPosition = (int) (duration * fraction);

			if (currentTimeText != null) {
				currentTimeText.setText(formatTime(seekPosition));
			}
		}

		public void onStopTrackingTouch(SeekBar bar) {
			Norratia.Logger.verbose("mSeekListener.onStopTrackingTouch()");

			// Cleared before the null check so the flag can't stay set and block setProgress.
			seeking = false;
			if (mediaPlayer == null) {
				return;
			}
			// If the user never moved the thumb, seekPosition still holds the position from the
			// start of the drag, so the seek returns there.
			mediaPlayer.seekTo(seekPosition);

			if (wasPlaying) {
				mediaPlayer.start();
			}

			setProgress();
			updatePausePlay();
			show(4000);

			handler.sendEmptyMessage(2);
		}
	};

	private View.OnClickListener pauseListener = new View.OnClickListener() {
		public void onClick(View v) {
			if (mediaPlayer != null) {
				if (mediaPlayer.isPlaying()) {
					mediaPlayer.pause();
				} else {
					mediaPlayer.start();
				}
				updatePausePlay();
			}
			// Runs even without a player, so a tap still shows the controls and resets the hide
			// timer.
			show(4000);
		}
	};

}

/*
 * Keeps the tab items of an activity's tab bar as a list and shows upload progress on a strip
 * inside the same bar. The constructor builds the tabs for the given mode, adds each tab view to
 * the layout's items container, and gives each one a click handler that passes its list position
 * to onTabClicked. onTabClicked then calls the one registered TabSelectionListener. The bar also
 * registers itself as an UploadTask listener until cleanUp is called. The start, progress and
 * finish callbacks act only for the video returned by Norratia.getVideoToShare(); they animate the
 * progress view's width or height and fade it out when the upload ends.
 */
package com.norratia.android.ui.views;

import static android.content.pm.ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
import static android.content.pm.ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
import static android.content.pm.ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
import static android.content.pm.ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;

import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.LinearInterpolator;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import app.util.NorratiaUtils;
import com.norratia.android.UploadListener;
import com.norratia.android.UploadTask;
import com.norratia.android.Norratia;
import com.norratia.android.TabItem;
import com.norratia.android.TabSelectionListener;
import com.norratia.android.core.Video;
import com.norratia.android.server.model.sdk.ShareModel;
import com.norratia.android.ui.NorratiaActivity;

import com.norratia.android.ui.util.TabBuilder;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

@SuppressWarnings("serial")
public class NorratiaTabBar extends ArrayList<TabItem> implements ValueAnimator.AnimatorUpdateListener, UploadListener {
	/**
	 * Weak, so the bar does not keep the activity alive; several callbacks return early once it
	 * has been collected.
	 */
	WeakReference<NorratiaActivity> activityRef;
	RelativeLayout tabBarView;

	/**
	 * Only one animator drives the strip at a time: updateProgress cancels the previous one before
	 * it creates a new one.
	 */
	ValueAnimator progressAnimator;

	/**
	 * Creates a NorratiaTabBar according to the passed in mode and selects the appropriate index.
	 * mode = 0 --> 3 tabs: share, watch, profile
	 * mode = 1 --> 2 tabs: watch, profile
	 */
	@SuppressLint("NewApi")
	public NorratiaTabBar(NorratiaActivity activity, int mode, int index) {
		activityRef = new WeakReference<NorratiaActivity>(activity);

		// The activity must already show a layout with a "tabbar" view that contains
		// "tabbar_items"; the ids are looked up by name at runtime.
		this.tabBarView = (RelativeLayout) activity.findViewById(NorratiaUtils.getResourceId("id", "tabbar"));
		LinearLayout tabbarItemsContainer = (LinearLayout) tabBarView.findViewById(NorratiaUtils.getResourceId("id", "tabbar_items"));

		// Only modes 0 and 1 add tabs; with any other mode the list stays empty and
		// markSelected(index) at the end throws an index error.
		if (mode == 0) {
			// Load tabs
			add(0, new TabBuilder()
					.setActivity(activity)
					.setTabType(TabItem.TabType.SHARE)
					.setImageResId(NorratiaUtils.getResourceId("drawable", "norratia_share_icon"))
					.setPadding(11)
					.setRequiresInternet(false)
					.setIndex(0)
					.build());
			// Each tab's index matches its list position, because markSelected and markDeselected
			// treat getIndex() as a list position.
			add(1, new TabBuilder()
					.setActivity(activity)
					.setTabType(TabItem.TabType.WATCH)
					.setImageResId(NorratiaUtils.getResourceId("drawable", "norratia_watch_icon"))
					.setPadding(11)
					.setRequiresInternet(true)
					.setIndex(1)
					.build());
			add(2, new TabBuilder()
					.setActivity(activity)
					.setTabType(TabItem.TabType.PROFILE)
					.setImageResId(NorratiaUtils.getResourceId("drawable", "norratia_profile_icon"))
					.setPadding(11)
					.setRequiresInternet(true)
					.setIndex(2)
					.build());
		} else if (mode == 1) {
			add(0, new TabBuilder()
					.setActivity(activity)
					.setTabType(TabItem.TabType.WATCH)
					.setImageResId(NorratiaUtils.getResourceId("drawable", "norratia_watch_icon"))
					.setPadding(11)
					.setRequiresInternet(true)
					.setIndex(0)
					.build());
			add(1, new TabBuilder()
					.setActivity(activity)
					.setTabType(TabItem.TabType.PROFILE)
					.setImageResId(NorratiaUtils.getResourceId("drawable", "norratia_profile_icon"))
					.setPadding(11)
					.setRequiresInternet(true)
					.setIndex(1)
					.build());
		}

		// Each listener captures its own final copy of the position, so a click reports the tab's
		// place in list order.
		int i = 0;
		for (final TabItem tab : this) {
			final int position = i;
			i += 1;
			tab.getView().setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					onTabClicked(position);
				}
			});
			tabbarItemsContainer.addView(tab.getView());
			// Every tab starts deselected, then only the requested index is selected; that index
			// must be below the tab count (3 or 2).
			markDeselected(tab.getIndex());
		}
		markSelected(index);
		// Stays registered until cleanUp is called.
		UploadTask.addListener(this);
	}

	/**
	 * Call when the bar is discarded: it unregisters from uploads and empties the list, so any
	 * later click or selection has no tabs to act on.
	 */
	public void cleanUp() {
		UploadTask.removeListener(this);
		this.clear();
		this.trimToSize();
	}

	/**
	 *
	 * @param selectedIndex Index of the tab to be marked as selected
	 */
	public void selectTab(int selectedIndex) {
		// Sets the state of every tab. For example, selectTab(1) in mode 0 gives false, true,
		// false; an out-of-range index simply leaves all tabs deselected.
		for (int i = 0; i < this.size(); i++) {
			// Mark selected in the view
			if (i == selectedIndex) {
				markSelected(i);
			} else {
				markDeselected(i);
			}
		}
	}
	private void markSelected(int index) {
		this.get(index).getView().setSelected(true);
	}
	private void markDeselected(int index) {
		this.get(index).getView().setSelected(false);
	}

	public void hide() {
		tabBarView.setVisibility(View.GONE);
	}

	public void show() {
		tabBarView.setVisibility(View.VISIBLE);
	}

	/**
	 * The keyboard is hidden only while the activity is still alive, but the listener is notified
	 * either way.
	 */
	protected final void onTabClicked(final int index) {
		TabItem tab = this.get(index);
		NorratiaActivity activity = activityRef.get();
		if (activity != null) {
			TabBuilder.hideKeyboard(activity, tab.getView());	
		}
		this.notifyTabSelected(tab);
	}

	private TabSelectionListener listener; 
	private synchronized void notifyTabSelected(TabItem selectedTab) {
		// With no listener set, a click has no effect beyond hiding the keyboard.
		if (listener == null) return;
		this.listener.onTabSelected(selectedTab);
	}

	public void setTabBarListener(TabSelectionListener listener) {

		// Replaces any previous listener; passing null turns notifications off.
		this.listener = listener;
	}

	public void updateProgress(final float progress) {
		final NorratiaActivity activity = activityRef.get();
		if (activity == null) return;
		// Upload callbacks may arrive off the main thread, so all view work is posted to the UI
		// thread.
		activity.runOnUiThread(new Runnable() {
			@SuppressLint("NewApi")
			@Override
			public void run() {
				try {
					View tabbarProgress = tabBarView.findViewById(NorratiaUtils.getResourceId("id", "tabbar_progress"));
					// Brings back full opacity for a strip that may have faded out after an
					// earlier upload.
					tabbarProgress.setAlpha(1);

					int oldVal = 0, newVal = 0;
					ViewGroup.LayoutParams params = tabBarView.findViewById(NorratiaUtils.getResourceId("id", "tabbar_progress")).getLayoutParams();
					NorratiaActivity activity =  activityRef.get();
					// The progress bar grows along the width in portrait or on large screens, along the height in landscape
					if (activity.getRequestedOrientation() == SCREEN_ORIENTATION_PORTRAIT ||
					        activity.getRequestedOrientation() == SCREEN_ORIENTATION_REVERSE_PORTRAIT ||
					        activity.getResources().getConfiguration().smallestScreenWidthDp >= 600) {
						// Animates from the current size. For example, a bar 720 px wide at
						// progress 0.5 targets 360 px.
						oldVal = params.width;
						newVal = (int)(tabBarView.getWidth()*(progress));
					} else if (activity.getRequestedOrientation() == SCREEN_ORIENTATION_LANDSCAPE || activity.getRequestedOrientation() == SCREEN_ORIENTATION_REVERSE_LANDSCAPE) {
						oldVal = params.height;
						newVal = (int)(tabBarView.getHeight()*(progress));
					}

					if (progressAnimator != null) {
						progressAnimator.cancel();
					}
					// Runs a 1000 ms linear animation; each frame calls onAnimationUpdate on this
					// bar.
					progressAnimator = ValueAnimator.ofInt(oldVal, newVal);
					progressAnimator.setDuration(1000);
					progressAnimator.setInterpolator(new LinearInterpolator());
					progressAnimator.addUpdateListener(NorratiaTabBar.this);
					progressAnimator.start();
				} catch (Throwable t) {
					t.printStackTrace();
				}
			}
		});
	}

	@Override
	public void uploadStarted(String id, final int position) {
		// Ignores uploads of any video other than the one being shared; updateProgress(0f)
		// animates the strip back to zero.
		Video video = Norratia.getVideoToShare();
		if (video == null) return;
		if (!(video.id.equals(id))) return;
		updateProgress(0f);
		NorratiaActivity activity = activityRef.get();
		if (activity == null) return;
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				try {
					// The toast appears only when position is 0.
					if (position == 0) {
						final Toast toast = Toast.makeText(activityRef.get(), NorratiaUtils.getString("norratiaUploading"), Toast.LENGTH_SHORT);
						toast.show();
						// This Handler is created on the UI thread, so it cancels the toast on
						// that thread after 1000 ms, cutting the short duration further.
						new Handler().postDelayed(new Runnable() {
							@Override
							public void run() {
								toast.cancel();
							}
						}, 1000);
					}
				} catch (Throwable t) {
					t.printStackTrace();
				}
			}
		});

	}

	/**
	 * The tab bar does not react to these upload events.
	 */
	@Override
	public void receivedVideoId(String id, String url) {}

	@Override
	public void voiceUploadStarted(String id) {}

	@Override
	public void videoUploadStarted(String id) {}

	@Override
	public void uploadProgressed(String id, float progress) {
		Video video = Norratia.getVideoToShare();
		if (video == null) return;

		// The progress value is used as a fraction of the bar size, so values are expected in the
		// range 0 to 1; updateProgress does not clamp them.
		if (video.id.equals(id)) 
			updateProgress(progress);
	}

	@Override
	public void shareTo(List<ShareModel> shares, String message, String iconUrl) {}

	@Override
	public void uploadFinished(String id) {
		Video video = Norratia.getVideoToShare();
		if (video == null) return;
		if (!(video.id.equals(id))) return;

		NorratiaActivity activity = activityRef.get();
		if (activity == null) return;
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				fadeOutProgress();
			}
		});

	}

	@Override
	public void videoUploadFinished(String id) {}

	@Override
	public void voiceUploadFinished(String id) {}

	@Override
	public void uploaderDone(String id, final boolean success) {
		final NorratiaActivity activity = activityRef.get();
		if (activity == null) return;
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				try {
					Toast toast;
					if (success) {
						toast = (Toast.makeText(activityRef.get(), NorratiaUtils.getString("norratiaUploadFinished"), Toast.LENGTH_SHORT));
					} else {
						toast = (Toast.makeText(activityRef.get(), NorratiaUtils.getString("norratiaUploadFailed"), Toast.LENGTH_SHORT));
					}
					toast.show();
					new Handler().postDelayed(new Runnable() {
						@Override
						public void run() {
							toast.cancel();
						}
					}, 1000);
				} catch (Throwable t) {
					t.printStackTrace();
				}
			}
		});
	}

	@Override
	public void onAnimationUpdate(ValueAnimator animation) {
		// The value is an Integer because the animator was built with ofInt.
		final int animatedValue = (Integer) animation.getAnimatedValue();
		final NorratiaActivity activity = activityRef.get();
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				try {
					View view = tabBarView.findViewById(NorratiaUtils.getResourceId("id", "tabbar_progress"));
					ViewGroup.LayoutParams layoutParams = view.getLayoutParams();

					if (activity.getRequestedOrientation() == SCREEN_ORIENTATION_PORTRAIT || 
							activity.getRequestedOrientation() == SCREEN_ORIENTATION_REVERSE_PORTRAIT || 
							activity.getResources().getConfiguration().smallestScreenWidthDp >= 600) {
						view.setVisibility(View.VISIBLE);
						layoutParams.width = animatedValue;
					} else if (activity.getRequestedOrientation() == SCREEN_ORIENTATION_LANDSCAPE || activity.getRequestedOrientation() == SCREEN_ORIENTATION_REVERSE_LANDSCAPE) {
						view.setVisibility(View.VISIBLE);
						layoutParams.height = animatedValue;
					} else {
						// When neither axis applies, the strip is hidden rather than resized.
						view.setVisibility(View.GONE);
					}

					view.setLayoutParams(layoutParams);
				} catch (Throwable t) {
					t.printStackTrace();
				}
			}
		});

	}

	/**
	 * Has no effect.
	 */
	public void convertedVoice() {
	}

	// Sets the progress bar size directly, without animating
	private void setProgress(float progress) {
		// Clamps the value, so 1.3 becomes 1.0 and -0.2 becomes 0.0 before it scales the bar size.
		float clamped = progress;
		if (clamped < 0.0F) {
			clamped = 0.0F;
		}
		if (clamped > 1.0F) {
			clamped = 1.0F;
		}
		final float value = clamped;
		final NorratiaActivity activity = activityRef.get();
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				try {
					View view = tabBarView.findViewById(NorratiaUtils.getResourceId("id", "tabbar_progress"));
					ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
					if (activity.getRequestedOrientation() == SCREEN_ORIENTATION_PORTRAIT ||
							activity.getRequestedOrientation() == SCREEN_ORIENTATION_REVERSE_PORTRAIT ||
							activity.getResources().getConfiguration().smallestScreenWidthDp >= 600) {
						layoutParams.width = (int)(tabBarView.getWidth()*value);
					} else if (activity.getRequestedOrientation() == SCREEN_ORIENTATION_LANDSCAPE || activity.getRequestedOrientation() == SCREEN_ORIENTATION_REVERSE_LANDSCAPE) {
						layoutParams.height = (int)(tabBarView.getHeight()*value);
					}
					view.setLayoutParams(layoutParams);
				} catch (Throwable t) {
					t.printStackTrace();
				}
			}
		});
	}

	private void fadeOutProgress() {
		View view = tabBarView.findViewById(NorratiaUtils.getResourceId("id", "tabbar_progress"));
		AlphaAnimation animation = new AlphaAnimation(1.0F, 0.0F);
		animation.setDuration(1000);
		animation.setInterpolator(new DecelerateInterpolator());
		animation.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				// Once the fade ends, the strip collapses to zero size, so the next upload grows
				// it from empty.
				setProgress(0.0F);
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}
		});
		// Stops any fade still running, so the new fade starts from full opacity.
		view.clearAnimation();
		view.startAnimation(animation);
	}
}

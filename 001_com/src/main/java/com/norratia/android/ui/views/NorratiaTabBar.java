/*
 * Builds a row of tabs inside an activity's tab bar layout, tracks which one is selected, and
 * forwards taps to a single listener. The class is itself the list of tabs, so a tab's list
 * position is the index used for selection and click handling. It also registers as an upload
 * status listener and drives a progress strip inside the bar. Upload callbacks for the video
 * returned by Norratia.getVideoToShare() animate the strip toward a fraction of the bar, then fill
 * and fade it when the upload ends, while toasts report the start and the outcome. cleanUp removes
 * the registration made in the constructor.
 */
package com.norratia.android.ui.views;

import android.animation.ValueAnimator;
import android.content.pm.ActivityInfo;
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

import com.norratia.android.UploadStatusListener;
import com.norratia.android.UploadStatusRegistry;
import com.norratia.android.Norratia;
import com.norratia.android.core.VideoRecord;
import com.norratia.android.server.model.sdk.ShareModel;
import com.norratia.android.ui.NorratiaActivity;
import com.norratia.android.ui.status.TabBarListener;
import com.norratia.android.ui.status.TabBuilder;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * Because the class subclasses ArrayList, callers can iterate or get() tabs directly; the animator
 * update callback is shared by every progress animator this class starts.
 */
public class NorratiaTabBar extends ArrayList<NorratiaTab> implements
		ValueAnimator.AnimatorUpdateListener, UploadStatusListener{
	/**
	 * Root of the tab bar, found in the activity; it holds both the tab items and the view found
	 * by the "tabbar_progress" id.
	 */
	RelativeLayout tabBarLayout;
	/**
	 * Held weakly so the bar does not keep the activity alive; it is read again on each use.
	 */
	WeakReference<NorratiaActivity> activityRef;
	/**
	 * The size animation most recently started by updateProgress, kept so the next update can
	 * cancel it before starting another.
	 */
	ValueAnimator progressAnimator;
	/**
	 * Only one listener is kept; a later setTabBarListener call replaces it, and while it is null
	 * taps notify no one.
	 */
	private TabBarListener listener;
	public NorratiaTabBar(NorratiaActivity activity, int tabProfile, int currentTab) {
		this.activityRef = new WeakReference<NorratiaActivity>(activity);

		tabBarLayout = (RelativeLayout) activity.findViewById(Norratia.getResourceIdByName("id", "tabbar"));
		LinearLayout tabBarItems = (LinearLayout) tabBarLayout.findViewById(Norratia.getResourceIdByName("id", "tabbar_items"));

		// Profile 0 gives three tabs (share, watch, profile), profile 1 drops share and gives two,
		// and any other value adds no tabs. Each tab's builder index equals the list position it
		// is added at, which the loop below relies on.
		if (tabProfile == 0) {
			this.add(0, new TabBuilder().setActivity(activity)
			               .setTabType(NorratiaTab.TabType.SHARE).setImageResId(Norratia.getResourceIdByName("drawable", "norratia_share_icon"))
					       .setPaddingDp(11).setRequiresInternet(false).setIndex(0).build());
			this.add(1, new TabBuilder().setActivity(activity)
			                .setTabType(NorratiaTab.TabType.WATCH).setImageResId(Norratia.getResourceIdByName("drawable", "norratia_watch_icon"))
					        .setPaddingDp(11).setRequiresInternet(true).setIndex(1).build());
			this.add(2, new TabBuilder().setActivity(activity)
			                .setTabType(NorratiaTab.TabType.PROFILE).setImageResId(Norratia.getResourceIdByName("drawable", "norratia_profile_icon"))
					        .setPaddingDp(11).setRequiresInternet(true).setIndex(2).build());
		} else if (tabProfile == 1) {
			this.add(0, new TabBuilder().setActivity(activity)
			                .setTabType(NorratiaTab.TabType.WATCH).setImageResId(Norratia.getResourceIdByName("drawable", "norratia_watch_icon"))
					.setPaddingDp(11).setRequiresInternet(true).setIndex(0).build());
			this.add(1, new TabBuilder().setActivity(activity)
			                .setTabType(NorratiaTab.TabType.PROFILE).setImageResId(Norratia.getResourceIdByName("drawable", "norratia_profile_icon"))
					.setPaddingDp(11).setRequiresInternet(true).setIndex(1).build());
		}



		int index = 0;
		for (final NorratiaTab tab : this) {
			// pos is copied into a final per tab because the anonymous click listener needs a
			// fixed value; for profile 1, tapping the watch tab calls onTabClick(0).
			final int pos = index++;
			tab.getDisplayView().setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					onTabClick(pos);
				}
			});

			tabBarItems.addView(tab.getDisplayView());
			// Every tab starts deselected so that only one ends up selected after the loop;
			// tab.getIndex() works here because it matches the list position.
			setTabDeselected(tab.getIndex());
		}

        // currentTab is a list position and must be in range for the chosen profile, otherwise
        // get() throws IndexOutOfBoundsException.
        setTabSelected(currentTab);

		// From here on the upload callbacks below can fire.
		UploadStatusRegistry.addListener(this);
	}

	/**
	 * Unregisters first so no upload callback reaches a bar whose tab list is being emptied;
	 * trimToSize then shrinks the backing array.
	 */
	public void cleanUp() {
		UploadStatusRegistry.removeListener(this);
		this.clear();
		this.trimToSize();
	}
	/**
	 * Marks only the tab at tabIndex as selected; an index outside the list leaves every tab
	 * deselected.
	 */
	public void selectTab(int tabIndex ) {
		for (int i = 0; i < this.size(); i += 1) {
			if (i == tabIndex) {
				setTabSelected(i);
			} else {
				setTabDeselected(i);
			}
		}
	}


	private void setTabSelected(int newTabSelectedIndex) {
		this.get(newTabSelectedIndex).getDisplayView().setSelected(true);
	}

	private void setTabDeselected(int index) {
		this.get(index).getDisplayView().setSelected(false);
	}

	public void hide() {
			tabBarLayout.setVisibility(View.GONE);
	}

	public void show() {
		tabBarLayout.setVisibility(View.VISIBLE);
	}

	/**
	 * The keyboard is hidden only while the activity is still alive, but the listener is notified
	 * either way.
	 */
	protected final void onTabClick(int clickedTabIndex) {
		NorratiaTab clickedTab = this.get(clickedTabIndex);

		NorratiaActivity activity = activityRef.get();
		if (activity != null) {
			TabBuilder.hideKeyboard(activity, clickedTab.getDisplayView());
		}

		this.notifyTabListener(clickedTab);
	}

	private synchronized void notifyTabListener(NorratiaTab tab) {
        if (listener != null) {
            listener.onTabSelected(tab);
		}
	}

    public void setTabBarListener(TabBarListener listener) {
        this.listener = listener;
    }

	/**
	 * Posts to the UI thread and animates the progress strip from its current layout size to
	 * progress times the bar's size over one second. Example: in portrait with a bar 1080 px wide
	 * and a strip 270 px wide, progress 0.5 gives an animation from 270 to 540.
	 */
	public void updateProgress(final float progress) {
        final NorratiaActivity activity = this.activityRef.get();
        if (activity == null) return;

        activity.runOnUiThread(new Runnable() { public void run() {

            try {
                // Restores full opacity, which uploadFinished leaves at zero after its fade.
                tabBarLayout.findViewById(Norratia.getResourceIdByName("id", "tabbar_progress")).setAlpha(1.f);
                ViewGroup.LayoutParams lp = tabBarLayout.findViewById(Norratia.getResourceIdByName("id", "tabbar_progress")).getLayoutParams();

                final int[] animValues = new int[2];
                //Portrait
                if (activity.getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT ||
                        activity.getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT ||
                        activity.getResources().getConfiguration().smallestScreenWidthDp >= 600) {
                    // Portrait, reverse portrait, and any screen at least 600 dp in its smallest
                    // width grow the strip horizontally, while landscape grows it vertically. In
                    // any other requested orientation both values stay 0, so the animation changes
                    // nothing visible.
                    animValues[0] = lp.width;
                    animValues[1] = (int) (tabBarLayout.getWidth() * progress);

                //Landscape
                } else if (activity.getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE ||
                            activity.getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE) {
                    animValues[0] = lp.height;
                    animValues[1] = (int) (tabBarLayout.getHeight() * progress);

                }

                // Cancelling the previous animator stops two animators from writing different
                // sizes to the same view.
                if (progressAnimator != null) {
                    progressAnimator.cancel();
                }

                progressAnimator = ValueAnimator.ofInt(animValues[0], animValues[1]);
                progressAnimator.setDuration(1000);
                progressAnimator.setInterpolator(new LinearInterpolator());

                // Each frame goes to onAnimationUpdate, which applies the value to the width or
                // the height.
                progressAnimator.addUpdateListener(NorratiaTabBar.this);
                progressAnimator.start();


            } catch (Throwable t) {
                t.printStackTrace();
            }

            return;
        }});

	}

	// Sets the progress bar size at once, without animating; the value is clamped to [0, 1].
	void setProgressImmediately(float progress) {
		// Example: 1.3 becomes 1 and -0.2 becomes 0, so the strip never exceeds the bar's size or
		// goes negative.
		float clamped = progress;
		if (clamped < 0.f) {
			clamped = 0.f;
		}
		if (clamped > 1.f) {
			clamped = 1.f;
		}
		NorratiaActivity activity = activityRef.get();
		// The size itself is applied by ProgressSetter on the UI thread.
		activity.runOnUiThread(new ProgressSetter(this, activity, clamped));
	}

	/**
	 * Fades the strip out over one second, then collapses its size to zero so the next upload
	 * starts from empty.
	 */
	void fadeOutProgress() {
		View progressView = tabBarLayout.findViewById(Norratia.getResourceIdByName("id", "tabbar_progress"));
		AlphaAnimation fadeOut = new AlphaAnimation(1.f, 0.f);
		fadeOut.setDuration(1000);
		fadeOut.setInterpolator(new DecelerateInterpolator());
		fadeOut.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				setProgressImmediately(0.f);
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}
		});
		// Clears any running animation so the fade starts from full opacity.
		progressView.clearAnimation();
		progressView.startAnimation(fadeOut);
	}


	/**
	 * The callbacks with empty bodies below are upload events the tab bar does not react to.
	 */
	@Override
	public void receivedVideoId(String clientVideoId, String serverVideoId) {
	}

	public void convertedVoice() {
        return;
    }

	@Override
	public void videoUploadStarted(String videoId) {
        return;
	}

	@Override
	public void videoUploadFinished(String videoId){
        return;
	}

	@Override
	public void voiceUploadStarted(String clientVideoId) {

        return;
	}

	@Override
	public void uploadStarted(String clientVideoId, final int status){

        // Only the upload of the video currently chosen for sharing moves the strip, and events
        // for other videos are ignored; uploadProgressed and uploadFinished apply the same filter.
        VideoRecord record = Norratia.getVideoToShare();
        if (record == null || !record.clientVideoId.equals(clientVideoId)) {
            return;
        }

        // Resets the strip by animating it down to zero before any progress arrives.
        updateProgress(0f);
        final NorratiaActivity activity = activityRef.get();
        if (activity == null) return;
        activity.runOnUiThread(new Runnable() { public void run() {
            try {
                // The uploading toast is shown only for status 0 and is cancelled after 1000 ms.
                if(status == 0){
                    final Toast toast = Toast.makeText(activityRef.get(), Norratia.getString("norratiaUploading"), Toast.LENGTH_SHORT);
                    toast.show();

                    new Handler().postDelayed(new Runnable(){
                        public void run() {
                            toast.cancel();
                        }
                    }, 1000);
                }

            } catch (Throwable t) {
                t.printStackTrace();
            }
        }});
	}

	@Override
	public void uploadProgressed(String clientVideoId, float progress){

        VideoRecord record = Norratia.getVideoToShare();
        if (record == null || !record.clientVideoId.equals(clientVideoId)) {
            return;
        }
        updateProgress(progress);
	}

	@Override
	public void uploadFinished(String clientVideoId){

        VideoRecord record = Norratia.getVideoToShare();
        if (record == null || !record.clientVideoId.equals(clientVideoId)) {
            return;
        }
        NorratiaActivity activity = activityRef.get();
        if (activity == null) return;

        activity.runOnUiThread(new Runnable(){ public void run(){

            try {
                // Fills the strip from its current width to the bar's full width in 250 ms; in
                // landscape, onAnimationUpdate applies these values to the height.
                ValueAnimator progressAnimFinal = ValueAnimator.ofInt(tabBarLayout.findViewById(Norratia.getResourceIdByName("id", "tabbar_progress")).getWidth(), tabBarLayout.getWidth());
                progressAnimFinal.setDuration(250);
                progressAnimFinal.setInterpolator(new DecelerateInterpolator());
                progressAnimFinal.addUpdateListener(NorratiaTabBar.this);
                progressAnimFinal.start();

                AlphaAnimation fadeOut = new AlphaAnimation(1.f, 0.f);
                fadeOut.setDuration(250);
                // The fade waits 450 ms, so it begins after the 250 ms fill has ended.
                fadeOut.setStartOffset(450);
                fadeOut.setFillBefore(false);

                View progressView = tabBarLayout.findViewById(Norratia.getResourceIdByName("id", "tabbar_progress"));
                progressView.setAnimation(fadeOut);
                // Setting alpha to 0 keeps the strip hidden once the fade ends; updateProgress
                // restores alpha 1 for the next upload.
                progressView.setAlpha(0.f);

                fadeOut.start();

            } catch (Throwable t) {
                t.printStackTrace();
            }

            return;
        }});

	}
	@Override
	public void uploaderDone(String clientVideoId, final boolean success){
		// Unlike the other upload callbacks, this one does not filter by clientVideoId, so it
		// reports the outcome of every upload.
		NorratiaActivity activity = activityRef.get();
		if (activity == null) return;

        activity.runOnUiThread(new Runnable() { public void run() {
        try{
            

            final Toast toast;
            if(success){
                toast = Toast.makeText(activityRef.get(), Norratia.getString("norratiaUploadFinished"), Toast.LENGTH_SHORT);

            }else{
                toast = Toast.makeText(activityRef.get(), Norratia.getString("norratiaUploadFailed"), Toast.LENGTH_SHORT);
            }

                        toast.show();

                        // Cancelling after 1000 ms keeps the toast brief.
                        new Handler().postDelayed(new Runnable(){
                                public void run() {
                                        toast.cancel();
                                }
                        }, 1000);

        }catch(Throwable t){
            t.printStackTrace();
        }

        }});
	}

	/**
	 * Runs for every frame of both the updateProgress and uploadFinished animators; the frame
	 * value is an Integer because both use ValueAnimator.ofInt.
	 */
	public void onAnimationUpdate(ValueAnimator animation) {
        final NorratiaActivity activity = activityRef.get();
        final int size = (Integer) animation.getAnimatedValue();

        activity.runOnUiThread(new Runnable() { public void run() {
            try {
                View progressAnimView = tabBarLayout.findViewById(Norratia.getResourceIdByName("id", "tabbar_progress"));
                ViewGroup.LayoutParams lp = progressAnimView.getLayoutParams();

                //Portrait
                if (activity.getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT ||
                    activity.getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT ||
                    activity.getResources().getConfiguration().smallestScreenWidthDp >= 600) {
                    progressAnimView.setVisibility(View.VISIBLE);
                    lp.width = size;

                    //Landscape
                } else if (activity.getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE ||
                        activity.getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE) {
                    progressAnimView.setVisibility(View.VISIBLE);
                    lp.height = size;
                } else {
                    // In orientations that are neither portrait-like nor landscape, the strip is
                    // hidden instead of resized.
                    progressAnimView.setVisibility(View.GONE);
                }

                // The changed width or height takes effect only once the params are set back on
                // the view.
                progressAnimView.setLayoutParams(lp);

            } catch (Throwable t) {
                t.printStackTrace();
            }

            return;
        }});

	}

	/**
	 * Share and voice events need no tab bar change.
	 */
	@Override
    public void shareTo(List<ShareModel> shareModels, String videoText, String videoUrl) {
	}

	@Override
	public void voiceUploadFinished(String clientVideoId){
	}


}

/*
 * Builds a row of tab items inside the activity's tab bar layout, keeps one tab highlighted as
 * selected, and tells registered TabListeners when the selection changes. The same object also
 * acts as a MessageSink for the video uploader and drives a thin progress strip in the tab bar
 * from the upload callbacks. Callbacks for the last recorded video start a 1000 ms ValueAnimator;
 * its frames come back through onAnimationUpdate, which resizes the strip's width or height
 * depending on orientation. When the thumbnail is ready the strip fades out, and setProgress(0)
 * then collapses it. Tab state lives in selectedIndex, and the animation state lives in
 * progressAnimator.
 */
package com.norratia.android;

import android.animation.ValueAnimator;
import android.animation.ValueAnimator.AnimatorUpdateListener;
import android.content.pm.ActivityInfo;
import android.os.Handler;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.LinearInterpolator;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import ui.widget.tabbar.item.TabItem;
import com.norratia.android.core.VideoRecord;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashSet;

public final class NorratiaTabBar extends ArrayList<TabItem> implements AnimatorUpdateListener, MessageSink{
	/**
	 * Held weakly so the tab bar does not keep the activity alive; several callbacks re-read it
	 * and return early once it has been cleared.
	 */
	WeakReference<NorratiaActivity> activityRef;
	/**
	 * The one animator that writes the strip's size; a running one is cancelled before a new one
	 * starts, so two animators never write to the same view.
	 */
	ValueAnimator progressAnimator;
	RelativeLayout tabBar;

	private HashSet<TabListener> listeners = new HashSet<TabListener>();
	/**
	 * Position in this list of the highlighted tab; getSelectedTab and highlightTab assume it is
	 * in range.
	 */
	private int selectedIndex;

	/**
	 * defaultSelectedIndex must be below the number of tabs built: three for tabSet 0 and two for
	 * tabSet 1. Any other tabSet builds no tabs, so no index is valid.
	 */
	public NorratiaTabBar(NorratiaActivity norratiaActivity, int tabSet, int defaultSelectedIndex){
		activityRef = new WeakReference<NorratiaActivity>(norratiaActivity);
		tabBar = (RelativeLayout)norratiaActivity.findViewById(Norratia.getResourceIdByName("id", "tabbar"));
		LinearLayout tabBarItems = (LinearLayout)tabBar.findViewById(Norratia.getResourceIdByName("id", "tabbar_items"));
		// Each tab's setIndex value equals its list position, because onTabItemClicked maps a
		// click back through get(tab.getIndex()).
		if(tabSet == 0){
			add( 0, new TabItemBuilder()
		    .setActivity(norratiaActivity)
		    .setTabType(TabType.SHARE)
		    .setIconResource(Norratia.getResourceIdByName("drawable", "norratia_share_icon"))
  		    .setTextSize(11)
		    .setScrollable(false)
		    .setIndex(0)
		    .build());
			add( 1, new TabItemBuilder()
		    .setActivity(norratiaActivity)
		    .setTabType(TabType.WATCH)
		    .setIconResource(Norratia.getResourceIdByName("drawable", "norratia_watch_icon"))
		    .setTextSize(11)
		    .setScrollable(true)
		    .setIndex(1)
		    .build());
			add( 2, new TabItemBuilder()
		    .setActivity(norratiaActivity)
		    .setTabType(TabType.PROFILE)
		    .setIconResource(Norratia.getResourceIdByName("drawable", "norratia_profile_icon"))
		    .setTextSize(11)
		    .setScrollable(true)
		    .setIndex(2)
		    .build());
		}
		else if(tabSet == 1){
			add( 0, new TabItemBuilder()
		    .setActivity(norratiaActivity)
		    .setTabType(TabType.WATCH)
		    .setIconResource(Norratia.getResourceIdByName("drawable", "norratia_watch_icon"))
		    .setTextSize(11)
		    .setScrollable(true)
		    .setIndex(0)
		    .build());
			add( 1, new TabItemBuilder()
		    .setActivity(norratiaActivity)
		    .setTabType(TabType.PROFILE)
		    .setIconResource(Norratia.getResourceIdByName("drawable", "norratia_profile_icon"))
		    .setTextSize(11)
		    .setScrollable(true)
		    .setIndex(1)
		    .build());
		}

		// Every tab starts unhighlighted, so after the loop only the default tab carries the focus
		// color.
		for(final TabItem tab : this){
			tab.getView().setOnClickListener(new OnClickListener(){
				public void onClick(View v) {
					onTabItemClicked(tab);
				}
			});
			tabBarItems.addView(tab.getView());
			unhighlightTab(tab.getIndex());
		}
		// Assigned directly rather than through setSelectedIndex, so no listener callbacks fire
		// during construction.
		selectedIndex = defaultSelectedIndex;

		this.highlightTab(this.selectedIndex);
		// Registers with the uploader so the tab bar can respond to upload updates.
		VideoUploader.addListener(this);
	}

	/**
	 * Sets the focus color and the selected state together; unhighlightTab reverses both.
	 */
	private void highlightTab(int index){
		get(index).getView().setBackgroundColor(Norratia.getColor2("norratiaTabItemFocusColor"));
		get(index).getView().setSelected(true);
	}
	private void unhighlightTab(int index){
		get(index).getView().setBackgroundColor(Norratia.getColor2("norratiaTabItemUnfocusColor"));
		get(index).getView().setSelected(false);
	}
	public final void hideTabBar(){
		tabBar.setVisibility(View.GONE);
	}
	public final void showTabBar(){
		tabBar.setVisibility(View.VISIBLE);
	}
	public final TabItem getSelectedTab(){
		return get(selectedIndex);
	}
	/**
	 *Whenever a tab item is clicked, we highlight it and inform the tab listeners of the
	 *change.
	 */
	protected final void onTabItemClicked(TabItem tab){
		// Highlighting before setSelectedIndex keeps a reselected tab highlighted, since
		// setSelectedIndex only unhighlights the old tab when the index changes.
		final int index = tab.getIndex();
		this.highlightTab(index);
		setSelectedIndex(index);
	}
	/**
	 * Synchronized on the tab bar, and any index outside 0..size()-1 is ignored without notifying
	 * anyone.
	 */
	private synchronized void setSelectedIndex(int index){
		if(index < 0 || index >= size())
			return;

		// Listeners get onTabSelected for the new tab before onTabUnselected for the old one. The
		// previous tab is unhighlighted after this loop, whether or not any listener is
		// registered.
		for(TabListener listener : listeners){
			if(index != selectedIndex){
				listener.onTabSelected(get(index));
				listener.onTabUnselected(get(selectedIndex));
			}
			else
				listener.onTabReselected(get(selectedIndex));
		}
		// Example: with tab 1 selected, a click on tab 0 gives listeners onTabSelected(tab 0) and
		// onTabUnselected(tab 1), then unhighlights tab 1 and stores 0. A second click on tab 0
		// only sends onTabReselected(tab 0).
		if(index != selectedIndex)
			this.unhighlightTab(selectedIndex);
		selectedIndex = index;
	}

	/**
	 * Listeners are kept in a HashSet, so adding the same listener twice registers it once, and
	 * the order in which listeners are called is not defined.
	 */
	public final void addTabListener(TabListener listener){
		listeners.add(listener);
	}

	//ANIMATION STUFF:
	private void animateProgressTo(final float percentUploaded){
		final NorratiaActivity activity = activityRef.get();
		if (activity == null) return;
		activity.runOnUiThread(new Runnable(){

			@Override
			public void run() {
				try {
					// Makes the strip fully opaque before it grows again.
					tabBar.findViewById(Norratia.getResourceIdByName("id", "tabbar_progress")).setAlpha(1.0f);
				// start and end size of the progress bar along its growing direction
				int[] startEnd = new int[2];
				LayoutParams mParams = tabBar.findViewById(Norratia.getResourceIdByName("id", "tabbar_progress")).getLayoutParams();
				NorratiaActivity a = activityRef.get();
				// Portrait, reverse portrait, or a smallest width of 600dp or more grows the strip
				// horizontally. Example: 0.5 on a 720 px bar animates the width from its current
				// value to 360. Landscape uses the height instead, and any other requested
				// orientation leaves both ends at 0. Unlike setProgress, this path does not clamp
				// the fraction.
				if(a.getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT 
					|| a.getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT
					|| a.getResources().getConfiguration().smallestScreenWidthDp >= 600){
					startEnd[0] = mParams.width;
					startEnd[1] = (int) (percentUploaded * tabBar.getWidth());
				}
				else if(a.getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE 
						|| a.getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE){
					startEnd[0] = mParams.height;
					startEnd[1] = (int) (percentUploaded * tabBar.getHeight());
				}
				if(progressAnimator != null)
					progressAnimator.cancel();
				
				// Linear over 1000 ms; each frame calls onAnimationUpdate on this tab bar.
				progressAnimator = ValueAnimator.ofInt(startEnd[0],startEnd[1]);
				progressAnimator.setDuration(1000);
				progressAnimator.setInterpolator(new LinearInterpolator());
				progressAnimator.addUpdateListener(NorratiaTabBar.this);
				progressAnimator.start();}
				catch(Throwable e){
					e.printStackTrace();
				}
			}
		});
	}

	/**
	 * Sets the size at once, with no animation, after clamping to 0..1. For example, -0.2 becomes
	 * 0 and 1.5 becomes 1. The fade-out below uses it with 0 to collapse the strip.
	 */
	private void setProgress(float percentUploaded){
		float clamped = percentUploaded;
		if(clamped < 0.0f)
			clamped = 0.0f;
		if(clamped > 1.0f)
			clamped = 1.0f;
		final float progress = clamped;
		final NorratiaActivity activity = activityRef.get();
		activity.runOnUiThread(new Runnable(){
			public void run() {
				try{
				View progressBar = tabBar.findViewById(Norratia.getResourceIdByName("id", "tabbar_progress"));
				LayoutParams mParams = progressBar.getLayoutParams();
				if(activity.getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT 
						|| activity.getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT
						|| activity.getResources().getConfiguration().smallestScreenWidthDp >= 600){
					mParams.width = (int) (progress * tabBar.getWidth());
				}
				else if(activity.getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
						|| activity.getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE){
					mParams.height = (int) (progress * tabBar.getHeight());
				}
				progressBar.setLayoutParams(mParams);}
				catch(Throwable e){
					e.printStackTrace();
				}
			}
		});
	}

	/**
	 * Runs on the UI thread from onThumbnailReady. clearAnimation replaces any fade already in
	 * progress, and the strip's size is reset only when the fade ends.
	 */
	private void fadeOutProgressBar(){
		View progressBar = tabBar.findViewById(Norratia.getResourceIdByName("id", "tabbar_progress"));
		AlphaAnimation fadeOut = new AlphaAnimation(1.0f, 0.0f);
		fadeOut.setDuration(1000);
		fadeOut.setInterpolator(new DecelerateInterpolator());
		fadeOut.setAnimationListener(new AnimationListener(){
			@Override
			public void onAnimationStart(Animation animation) {}
			@Override
			public void onAnimationRepeat(Animation animation) {}
			@Override
			public void onAnimationEnd(Animation animation) {
				setProgress(0.0f);
			}
		});
		progressBar.clearAnimation();
		progressBar.startAnimation(fadeOut);
	}

	/**
	 * Only the last recorded video counts. For it, any state change animates the strip back to
	 * zero, and state 0 also shows the uploading toast.
	 */
	public void onVideoStateChanged(String videoId, final int state) {
		VideoRecord lastVideo = Norratia.getLastVideo();
		if(lastVideo != null && lastVideo.videoId.equals(videoId)){
			animateProgressTo(0.0f);
	    	final NorratiaActivity activity = activityRef.get();
	    	if (activity == null) return;
	    	activity.runOnUiThread(new Runnable(){
				@Override
				public void run() {
					try {
					if(state == 0){
						final Toast toast = Toast.makeText(activity, Norratia.getString("norratiaUploading"), Toast.LENGTH_SHORT);
						toast.show();
						// Cancel the toast after one second.
						Handler handler = new Handler();
						handler.postDelayed(new Runnable(){
							@Override
							public void run() {
								toast.cancel();
							}
						}, 1000);
					}
				} catch(Throwable e) {
					e.printStackTrace();
				}}
	    	});
		}
	}
	/**
	 * The value is used as a fraction of the bar's size, so 0.25 means a quarter of the bar's
	 * width or height.
	 */
	public void onUploadProgressed(String videoId, float percentUploaded) {
		VideoRecord lastVideo = Norratia.getLastVideo();
		if(lastVideo != null && lastVideo.videoId.equals(videoId)){
			animateProgressTo(percentUploaded);	    	
		}
	}
	/**
	 * Empty because the tab bar has nothing to show when an upload starts.
	 */
	@Override
	public void onVideoUploadStarted(String videoId, String videoPath) {}
	@Override
	public void onThumbnailReady(String videoId)
	{
		VideoRecord lastVideo = Norratia.getLastVideo();
		if(lastVideo != null && lastVideo.videoId.equals(videoId)){
	    	final NorratiaActivity activity = activityRef.get();
	    	if (activity == null) return;
	    	activity.runOnUiThread(new Runnable(){
				@Override
				public void run() {
					try {
						fadeOutProgressBar();
					} catch(Throwable e) {
						e.printStackTrace();
					}
				}
	    	});
		}
	}
	@Override
	public void onVideoFinishedUploading(String videoId, final boolean isAuth) {
		final NorratiaActivity activity = activityRef.get();
		if (activity == null) return;
		activity.runOnUiThread(new Runnable(){
			public void run() {
				try{
				final Toast toast;
				if(isAuth)
					toast = Toast.makeText(activity, Norratia.getString("norratiaUploadFinished"), Toast.LENGTH_SHORT);
				else
					toast = Toast.makeText(activity, Norratia.getString("norratiaUploadFailed"), Toast.LENGTH_SHORT);
				toast.show();
				// Cancel the toast after one second.
				Handler handler = new Handler();
				handler.postDelayed(new Runnable(){
					@Override
					public void run() {
						toast.cancel();
					}
				}, 1000);}
				catch(Throwable e){
					e.printStackTrace();}
			}
		});
	}
	@Override
	public void onVideoSharedTo(HashSet<String> addedSharingServiceSet,
			String videoId, String externalMediaId, String serviceName) {}
	@Override
	public void onVideoReady(String videoId) {}
	@Override
	public void onAnimationUpdate(ValueAnimator animation) {
		// ofInt produces Integer values, so the cast matches the animator built in
		// animateProgressTo.
		final int value = (Integer)animation.getAnimatedValue();
		final NorratiaActivity activity = activityRef.get();
		activity.runOnUiThread(new Runnable(){
			public void run() {
				try{
				LayoutParams mParams = tabBar.findViewById(Norratia.getResourceIdByName("id", "tabbar_progress")).getLayoutParams();
				View progressBar = tabBar.findViewById(Norratia.getResourceIdByName("id", "tabbar_progress"));
				// The same orientation test as animateProgressTo decides which dimension the value
				// sets. Any other orientation hides the strip, and the size is left unchanged.
				if(activity.getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT 
						|| activity.getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT
						|| activity.getResources().getConfiguration().smallestScreenWidthDp >= 600){
					progressBar.setVisibility(View.VISIBLE);
					mParams.width = value;
				}
				else if((activity.getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
							|| activity.getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE)){
					progressBar.setVisibility(View.VISIBLE);
					mParams.height = value;
				}
				else
					progressBar.setVisibility(View.GONE);
				progressBar.setLayoutParams(mParams);}
				catch(Throwable e){
					e.printStackTrace();
				}
			}
		});
	}

}

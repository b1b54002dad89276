/*
 * Builds the tab items inside the activity's tab bar layout and tracks which one is selected,
 * passing clicks to registered TabListeners. The list of tabs is the class itself, and each
 * TabItem's index equals its list position, which the selection code relies on. The bar also
 * listens to VideoUploader: upload progress grows a bar across the container through a
 * ValueAnimator, toasts report start, finish and failure, and the bar fades out when hidden. The
 * activity is held weakly, and view changes from these callbacks are posted with runOnUiThread.
 */
package com.norratia.android;

import android.animation.ValueAnimator;
import android.content.pm.ActivityInfo;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.LinearInterpolator;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashSet;
import app.util.NorratiaUtils;

public final class TabBar extends ArrayList<TabItem> implements ValueAnimator.AnimatorUpdateListener, VideoEventListener
{
	/**
	 * Parent of both the tab row and the progress bar; every view lookup in this class goes
	 * through it.
	 */
	RelativeLayout containerLayout;

	private HashSet<TabListener> listeners = new HashSet<TabListener>();
	/**
	 * Index of the highlighted tab, set to 0 at the end of the constructor.
	 */
	private int selectedIndex;

	/**
	 * A weak reference does not keep the activity reachable; the upload callbacks return early
	 * once it has been collected.
	 */
	WeakReference<NorratiaActivity> activityRef;
	/**
	 * The running progress animation; each new progress value cancels it and replaces it.
	 */
	ValueAnimator progressAnimator;

	public TabBar(final NorratiaActivity a, int tabConstants)
	{
		this.activityRef = new WeakReference<NorratiaActivity>(a);

		containerLayout = (RelativeLayout) a.findViewById(NorratiaUtils.getResourceId("id", "tabbar"));
		LinearLayout innerLayout = (LinearLayout) containerLayout.findViewById(NorratiaUtils.getResourceId("id", "tabbar_items"));

		// 0: share, watch and profile tabs; 1: watch and profile tabs only
		if (tabConstants == 0)
		{
			this.add(0, new TabBuilder().setActivity(a).setType(TabItem.TabType.SHARE).setIconResource(NorratiaUtils.getResourceId("drawable", "norratia_share_icon")).setTextSize(11).setRequiresInternet(false).setIndex(0).build());
			this.add(1, new TabBuilder().setActivity(a).setType(TabItem.TabType.WATCH).setIconResource(NorratiaUtils.getResourceId("drawable", "norratia_watch_icon")).setTextSize(11).setRequiresInternet(true).setIndex(1).build());
			this.add(2, new TabBuilder().setActivity(a).setType(TabItem.TabType.PROFILE).setIconResource(NorratiaUtils.getResourceId("drawable", "norratia_profile_icon")).setTextSize(11).setRequiresInternet(true).setIndex(2).build());
		}
		else if (tabConstants == 1)
		{
			this.add(0, new TabBuilder().setActivity(a).setType(TabItem.TabType.WATCH).setIconResource(NorratiaUtils.getResourceId("drawable", "norratia_watch_icon")).setTextSize(11).setRequiresInternet(true).setIndex(0).build());
			this.add(1, new TabBuilder().setActivity(a).setType(TabItem.TabType.PROFILE).setIconResource(NorratiaUtils.getResourceId("drawable", "norratia_profile_icon")).setTextSize(11).setRequiresInternet(true).setIndex(1).build());
		}

		// Every tab gets a click listener and starts with the unfocused colour; tab 0 is
		// highlighted afterwards.
		for (final TabItem tab : this)
		{
			tab.getView().setOnClickListener(new View.OnClickListener()
			{
				public void onClick(View v)
				{
					onItemClicked(tab);
				}
			});
			innerLayout.addView(tab.getView());
			deselectItemView(tab.getIndex());
		}
		selectedIndex = 0;
		selectItemView(0);

		VideoUploader.addProgressListener(this);
	}

	private void selectItemView(int index)
	{
		this.get(index).getView().setBackgroundColor(NorratiaUtils.getColor("norratiaTabItemFocusColor"));
		this.get(index).getView().setSelected(true);
	}

	private void deselectItemView(int index)
	{
		this.get(index).getView().setBackgroundColor(NorratiaUtils.getColor("norratiaTabItemUnfocusColor"));
		this.get(index).getView().setSelected(false);
	}

	public void hide()
	{
		containerLayout.setVisibility(View.GONE);
	}

	public void show()
	{
		containerLayout.setVisibility(View.VISIBLE);
	}

	public TabItem getSelectedTab()
	{
		return this.get(selectedIndex);
	}

	/**
	 * The clicked view is highlighted before setSelectedIndex, which unhighlights the previous
	 * view only when it differs, so clicking the current tab keeps it highlighted.
	 */
	protected void onItemClicked(TabItem tab)
	{
		int index = tab.getIndex();
		selectItemView(index);
		setSelectedIndex(index);
	}

	/**
	 * Out-of-range indexes are ignored. Example: with tab 0 selected and tab 2 clicked, each
	 * listener gets onTabSelected(tab 2) then onTabUnselected(tab 0), view 0 loses its highlight
	 * and selectedIndex becomes 2. Listeners sit in a HashSet, so one listener added twice is
	 * notified once and their order is not fixed.
	 */
	private synchronized void setSelectedIndex(int index)
	{
		if (index < 0 || index >= this.size())
			return;

		for (TabListener listener : listeners)
		{
			if (index != selectedIndex)
			{
				listener.onTabSelected(this.get(index));
				listener.onTabUnselected(this.get(selectedIndex));
			}
			else
			{
				listener.onTabReselected(this.get(selectedIndex));
			}
		}
		if (index != selectedIndex)
			deselectItemView(selectedIndex);

		selectedIndex = index;
	}

	public void addTabListener(TabListener listener)
	{
		listeners.add(listener);
	}

	/**
	 * Animates the bar from its current layout size to progress times the container size over 1000
	 * ms. Width is used in portrait or when the smallest screen width is at least 600 dp, height
	 * in landscape. Example: container 720 px wide, bar at 0, progress 0.5 animates the width from
	 * 0 to 360. Any other requested orientation leaves both bounds 0.
	 */
	private void startProgressAnimation(final float progress)
	{
		final NorratiaActivity a = activityRef.get();
		if (a == null) return;
		a.runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				View progressBar = containerLayout.findViewById(NorratiaUtils.getResourceId("id", "tabbar_progress"));
				progressBar.setAlpha(1);

				ViewGroup.LayoutParams progressParams = containerLayout.findViewById(NorratiaUtils.getResourceId("id", "tabbar_progress")).getLayoutParams();

				int[] progressBounds = new int[2];

				NorratiaActivity activity = activityRef.get();
				if (activity.getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT || activity.getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT || activity.getResources().getConfiguration().smallestScreenWidthDp >= 600)
				{
					progressBounds[0] = progressParams.width;
					progressBounds[1] = (int) (containerLayout.getWidth() * progress);
				}
				else if (activity.getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE || activity.getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE)
				{
					progressBounds[0] = progressParams.height;
					progressBounds[1] = (int) (containerLayout.getHeight() * progress);
				}

				// Without the cancel, two animators would both write the bar's size.
				if (progressAnimator != null)
					progressAnimator.cancel();
				progressAnimator = ValueAnimator.ofInt(progressBounds[0], progressBounds[1]);
				progressAnimator.setDuration(1000);
				progressAnimator.setInterpolator(new LinearInterpolator());
				progressAnimator.addUpdateListener(TabBar.this);
				progressAnimator.start();
			}
		});
	}

	// Fades the progress bar out, then resets it to empty
	private void fadeOutProgress()
	{
		View progressBar = containerLayout.findViewById(NorratiaUtils.getResourceId("id", "tabbar_progress"));
		AlphaAnimation fadeOut = new AlphaAnimation(1.0F, 0.0F);
		fadeOut.setDuration(1000);
		fadeOut.setInterpolator(new DecelerateInterpolator());
		// When the fade ends the bar is shrunk to zero, so it does not show again once the
		// animation stops affecting it.
		fadeOut.setAnimationListener(new Animation.AnimationListener()
		{
			@Override
			public void onAnimationStart(Animation animation)
			{
			}

			@Override
			public void onAnimationEnd(Animation animation)
			{
				setProgressImmediately(0.0F);
			}

			@Override
			public void onAnimationRepeat(Animation animation)
			{
			}
		});
		// Clears a fade still running from an earlier hide before starting this one.
		progressBar.clearAnimation();
		progressBar.startAnimation(fadeOut);
	}

	// Sets the progress bar straight to the given fraction, without animating
	private void setProgressImmediately(float progress)
	{
		// Clamped to 0..1: 1.4 becomes 1.0 and -0.2 becomes 0.0.
		if (progress < 0.0F)
			progress = 0.0F;
		if (progress > 1.0F)
			progress = 1.0F;

		final float clampedProgress = progress;
		final NorratiaActivity a = activityRef.get();
		a.runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				View progressBar = containerLayout.findViewById(NorratiaUtils.getResourceId("id", "tabbar_progress"));
				ViewGroup.LayoutParams progressParams = progressBar.getLayoutParams();
				// The same orientation rules as startProgressAnimation; for other orientations the
				// layout params are reapplied unchanged.
				if (a.getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT || a.getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT || a.getResources().getConfiguration().smallestScreenWidthDp >= 600)
				{
					progressParams.width = (int) (containerLayout.getWidth() * clampedProgress);
				}
				else if (a.getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE || a.getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE)
				{
					progressParams.height = (int) (containerLayout.getHeight() * clampedProgress);
				}
				progressBar.setLayoutParams(progressParams);
			}
		});
	}

	@Override
	public void onShow()
	{
		// Animates the bar from its current size back to zero and shows the uploading toast.
		startProgressAnimation(0f);

		NorratiaActivity a = activityRef.get();
		if (a == null) return;
		a.runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				Toast t = Toast.makeText(activityRef.get(), NorratiaUtils.getString("norratiaUploading"), Toast.LENGTH_SHORT);
				t.show();
			}
		});
	}

	@Override
	public void onProgress(float progress)
	{
		// The next animation starts from the size the previous one last wrote, so rapid updates
		// continue from where the bar is.
		startProgressAnimation(progress);
	}

	@Override
	public void onHide()
	{
		// fadeOutProgress touches views directly, so it is posted to the UI thread.
		NorratiaActivity a = activityRef.get();
		if (a == null) return;
		a.runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				fadeOutProgress();
			}
		});
	}

	@Override
	public void onEnabledChanged(final boolean enabled)
	{
		// Only a toast results: enabled true reports the upload finished, false reports it failed.
		final NorratiaActivity a = activityRef.get();
		if (a == null) return;
		a.runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				if (enabled)
				{
					Toast t = Toast.makeText(activityRef.get(), NorratiaUtils.getString("norratiaUploadFinished"), Toast.LENGTH_SHORT);
					t.show();
				}
				else
				{
					Toast t = Toast.makeText(activityRef.get(), NorratiaUtils.getString("norratiaUploadFailed"), Toast.LENGTH_SHORT);
					t.show();
				}
			}
		});
	}

	/**
	 * Each frame posts the animated Integer, an Integer because the animator uses ofInt, as the
	 * bar's width or height by the same orientation rules; any other orientation hides the bar
	 * with GONE.
	 */
	@Override
	public void onAnimationUpdate(ValueAnimator animation)
	{
		final NorratiaActivity a = activityRef.get();
		final int value = (Integer) animation.getAnimatedValue();
		a.runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				View progressBar = containerLayout.findViewById(NorratiaUtils.getResourceId("id", "tabbar_progress"));

				ViewGroup.LayoutParams progressParams = progressBar.getLayoutParams();
				if (a.getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT || a.getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT || a.getResources().getConfiguration().smallestScreenWidthDp >= 600)
				{
					progressBar.setVisibility(View.VISIBLE);
					progressParams.width = value;
				}
				else if (a.getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE || a.getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE)
				{
					progressBar.setVisibility(View.VISIBLE);
					progressParams.height = value;
				}

				else
				{
					progressBar.setVisibility(View.GONE);
				}

				progressBar.setLayoutParams(progressParams);
			}
		});
	}
}

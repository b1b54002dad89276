/*
 * Builds the row of tab views inside the activity's tab bar, tracks which tab is selected and
 * reports selection changes to registered listeners. The list itself holds the tabs, and each
 * tab's stored index must equal its list position because highlighting and selection look tabs up
 * with get(index). As a Norratia listener, it also drives a progress view during video uploads.
 * Each progress report replaces progressAnimator with a new one that resizes the view, and a
 * finished upload grows the view to full size, fades it out and shrinks it back to zero. The
 * activity is held weakly, and view changes are posted to its UI thread.
 */
package com.norratia.android;

import android.animation.Animator;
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
import java.util.Iterator;
import app.util.NorratiaUtils;

public final class NorratiaTabBar extends ArrayList<TabItem> implements
    NorratiaListener, ValueAnimator.AnimatorUpdateListener {
  /**
   * Held weakly so the bar does not keep the activity alive; animateProgress and the upload
   * callbacks return early once the reference is cleared.
   */
  WeakReference<NorratiaActivity> activityRef;
  RelativeLayout tabBarLayout;
  /**
   * Each new animator is built only after the previous one is cancelled, so a single animator
   * drives the progress view at a time.
   */
  ValueAnimator progressAnimator;
  /**
   * A set, so adding the same listener twice still gives one callback per event; the order in
   * which listeners are called is not defined.
   */
  private HashSet<TabSelectionListener> listeners = new HashSet<TabSelectionListener>();
  /**
   * List position of the current tab, which is 0 right after construction.
   */
  private int selectedIndex;

  public NorratiaTabBar(final NorratiaActivity activity, int layoutEnum) {
    // get a weak reference to the activity
    activityRef = new WeakReference<NorratiaActivity>(activity);

    // Both lookups expect the activity's content to already include the tabbar and tabbar_items
    // views.
    tabBarLayout =
        (RelativeLayout) activity.findViewById(NorratiaUtils
            .getResourceId("id", "tabbar"));
    LinearLayout tabbarItems =
        (LinearLayout) tabBarLayout.findViewById(NorratiaUtils
            .getResourceId("id", "tabbar_items"));

    // layoutEnum must be one of the two layout constants; any other value adds no tabs, and the
    // initial highlight of index 0 then throws IndexOutOfBoundsException.
    if (layoutEnum == NorratiaTabBar.TABBAR_HAS_EVERYTHING) {
      // setActivity has to come before setPadding, which reads the activity's resources. The share
      // tab starts disabled.
      TabItemBuilder builder =
          new TabItemBuilder()
              .setActivity(activity)
              .setType(TabItem.TabType.SHARE)
              .setIconResId(
                  NorratiaUtils.getResourceId("drawable",
                      "norratia_share_icon")).setPadding(
                  NorratiaTabBar.DEFAULT_TAB_PADDING).setEnabled(false)
              .setIndex(NorratiaTabBar.SHARE_TAB_INDEX);
      this.add(NorratiaTabBar.SHARE_TAB_INDEX, builder.build());

      builder =
          new TabItemBuilder()
              .setActivity(activity)
              .setType(TabItem.TabType.WATCH)
              .setIconResId(
                  NorratiaUtils.getResourceId("drawable",
                      "norratia_watch_icon")).setPadding(
                  NorratiaTabBar.DEFAULT_TAB_PADDING).setEnabled(true)
              .setIndex(NorratiaTabBar.WATCH_TAB_INDEX);
      this.add(NorratiaTabBar.WATCH_TAB_INDEX, builder.build());

      builder =
          new TabItemBuilder()
              .setActivity(activity)
              .setType(TabItem.TabType.PROFILE)
              .setIconResId(
                  NorratiaUtils.getResourceId("drawable",
                      "norratia_profile_icon")).setPadding(
                  NorratiaTabBar.DEFAULT_TAB_PADDING).setEnabled(true)
              .setIndex(NorratiaTabBar.PROFILE_TAB_INDEX);
      this.add(NorratiaTabBar.PROFILE_TAB_INDEX, builder.build());
    } else if (layoutEnum == NorratiaTabBar.TABBAR_LACKS_SHARE) {
      // Without a share tab, watch and profile shift to indices 0 and 1, so stored indices still
      // match list positions.
      TabItemBuilder builder =
          new TabItemBuilder()
              .setActivity(activity)
              .setType(TabItem.TabType.WATCH)
              .setIconResId(
                  NorratiaUtils.getResourceId("drawable",
                      "norratia_watch_icon")).setPadding(
                  NorratiaTabBar.DEFAULT_TAB_PADDING).setEnabled(true)
              .setIndex(0);
      this.add(0, builder.build());

      builder =
          new TabItemBuilder()
              .setActivity(activity)
              .setType(TabItem.TabType.PROFILE)
              .setIconResId(
                  NorratiaUtils.getResourceId("drawable",
                      "norratia_profile_icon")).setPadding(
                  NorratiaTabBar.DEFAULT_TAB_PADDING).setEnabled(true)
              .setIndex(1);
      this.add(1, builder.build());
    }

    // Views are added in list order, so the visible order follows the indices. Each click listener
    // captures its own item, and every tab starts unhighlighted before the first one is
    // highlighted.
    for (final TabItem item : this) {
      item.getView().setOnClickListener(new View.OnClickListener() {

        @Override
        public void onClick(View view) {
          onTabClicked(item);
        }
      });
      tabbarItems.addView(item.getView());
      this.unhighlightTab(item.getIndex());
    }

    // Index 0 is the share tab in the full layout, but it is the watch tab when share is left out.
    this.selectedIndex = NorratiaTabBar.SHARE_TAB_INDEX;
    this.highlightTab(NorratiaTabBar.SHARE_TAB_INDEX);

    // Registering last means upload callbacks only arrive once every tab view exists.
    Norratia.addListener(this);
  }

  private void highlightTab(int index) {
    this.get(index).getView()
        .setBackgroundColor(NorratiaUtils.getColor("norratiaTabItemFocusColor"));
    this.get(index).getView().setSelected(true);
  }

  private void unhighlightTab(int index) {
    this.get(index).getView()
        .setBackgroundColor(NorratiaUtils.getColor("norratiaTabItemUnfocusColor"));
    this.get(index).getView().setSelected(false);
  }

  /**
   * Hides the NorratiaTabBar from view, both from the host app developer and the
   * user.
   */
  public void hide() {
    this.tabBarLayout.setVisibility(View.GONE);
  }

  /**
   * Shows the NorratiaTabBar from view, both from the host app developer (if
   * different from the user)
   */
  public void show() {
    this.tabBarLayout.setVisibility(View.VISIBLE);
  }

  /**
   * Gets the currently selected TabItem.
   * 
   * @see NorratiaTabBar
   * @see TabItem
   * @return The selected TabItem
   */
  public TabItem getSelectedTab() {
    return this.get(selectedIndex);
  }

  /**
   * Highlighting happens before selectTab, which unhighlights the previous tab only when it
   * differs, so tapping the current tab leaves it highlighted.
   */
  protected void onTabClicked(TabItem pItem) {
    int index = pItem.getIndex();
    this.highlightTab(index);
    this.selectTab(index);
  }

  /**
   * Example: with tab 0 selected, a click on tab 2 gives each listener onTabSelected(tab 2) then
   * onTabUnselected(tab 0), unhighlights tab 0 and stores 2. selectedIndex changes only after all
   * listeners have run, so getSelectedTab inside a callback still returns the old tab.
   */
  private synchronized void selectTab(int index) {
    if ((index < 0) || (index >= this.size())) {
      return;
    }

    Iterator<TabSelectionListener> iter = listeners.iterator();
    while (iter.hasNext()) {
      TabSelectionListener tabListener = iter.next();
      if (index != this.selectedIndex) {
        tabListener.onTabSelected(this.get(index));
        tabListener.onTabUnselected(this.get(selectedIndex));
      } else {
        tabListener.onTabReselected(this.get(selectedIndex));
      }
    }
    if (index != this.selectedIndex) {
      this.unhighlightTab(selectedIndex);
    }

    selectedIndex = index;
  }

  /**
   * Adds a listener for tab selection.
   * 
   * @param listener
   *          The listener for tab selection events
   */
  public void addTabListener(TabSelectionListener listener) {
    this.listeners.add(listener);
  }

  /**
   * Posts to the UI thread, where the view is made fully opaque and a new animator is built and
   * started.
   */
  private void animateProgress(final float progress) {
    NorratiaActivity activity = activityRef.get();
    if (activity == null) return;
    activity.runOnUiThread(new Runnable() {

      @Override
      public void run() {
        tabBarLayout.findViewById(
            NorratiaUtils.getResourceId("id", "tabbar_progress")).setAlpha(1.0f);
        prepareProgressAnimator(progress);
        progressAnimator.start();
      }
    });
  }

  // replaces the progress animator with one that grows the progress bar from
  // its current size to the given fraction of the tab bar
  private void prepareProgressAnimator(float progress) {
    // Holds the start and end sizes. If the requested orientation is not portrait, landscape or
    // one of their reverses, and the screen is below 600dp, both stay 0 and each update then hides
    // the view.
    int[] beginProgressAndEnd = new int[2];
    ViewGroup.LayoutParams params =
        tabBarLayout.findViewById(
            NorratiaUtils.getResourceId("id", "tabbar_progress"))
            .getLayoutParams();
    NorratiaActivity activity = activityRef.get();
    // Portrait, or any screen at least 600dp wide, grows the view's width; a landscape phone grows
    // its height, matching the vertical tab layout TabItemBuilder uses there. Example: progress
    // 0.5 on a bar 720 pixels wide animates from the current width to 360.
    if (activity.getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        || activity.getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT
        || activity.getResources().getConfiguration().smallestScreenWidthDp >= 600) {
      beginProgressAndEnd[0] = params.width;
      beginProgressAndEnd[1] = (int) (tabBarLayout.getWidth() * progress);
    } else if (activity.getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
        || activity.getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE) {
      beginProgressAndEnd[0] = params.height;
      beginProgressAndEnd[1] = (int) (tabBarLayout.getHeight() * progress);
    }
    // Cancelling fires the cancel callback of a finish animator, so a progress update that arrives
    // mid-finish still triggers its fade-out.
    if (progressAnimator != null) {
      progressAnimator.cancel();
    }
    progressAnimator =
        ValueAnimator.ofInt(beginProgressAndEnd[0], beginProgressAndEnd[1]);
    progressAnimator.setDuration(NorratiaTabBar.DEFAULT_PROGRESS_ANIMATION_TIME);
    progressAnimator.setInterpolator(new LinearInterpolator());
    // Updates flow to onAnimationUpdate, which applies each value to the layout params.
    progressAnimator.addUpdateListener(this);
  }

  /*
   * NorratiaListener delegate methods/pass-throughs for uploading animation
   * updates and error messages
   */
  @Override
  public void NorratiaViewDidAppear() {}

  @Override
  public void NorratiaViewDidDisappear() {}

  /**
   * Animating toward 0 resets the bar from wherever the last upload left it, before the toast is
   * shown.
   */
  @Override
  public void NorratiaVideoWillBeginUploading(String fileName, String videoId) {
    this.animateProgress(0.0f);

    final NorratiaActivity activity = activityRef.get();
    if (activity == null) return;
    activity.runOnUiThread(new Runnable() {

      @Override
      public void run() {
        Toast.makeText(activityRef.get(), NorratiaUtils.getString("norratiaUploading"),
            Toast.LENGTH_SHORT).show();
      }
    });
  }

  @Override
  public void NorratiaVideoUploadProgressed(String videoId, float progress) {
    // progress is a fraction of the bar's length, so 0.25 on an 800-pixel bar animates toward 200
    // pixels.
    this.animateProgress(progress);
  }

  @Override
  public void NorratiaVideoFinishedUploading(final String fileName,
      final boolean success) {
    // On failure only a toast is shown and the bar keeps its last size; on success the bar grows
    // to full length, then fades and collapses.
    final NorratiaActivity activity = activityRef.get();
    if (activity == null) return;
    activity.runOnUiThread(new Runnable() {

      @Override
      public void run() {
        if (!success) {
          Toast.makeText(activity,
              NorratiaUtils.getString("norratiaUploadFailed"),
              Toast.LENGTH_SHORT).show();
          return;
        } else {
          // trigger progress bar animation here
          int[] beginProgressAndEnd = new int[2];
          ViewGroup.LayoutParams params =
              tabBarLayout.findViewById(
                  NorratiaUtils.getResourceId("id", "tabbar_progress"))
                  .getLayoutParams();
          if (activity.getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
              || activity.getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT
              || activity.getResources().getConfiguration().smallestScreenWidthDp >= 600) {
            beginProgressAndEnd[0] = params.width;
            beginProgressAndEnd[1] = (int) (tabBarLayout.getWidth() * 1.0f);
          } else if (activity.getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
              || activity.getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE) {
            beginProgressAndEnd[0] = params.height;
            beginProgressAndEnd[1] = (int) (tabBarLayout.getHeight() * 1.0f);
          }
          if (progressAnimator != null) {
            progressAnimator.cancel();
          }
          progressAnimator =
              ValueAnimator.ofInt(beginProgressAndEnd[0],
                  beginProgressAndEnd[1]);
          progressAnimator.setDuration(NorratiaTabBar.DEFAULT_PROGRESS_ANIMATION_TIME);
          progressAnimator.setInterpolator(new LinearInterpolator());
          progressAnimator.addUpdateListener(NorratiaTabBar.this);
          // This second setDuration replaces the 1000 ms set above, so the finish animation lasts
          // 200 ms.
          progressAnimator
              .setDuration(NorratiaTabBar.FINISH_PROGRESS_ANIMATION_TIME);
          // Both end and cancel fade the bar, so a finish animator that is replaced by a new
          // progress update still hides it.
          progressAnimator.addListener(new Animator.AnimatorListener() {

            @Override
            public void onAnimationStart(Animator arg0) {}

            @Override
            public void onAnimationRepeat(Animator arg0) {}

            // The Runnable runs directly on the animator's thread, which is the UI thread because
            // start is called inside runOnUiThread.
            @Override
            public void onAnimationEnd(Animator arg0) {
              (new Runnable() {

                public void run() {
                  hideProgressBar();
                }
              }).run();
            }

            @Override
            public void onAnimationCancel(Animator arg0) {
              (new Runnable() {

                public void run() {
                  hideProgressBar();
                }
              }).run();
            }

            private void hideProgressBar() {
              final View progress =
                  tabBarLayout.findViewById(NorratiaUtils.getResourceId("id",
                      "tabbar_progress"));
              // The alpha animation fades only what is drawn; the view stays visible, and its size
              // is cleared once the fade ends.
              AlphaAnimation hideAnim = new AlphaAnimation(1.0f, 0.0f);
              hideAnim
                  .setDuration(NorratiaTabBar.DEFAULT_ALPHA_ANIMATION_TIME);
              hideAnim.setInterpolator(new DecelerateInterpolator());
              hideAnim.setAnimationListener(new Animation.AnimationListener() {

                @Override
                public void onAnimationEnd(Animation animation) {
                  // scaleValue is 0, so after the fade the width or height is set to 0, leaving
                  // the bar empty for the next upload.
                  float scaleValue = 0.0f;
                  if (scaleValue < 0) {
                    scaleValue = 0.0f;
                  }
                  if (scaleValue > 1) {
                    scaleValue = 1.0f;
                  }
                  final float temp = scaleValue;
                  activity.runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                      ViewGroup.LayoutParams params2 =
                          progress.getLayoutParams();
                      if (activity.getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
                          || activity.getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT
                          || activity.getResources()
                              .getConfiguration().smallestScreenWidthDp >= 600) {
                        progress.setVisibility(View.VISIBLE);
                        int width = (int) (tabBarLayout.getWidth() * temp);
                        params2.width = width;
                      } else if (activity.getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
                          || activity.getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE) {
                        progress.setVisibility(View.VISIBLE);
                        int height =
                            (int) (tabBarLayout.getHeight() * temp);
                        params2.height = height;
                      } else {
                        // When no portrait, landscape or tablet case matches, the view is hidden
                        // instead of resized.
                        progress.setVisibility(View.GONE);
                      }
                      progress.setLayoutParams(params2);
                    }
                  });
                }

                @Override
                public void onAnimationRepeat(Animation animation) {}

                @Override
                public void onAnimationStart(Animation animation) {}
              });
              // Clearing first stops any fade that is still running before the new one starts.
              progress.clearAnimation();
              progress.startAnimation(hideAnim);
            }
          });
          progressAnimator.start();
          Toast.makeText(activity, NorratiaUtils.getString("norratiaUploadFinished"), 
              Toast.LENGTH_SHORT).show();
        }
      }
    });
  }

  @Override
  public void NorratiaVideoThumbnailReadyAtFilePath(String path) {}

  /*
   * Pass-through methods
   */
  @Override
  public void NorratiaVideoSharedTo(String fileName, String whereSharedTo,
      boolean success) {}

  @Override
  public void NorratiaVideoSharedToFacebook(String fileName, boolean success) {}

  @Override
  public void NorratiaVideoSharedToTwitter(String fileName, boolean success) {}

  @Override
  public void NorratiaVideoSharedToYoutube(String fileName, boolean success) {}

  /* Progress bar animation */

  @Override
  public void onAnimationUpdate(ValueAnimator arg0) {
    // The animator was built with ofInt, so the value is an Integer in pixels.
    final int newValue = (Integer) arg0.getAnimatedValue();
    final NorratiaActivity activity = activityRef.get();
    activity.runOnUiThread(new Runnable() {

      @Override
      public void run() {
        ViewGroup.LayoutParams params2 =
            tabBarLayout.findViewById(
                NorratiaUtils.getResourceId("id", "tabbar_progress"))
                .getLayoutParams();
        View progress =
            tabBarLayout.findViewById(NorratiaUtils.getResourceId("id",
                "tabbar_progress"));
        // Uses the same orientation rule as prepareProgressAnimator, so the value lands on the
        // width or height, matching how the start and end sizes were measured.
        if (activity.getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
            || activity.getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT
            || activity.getResources().getConfiguration().smallestScreenWidthDp >= 600) {
          progress.setVisibility(View.VISIBLE);
          params2.width = newValue;
        } else if (activity.getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
            || activity.getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE) {
          progress.setVisibility(View.VISIBLE);
          params2.height = newValue;
        } else {
          // Any other orientation on a small screen hides the view.
          progress.setVisibility(View.GONE);
        }
        progress.setLayoutParams(params2);
      }

    });
  }

  /**
   * Index constants for the full layout; SHARE_TAB_INDEX also serves as the initial selection in
   * both layouts.
   */
  private static final int SHARE_TAB_INDEX = 0;
  private static final int WATCH_TAB_INDEX = 1;
  private static final int PROFILE_TAB_INDEX = 2;

  /**
   * Accepted values for the constructor's layoutEnum.
   */
  private static final int TABBAR_HAS_EVERYTHING = 0;
  private static final int TABBAR_LACKS_SHARE = 1;

  /**
   * Padding in dp, which TabItemBuilder converts to pixels for every tab.
   */
  static final int DEFAULT_TAB_PADDING = 11;

  /**
   * Durations in milliseconds.
   */
  private static final long DEFAULT_PROGRESS_ANIMATION_TIME = 1000;
  private static final long DEFAULT_ALPHA_ANIMATION_TIME = 1000;
  private static final long FINISH_PROGRESS_ANIMATION_TIME = 200;
}

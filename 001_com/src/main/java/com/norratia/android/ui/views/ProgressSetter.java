/*
 * Applies a progress fraction to the tab bar's progress strip in one step, without animation;
 * NorratiaTabBar.setProgressImmediately runs it on the UI thread. The strip's width or height
 * becomes the fraction times the bar's size, using the same orientation rule as the animated path.
 */
package com.norratia.android.ui.views;

import android.content.pm.ActivityInfo;
import android.view.View;
import android.view.ViewGroup;

import com.norratia.android.Norratia;
import com.norratia.android.ui.NorratiaActivity;
import app.util.NorratiaUtils;

class ProgressSetter implements Runnable {
   private NorratiaActivity activity;
   private float progress;
   private NorratiaTabBar tabBar;

   ProgressSetter(NorratiaTabBar bar, NorratiaActivity activity, float progress) {
      this.tabBar = bar;
      this.activity = activity;
      this.progress = progress;
   }

   public void run() {
      try {
         View progressView = this.tabBar.tabBarView.findViewById(NorratiaUtils.getResourceId("id", "tabbar_progress"));
         ViewGroup.LayoutParams layoutParams = progressView.getLayoutParams();
         // Portrait-like orientations, or screens at least 600 dp in their smallest width, take
         // the width branch below; for example, a bar 1080 px wide and progress 0.25 give a width
         // of 270.
         if (this.activity.getRequestedOrientation() != ActivityInfo.SCREEN_ORIENTATION_PORTRAIT && this.activity.getRequestedOrientation() != ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT && this.activity.getResources().getConfiguration().smallestScreenWidthDp < 600) {
            // Landscape sizes the strip's height instead, and any other orientation hides it.
            if (this.activity.getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE || this.activity.getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE) {
               progressView.setVisibility(View.VISIBLE);
               layoutParams.height = (int)((float)this.tabBar.tabBarView.getHeight() * this.progress);
            } else {
               progressView.setVisibility(View.GONE);
            }
         } else {
            progressView.setVisibility(View.VISIBLE);
            layoutParams.width = (int)((float)this.tabBar.tabBarView.getWidth() * this.progress);
         }

         // Failures are only printed, so a missing view leaves the strip unchanged.
         progressView.setLayoutParams(layoutParams);
      } catch (Throwable e) {
         e.printStackTrace();
      }

   }
}

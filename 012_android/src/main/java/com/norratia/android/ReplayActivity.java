/*
 * Builds a full-screen vertical layout as the only fragment container, copies the launching
 * intent's title, video_url and video_id extras into one JSON string, and hands that string to a
 * new ReplayFragment as its "jsonString" argument. The fragment field can later be swapped through
 * the two setFragment overloads, and backPressed records whether back has been pressed during this
 * activity.
 */
package com.norratia.android;

import android.os.Bundle;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import org.json.JSONException;
import org.json.JSONObject;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;

public class ReplayActivity extends FragmentActivity {
   private Fragment fragment;
   private boolean backPressed = false;

   @Override
   public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      LinearLayout layout;
      (layout = new LinearLayout(this)).setOrientation(LinearLayout.VERTICAL);
      // The fixed id is what the add transaction below targets, so the container and the
      // transaction must use the same value.
      layout.setId(1234321);
      layout.setGravity(Gravity.CENTER_HORIZONTAL);
      this.setContentView(layout, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
      // With saved state the fragment manager restores the earlier fragment into this container,
      // so adding another one here would stack a second copy on top.
      if(savedInstanceState != null) {
         return;
      }

      // An intent without extras gets an empty Bundle, so the getString defaults below still apply
      // instead of a NullPointerException.
      Bundle extras = this.getIntent().getExtras() != null ? this.getIntent().getExtras() : new Bundle();
      JSONObject json = new JSONObject();

      try {
         // A missing extra becomes "" instead of null, so every key is present in the JSON.
         json.put("title", extras.getString("title", ""));
         json.put("video_url", extras.getString("video_url", ""));
         json.put("video_id", extras.getString("video_id", ""));
      } catch (JSONException e) {
         e.printStackTrace();
      }

      Bundle arguments;
      (arguments = new Bundle()).putString("jsonString", json.toString());
      this.fragment = new ReplayFragment();
      this.fragment.setArguments(arguments);
      this.getSupportFragmentManager().beginTransaction().add(layout.getId(), this.fragment).commit();
   }

   public void setFragment(VideoPlayerFragment fragment) {
      this.fragment = fragment;
   }

   public void setFragment(PlayerFragment fragment) {
      this.fragment = fragment;
   }


   public boolean getBackPressed() {
      return this.backPressed;
   }

   @Override
   public void onBackPressed() {
      super.onBackPressed();
      // Set after super, which by default finishes the activity or pops a back-stack entry.
      this.backPressed = true;
   }
}

/*
 * Alert with a title, a message and one OK button about unclaimed videos; SignInFragment shows it
 * after a sign-in whose response sets has_unclaimed_videos.
 */
package com.norratia.android;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import app.util.NorratiaUtils;

public final class UnclaimedVideosDialog extends DialogFragment {
   public final Dialog onCreateDialog(Bundle savedInstanceState) {
      String title = NorratiaUtils.getString("norratiaUnclaimedVideos");
      String message = NorratiaUtils.getString("norratiaAnyUnclaimedVideos");
      AlertDialog.Builder builder;
      (builder = new AlertDialog.Builder(this.getActivity())).setNeutralButton(NorratiaUtils.getString("norratiaOk"), null).setTitle(title).setMessage(message);
      return builder.create();
   }
}

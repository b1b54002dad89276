/*
 * Alert about unclaimed videos: a fixed title and message and an OK button that only closes it.
 */
package com.norratia.android.ui.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;

import com.norratia.android.Norratia;

/** A dialog that tells the user about unclaimed videos. */
public final class UnclaimedVideosDialog extends DialogFragment {

  @Override
  public Dialog onCreateDialog(Bundle savedInstanceState) {

    String title = Norratia.getString("norratiaUnclaimedVideos");
    String message = Norratia.getString("norratiaAnyUnclaimedVideos");

    AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());

    // The null neutral listener means that OK just dismisses the dialog.
    alertDialogBuilder.setNeutralButton(Norratia.getString("norratiaOk"), null).setTitle(title).setMessage(message);

    return alertDialogBuilder.create();
  }
}

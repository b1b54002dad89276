/*
 * Alert telling the user that no video is available, with one OK button that only closes it.
 */
package com.norratia.android.ui.dialog;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;

import com.norratia.android.Norratia;

@SuppressLint("ValidFragment")
public final class NoVideoDialog extends DialogFragment {

  /**
   * Puts one fixed string entry into the saved state before the superclass saves its own.
   * onCreateDialog builds the same dialog whether or not saved state is present.
   */
  @Override
  public void onSaveInstanceState(Bundle outState) {
    // Store a placeholder entry in the saved state
    final String WORKAROUND_FOR_BUG_19917_KEY = "WORKAROUND_FOR_BUG_19917_KEY";
    final String WORKAROUND_FOR_BUG_19917_VALUE = "WORKAROUND_FOR_BUG_19917_VALUE";
    outState.putString(WORKAROUND_FOR_BUG_19917_KEY, WORKAROUND_FOR_BUG_19917_VALUE);
    super.onSaveInstanceState(outState);
  }

  @Override
  public Dialog onCreateDialog(Bundle savedInstanceState) {
    AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
    String message = Norratia.getString("norratiaNoVideoAvailable");
    alertDialogBuilder.setNeutralButton(Norratia.getString("norratiaOk"), new DialogInterface.OnClickListener() {
      // The empty listener leaves the default behaviour, so the click only dismisses the dialog.
      public void onClick(DialogInterface dialog, int id) {
      }
    }).setTitle(message);
    return alertDialogBuilder.create();
  }
}

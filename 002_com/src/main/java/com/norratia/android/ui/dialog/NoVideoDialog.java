/*
 * Title-only alert with a single OK button. The title is looked up again in onCreateDialog, so the
 * dialog needs no state of its own beyond the placeholder entry it saves.
 */
package com.norratia.android.ui.dialog;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;

import app.util.NorratiaUtils;

@SuppressLint("ValidFragment")
public final class NoVideoDialog extends DialogFragment
{
  // Keeps the saved state bundle from being empty
  @Override
  public final void onSaveInstanceState(Bundle paramBundle)
  {
    paramBundle.putString("WORKAROUND_FOR_BUG_19917_KEY", "WORKAROUND_FOR_BUG_19917_VALUE");
    super.onSaveInstanceState(paramBundle);
  }

  public final Dialog onCreateDialog(Bundle savedInstanceState)
  {
    String title = NorratiaUtils.getString("norratiaNoVideoAvailable");

    // The listener is empty, so the click does nothing beyond the alert's own dismissal.
    return new AlertDialog.Builder(getActivity()).setNeutralButton(NorratiaUtils.getString("norratiaOk"), new DialogInterface.OnClickListener() {
      public void onClick(DialogInterface dialog, int which) {
      }
    }).setTitle(title).create();
  }
}

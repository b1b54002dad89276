/*
 * Alert whose title and message are both looked up in onCreateDialog, with an OK button that has
 * no listener. It keeps no state, so a recreated dialog is rebuilt the same way.
 */
package com.norratia.android.ui.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;

import app.util.NorratiaUtils;

public final class UnclaimedVideosDialog extends DialogFragment
{
  public final Dialog onCreateDialog(Bundle savedInstanceState)
  {
    String title = NorratiaUtils.getString("norratiaUnclaimedVideos");
    String message = NorratiaUtils.getString("norratiaAnyUnclaimedVideos");

    return new AlertDialog.Builder(getActivity()).setNeutralButton(NorratiaUtils.getString("norratiaOk"), null).setTitle(title).setMessage(message).create();
  }
}

/*
 * Shows a no-internet alert whose text is the title, with one OK button. The null listener means
 * that OK only closes the dialog.
 */
package com.norratia.android.ui.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;

import com.norratia.android.Norratia;

/** A DialogFragment that simply shows a message with an "OK" button */
public final class NoInternetDialog extends DialogFragment {

  @Override
  public Dialog onCreateDialog(Bundle savedInstanceState) {

    String message = Norratia.getString("norratiaNoInternet");

    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
    builder.setTitle(message).setNeutralButton(Norratia.getString("norratiaOk"), null);

    return builder.create();
  }
}

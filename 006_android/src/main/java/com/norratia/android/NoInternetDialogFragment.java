package com.norratia.android;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;

/**
 * A simple alert with a single OK button that only closes the dialog.
 */
final class NoInternetDialogFragment extends DialogFragment {

  public final Dialog onCreateDialog(Bundle savedInstanceState) {
    AlertDialog.Builder builder =
        new AlertDialog.Builder(getActivity())
            .setTitle(Norratia.getString("norratiaNoInternet"))
            .setMessage(Norratia.getString("norratiaRequiresInternet"))
            .setNeutralButton(Norratia.getString("norratiaOk"), null);
    return builder.create();
  }

}

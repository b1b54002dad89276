/*
 * Builds an alert dialog saying an internet connection is required; its single neutral button has
 * no listener, so tapping it only dismisses the dialog.
 */
package com.norratia.android;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import app.util.NorratiaUtils;

public final class NoInternetDialogFragment extends DialogFragment {

  public final Dialog onCreateDialog(Bundle savedInstanceState) {
    AlertDialog.Builder builder =
        new AlertDialog.Builder(getActivity())
            .setTitle(NorratiaUtils.getString("norratiaNoInternet"))
            .setMessage(NorratiaUtils.getString("norratiaRequiresInternet"))
            .setNeutralButton(NorratiaUtils.getString("norratiaOk"), null);
    return builder.create();
  }

}

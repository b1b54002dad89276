/*
 * Title-only alert with a single OK button that has no listener. The credentials form shows it
 * when no network is available.
 */
package com.norratia.android.ui.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;

import app.util.NorratiaUtils;

public final class NoInternetDialog extends DialogFragment
{
  public final Dialog onCreateDialog(Bundle savedInstanceState)
  {
    String title = NorratiaUtils.getString("norratiaNoInternet");
    return new AlertDialog.Builder(getActivity()).setTitle(title).setNeutralButton(NorratiaUtils.getString("norratiaOk"), null).create();
  }
}

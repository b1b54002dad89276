package com.norratia.android;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import app.util.NorratiaUtils;

/**
 * Informational dialog with a single OK button that only dismisses it; all text comes from
 * Norratia.getString.
 */
public final class NoInternetDialog extends DialogFragment {
	public final Dialog onCreateDialog(Bundle savedInstanceState) {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle(

		NorratiaUtils.getString("norratiaNoInternet"))
				.setMessage(

				NorratiaUtils.getString("norratiaRequiresInternet"))
				.setNeutralButton(

				NorratiaUtils.getString("norratiaOk"), null);
		return builder.create();
	}

}

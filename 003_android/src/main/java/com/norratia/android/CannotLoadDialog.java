package com.norratia.android;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import app.util.NorratiaUtils;

/**
 * The message is kept in the fragment's arguments, so a dialog the system recreates through the
 * no-argument constructor still shows it.
 */
@SuppressLint("ValidFragment")
public final class CannotLoadDialog extends DialogFragment
{
	public CannotLoadDialog()
	{
	}

	public CannotLoadDialog(String message)
	{
		Bundle args = new Bundle();
		args.putString("message", message);
		setArguments(args);
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState)
	{
		AlertDialog.Builder b = new AlertDialog.Builder(getActivity());

		b.setNeutralButton(NorratiaUtils.getString("norratiaOk"), new DialogInterface.OnClickListener() {
			// Empty on purpose: the alert dialog closes itself when the button is clicked.
			public void onClick(DialogInterface dialog, int which) { }
		}).setTitle(NorratiaUtils.getString("norratiaCannotLoad")).setMessage(getArguments().getString("message"));

		return b.create();
	}

}

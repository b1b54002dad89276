package com.norratia.android;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import app.util.NorratiaUtils;

/**
 * Lint's ValidFragment check flags this class because its only constructor takes an argument. The
 * message is held in a field rather than in the fragment's arguments.
 */
@SuppressLint("ValidFragment")
public final class CannotLoadDialog extends DialogFragment
{
	private String message;

	public CannotLoadDialog(String message)
	{
		this.message = message;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState)
	{
		AlertDialog.Builder b = new AlertDialog.Builder(getActivity());

		b.setNeutralButton(NorratiaUtils.getString("norratiaOk"), new DialogInterface.OnClickListener() {
			// Empty on purpose: the alert dialog closes itself when the button is clicked.
			public void onClick(DialogInterface dialog, int which) { }
		}).setTitle(NorratiaUtils.getString("norratiaCannotLoad")).setMessage(message);

		return b.create();
	}

}

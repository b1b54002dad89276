/*
 * Builds an alert telling the user that an internet connection is required, with texts looked up
 * through NorratiaUtils.getString. The button has no listener, so tapping it only dismisses the
 * dialog.
 */
package com.norratia.android;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import app.util.NorratiaUtils;

public final class NetworkErrorDialog extends DialogFragment
{	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState)
	{
		AlertDialog.Builder b = new AlertDialog.Builder(getActivity());
		b.setTitle(NorratiaUtils.getString("norratiaNoInternet")).setMessage(NorratiaUtils.getString("norratiaRequiresInternet")).setNeutralButton(NorratiaUtils.getString("norratiaOk"), null);
		return b.create();
	}

}

/*
 * Builds a one-button alert from localized strings; SignInFragment shows it when a successful
 * sign-in reports unclaimed videos.
 */
package com.norratia.android;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;

/**
 * The dialog that warns users that they have unclaimed videos.
 **/
public final class UnclaimedVideosDialog extends DialogFragment
{
	@Override
	public final Dialog onCreateDialog(Bundle savedInstanceState)
	{
		String title = Norratia.getString("norratiaUnclaimedVideos");
		String errorString = Norratia.getString("norratiaAnyUnclaimedVideos");

		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		// The null listener means tapping OK only dismisses the dialog.
		builder.setNeutralButton(Norratia.getString("norratiaOk"), null);
		builder.setTitle(title).setMessage(errorString);
		return builder.create();
	}
}

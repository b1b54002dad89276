package com.norratia.android;

import android.support.v4.app.DialogFragment;
import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import app.util.NorratiaUtils;

/**
 * Offers signing in or creating a profile by pushing that screen onto the owner's tab stack. The
 * message is kept in the fragment's arguments, so a dialog the system recreates still shows it.
 */
public final class SignInDialog extends DialogFragment {

	NorratiaActivity owner;

	public SignInDialog() {
	}

	SignInDialog(NorratiaActivity owner, String message) {
		this.owner = owner;
		Bundle args = new Bundle();
		args.putString("message", message);
		setArguments(args);
	}
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {

		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		if (owner == null) owner = (NorratiaActivity) getActivity();

		builder.setTitle(NorratiaUtils.getString("norratiaSignIn"))
		.setMessage(getArguments().getString("message"))
		.setNegativeButton(NorratiaUtils.getString("norratiaOk"), null)
		.setNeutralButton(NorratiaUtils.getString("norratiaSignIn"), new OnClickListener() {

			public void onClick(
					DialogInterface dialog, int which) {
				owner.getTabFragmentManager().addToCurrentTab(new SignInFragment());
			}
		})
		.setPositiveButton(NorratiaUtils.getString("norratiaCreateProfile"), new OnClickListener() {

			public void onClick(
					DialogInterface dialog, int which) {
				owner.getTabFragmentManager().addToCurrentTab(new CreateProfileFragment());
			}
		});

		return builder.create();

	}

}

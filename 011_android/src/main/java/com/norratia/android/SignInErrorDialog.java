package com.norratia.android;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import sdk.shared.base.app.BaseDialog;
import app.util.NorratiaUtils;

/**
 * Shown when sign-in is needed; the user can dismiss it, go to sign in, or create a profile.
 */
public final class SignInErrorDialog extends BaseDialog {
	NorratiaActivity activity;

	/**
	 * Used by the system when it recreates this dialog; the activity is then the one it is shown on.
	 */
	public SignInErrorDialog() {
	}

	/**
	 * The message is kept in the fragment's arguments, so a recreated dialog still shows it.
	 */
	SignInErrorDialog(NorratiaActivity activity, String message) {
		this.activity = activity;
		Bundle args = new Bundle();
		args.putString("message", message);
		setArguments(args);
	}

	@Override
	public final Dialog createDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(getHostActivity());
		if (activity == null) activity = (NorratiaActivity) getHostActivity();

			 builder
			 .setTitle(NorratiaUtils.getString("norratiaSignIn"))
			 .setMessage(getArguments().getString("message"))
			 .setNegativeButton(NorratiaUtils.getString("norratiaOk"), null)
			 .setNeutralButton(NorratiaUtils.getString("norratiaSignIn"),
			 new DialogInterface.OnClickListener() {
				@Override
				public final void onClick(DialogInterface dialog, int which) {
					// Both buttons push a new fragment onto the activity's tab stack; the dialog
					// closes itself on click.
					activity.getTabFragmentManager().addToCurrentTab(
							new SignInFragment());
				}
			 })
			 .setPositiveButton(NorratiaUtils.getString("norratiaCreateProfile"),
			 new DialogInterface.OnClickListener() {
				@Override
				public final void onClick(DialogInterface dialog, int which) {
					activity.getTabFragmentManager().addToCurrentTab(
							new CreateProfileFragment());
				}
			 }) ;
			
		return builder.create();
	}
}

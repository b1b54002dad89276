package com.norratia.android;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;

import sdk.shared.base.app.BaseDialog;
import app.util.NorratiaUtils;

/**
 * Shown when sign-in is needed; the user can dismiss it, go to sign in, or create a profile.
 */
final class SignInErrorDialog extends BaseDialog {
	NorratiaActivity activity;
	/**
	 * Starts empty so the dialog has a message even if construction passes nothing else.
	 */
	private String message = "";

	SignInErrorDialog(NorratiaActivity activity, String message) {
		this.activity = activity;
		this.message = message;
	}

	@Override
	public final Dialog createDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(getHostActivity());

			 builder
			 .setTitle(NorratiaUtils.getString("norratiaSignIn"))
			 .setMessage(message)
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

package com.norratia.android;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;

import lib.ui.core.fragment.BaseDialogFragment;

/**
 * Shown when sign-in is needed; the user can dismiss it, go to sign in, or create a profile.
 */
final class SignInErrorDialog extends BaseDialogFragment {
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
	public final Dialog onCreateDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(getHostActivity());

			 builder
			 .setTitle(Norratia.getString("norratiaSignIn"))
			 .setMessage(message)
			 .setNegativeButton(Norratia.getString("norratiaOk"), null)
			 .setNeutralButton(Norratia.getString("norratiaSignIn"),
			 new DialogInterface.OnClickListener() {
				@Override
				public final void onClick(DialogInterface dialog, int which) {
					// Both buttons push a new fragment onto the activity's tab stack; the dialog
					// closes itself on click.
					activity.getTabFragmentManager().pushFragment(
							new SignInFragment());
				}
			 })
			 .setPositiveButton(Norratia.getString("norratiaCreateProfile"),
			 new DialogInterface.OnClickListener() {
				@Override
				public final void onClick(DialogInterface dialog, int which) {
					activity.getTabFragmentManager().pushFragment(
							new CreateProfileFragment());
				}
			 }) ;
			
		return builder.create();
	}
}

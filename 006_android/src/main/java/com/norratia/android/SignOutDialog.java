package com.norratia.android;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;

import com.norratia.android.social.SocialService;
import app.util.NorratiaUtils;

/**
 * Asks for confirmation before signing out of a social platform. A dialog the system recreates
 * has lost its platform, so it closes.
 */
public final class SignOutDialog extends DialogFragment {
	private SocialService platform;

	public SignOutDialog() {
	}

	SignOutDialog(SocialService callingPlatform) {
		this.platform = callingPlatform;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (platform == null) {
			setShowsDialog(false);
			dismiss();
		}
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// set dialog content
		String title = NorratiaUtils.getString("norratiaConfirm" + platform.getName() + "SignOut");
		String message = NorratiaUtils.getString("norratiaAreYouSure");

		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setPositiveButton(NorratiaUtils.getString("norratiaSignOut"), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				platform.logout();
			}
		}).setNegativeButton(android.R.string.cancel, null).setTitle(title).setMessage(message);

		// create dialog
		return builder.create();
	}
}

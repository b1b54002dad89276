/*
 * Opens the voice overlay prompt when the share screen's button is clicked; "not now" just closes
 * it, while "enable" hands off to an EnableConfirmListener that gets this object so it can reach
 * the same ShareFragment.
 */
package com.norratia.android;

import android.app.AlertDialog;
import android.view.View;
import app.util.NorratiaUtils;

final class ShareVoiceOverlayClickListener implements View.OnClickListener {
	/**
	 * Read by EnableConfirmListener for the host activity and the status text view.
	 */
	final ShareFragment shareFragment;

	ShareVoiceOverlayClickListener(ShareFragment invoker) {
		super();
		shareFragment = invoker;
	}

	@Override
	public final void onClick(View v) {
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(shareFragment.getHostActivity());
		AlertDialog dialog = alertDialogBuilder
				.setTitle(NorratiaUtils.getResourceId("string", "norratiaEnableVoiceOverlayQuestion"))
				.setMessage(NorratiaUtils.getResourceId("string", "norratiaYouCanEnableVoiceOverlay"))
				.setNegativeButton(
						NorratiaUtils.getResourceId("string", "norratiaNotNow"),
						null)
				.setPositiveButton(
						NorratiaUtils.getResourceId("string", "norratiaEnable"),
						new EnableConfirmListener(this)).create();
		dialog.show();
	}
}

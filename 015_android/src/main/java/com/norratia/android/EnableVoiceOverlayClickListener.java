/*
 * Click handler that asks the user whether to enable the voice overlay. Confirming hands control
 * to EnableVoiceOverlayConfirmListener; "not now" has no listener and only closes the dialog.
 */
package com.norratia.android;

import android.app.AlertDialog;
import android.view.View;
import app.util.NorratiaUtils;

final class EnableVoiceOverlayClickListener implements View.OnClickListener
{
	/**
	 * Read by EnableVoiceOverlayConfirmListener to reach the host activity and the status label.
	 */
	final ShareFragment shareFragment;

	EnableVoiceOverlayClickListener(ShareFragment fragment)
	{
		this.shareFragment = fragment;
	}

	@Override
	public final void onClick(View buttonView)
	{
		new AlertDialog.Builder(this.shareFragment.getHostActivity())
		        .setTitle(NorratiaUtils.getResourceId("string", "norratiaEnableVoiceOverlayQuestion"))
						.setMessage(NorratiaUtils.getResourceId("string", "norratiaYouCanEnableVoiceOverlay"))
						.setNegativeButton(NorratiaUtils.getResourceId("string", "norratiaNotNow"), null)
						.setPositiveButton(NorratiaUtils.getResourceId("string", "norratiaEnable"), new EnableVoiceOverlayConfirmListener(this)).create().show();
	}
}

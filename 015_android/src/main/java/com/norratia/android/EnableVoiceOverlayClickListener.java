package com.norratia.android;

import android.app.AlertDialog;
import android.view.View;

/**
 * Click handler that asks before enabling voice overlay; "not now" just closes the dialog with no
 * state change.
 */
final class EnableVoiceOverlayClickListener implements View.OnClickListener
{
	final ShareFragment shareFragment;

	EnableVoiceOverlayClickListener(ShareFragment fragment)
	{
		this.shareFragment = fragment;
	}

	@Override
	public final void onClick(View buttonView)
	{
		new AlertDialog.Builder(this.shareFragment.getHostActivity())
		        .setTitle(Norratia.getResourceIdByName("string", "norratiaEnableVoiceOverlayQuestion"))
						.setMessage(Norratia.getResourceIdByName("string", "norratiaYouCanEnableVoiceOverlay"))
						.setNegativeButton(Norratia.getResourceIdByName("string", "norratiaNotNow"), null)
						.setPositiveButton(Norratia.getResourceIdByName("string", "norratiaEnable"), new EnableVoiceOverlayConfirmListener(this)).create().show();
	}
}

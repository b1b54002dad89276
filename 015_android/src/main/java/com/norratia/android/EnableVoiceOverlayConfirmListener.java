/*
 * Positive-button handler for the enable prompt. It stores the enabled flag, notifies registered
 * listeners, shows a confirmation dialog and updates the share screen's status text.
 */
package com.norratia.android;

import android.app.AlertDialog;
import android.content.DialogInterface;
import app.util.NorratiaUtils;

final class EnableVoiceOverlayConfirmListener implements DialogInterface.OnClickListener
{
	private EnableVoiceOverlayClickListener clickListener;

	EnableVoiceOverlayConfirmListener(EnableVoiceOverlayClickListener listener)	{ this.clickListener = listener; }

	public final void onClick(DialogInterface dialog, int whichButton)
	{
		// commit writes synchronously, so the flag is already stored when the listeners are
		// notified on the next line.
		Norratia.getSharedPreferences().edit().putBoolean("voice_overlay_enabled", true).commit();
		ListenerRegistry.notifyListeners();
		new AlertDialog.Builder(this.clickListener.shareFragment.getHostActivity())
				.setTitle(NorratiaUtils.getResourceId("string", "norratiaVoiceOverlayEnabledExclamation"))
				.setMessage(NorratiaUtils.getResourceId("string", "norratiaVoiceOverlayEnabledFuture"))
				.setPositiveButton(NorratiaUtils.getResourceId("string", "norratiaOk"), null)
				.create().show();

		// The status label reuses the confirmation dialog's title string.
		this.clickListener.shareFragment.voiceOverlayStatus.setText(NorratiaUtils.getResourceId("string", "norratiaVoiceOverlayEnabledExclamation"));
	}
}

/*
 * Handles the confirm button of the voice overlay prompt: it stores the enabled flag, tells
 * registered listeners, then shows a confirmation dialog and puts the same message in the share
 * screen's status text. It reaches the share screen through the ShareVoiceOverlayClickListener
 * that built the prompt.
 */
package com.norratia.android;

import android.app.AlertDialog;
import android.content.DialogInterface;
import app.util.NorratiaUtils;

final class EnableConfirmListener implements DialogInterface.OnClickListener {
	private ShareVoiceOverlayClickListener listener;

	EnableConfirmListener(ShareVoiceOverlayClickListener listener) {
		this.listener = listener;
	}

	@Override
	public final void onClick(DialogInterface dialogInterface, int which) {
		// commit() writes synchronously, so the flag is saved before listeners are notified below.
		Norratia.getSharedPreferences().edit()
				.putBoolean("voice_overlay_enabled", true).commit();

		ListenerRegistry.notifyListeners();

		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(
				listener.shareFragment.getHostActivity());
		AlertDialog dialog = alertDialogBuilder
				.setTitle(
						NorratiaUtils.getResourceId("string",
								"norratiaVoiceOverlayEnabledExclamation"))
				.setMessage(
						NorratiaUtils.getResourceId("string",
								"norratiaVoiceOverlayEnabledFuture"))
				.setPositiveButton(
						NorratiaUtils.getResourceId("string", "norratiaOk"),
						null).create();
		dialog.show();
		listener.shareFragment.voiceOverlayStatus.setText(NorratiaUtils
				.getResourceId("string",
						"norratiaVoiceOverlayEnabledExclamation"));
	}

}

/*
 * Reacts to the voice overlay switch. When NorratiaSettings.getVoiceOverlayEnabled returns false
 * it only shows a notice. Otherwise, turning the switch on before the preference is stored asks
 * for confirmation: enabling writes the preference and notifies listeners, and "not now" unchecks
 * the switch through DisableVoiceOverlayListener.
 */
package com.norratia.android;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.CompoundButton;
import app.util.NorratiaUtils;

final class VoiceOverlayToggleListener implements CompoundButton.OnCheckedChangeListener
{
	final ShareFragment shareFragment;

	VoiceOverlayToggleListener(ShareFragment fragment)
	{
		this.shareFragment = fragment;
	}

	public final void onCheckedChanged(CompoundButton button, boolean checked)
	{
		// The disabled-device notice is shown on every toggle change, checked or not, and returns,
		// so the enable prompt below cannot follow it.
		if (!NorratiaSettings.getVoiceOverlayEnabled())
		{
			new AlertDialog.Builder(this.shareFragment.getHostActivity())
					.setTitle(NorratiaUtils.getResourceId("string", "norratiaVoiceOverlayDisabled"))
					.setMessage(NorratiaUtils.getResourceId("string", "norratiaVoiceOverlayDisabledDevice"))
					.setNeutralButton(NorratiaUtils.getResourceId("string", "norratiaOk"), null)
					.create().show();
			return;
		}
		// Unchecking the switch, or checking it when the preference is already true, shows
		// nothing; a missing key reads as false.
		if ((checked) && (!Norratia.getSharedPreferences().getBoolean("voice_overlay_enabled", false)))
			new AlertDialog.Builder(this.shareFragment.getHostActivity())
					.setTitle(NorratiaUtils.getResourceId("string", "norratiaEnableVoiceOverlayQuestion"))
					.setMessage(NorratiaUtils.getResourceId("string", "norratiaYouCanEnableVoiceOverlay"))
					.setNegativeButton(NorratiaUtils.getResourceId("string", "norratiaNotNow"), new DisableVoiceOverlayListener(this))
					.setPositiveButton(NorratiaUtils.getResourceId("string", "norratiaEnable"),
					new DialogInterface.OnClickListener()
					{
						public final void onClick(DialogInterface dialog, int whichButton)
						{
							// Same write and notification as EnableVoiceOverlayConfirmListener,
							// but with no follow-up dialog or status text.
							Norratia.getSharedPreferences().edit().putBoolean("voice_overlay_enabled", true).commit();
							ListenerRegistry.notifyListeners();
						}
					}).create().show();
	}
}

package com.norratia.android;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.CompoundButton;

final class VoiceOverlayToggleListener implements CompoundButton.OnCheckedChangeListener
{
	final ShareFragment shareFragment;

	VoiceOverlayToggleListener(ShareFragment fragment)
	{
		this.shareFragment = fragment;
	}

	public final void onCheckedChanged(CompoundButton button, boolean checked)
	{
		// The disabled-device notice is shown on every toggle change, checked or not, and does not
		// return, so the enable prompt below can still follow it.
		if (!Norratia.voiceOverlayEnabled())
			new AlertDialog.Builder(this.shareFragment.getHostActivity())
					.setTitle(Norratia.getResourceIdByName("string", "norratiaVoiceOverlayDisabled"))
					.setMessage(Norratia.getResourceIdByName("string", "norratiaVoiceOverlayDisabledDevice"))
					.setNeutralButton(Norratia.getResourceIdByName("string", "norratiaOk"), null)
					.create().show();
		// Prompt only when turning on and the stored preference is not yet set; once enabled,
		// later toggles show nothing.
		if ((checked) && (!Norratia.getSharedPreferences().getBoolean("voice_overlay_enabled", false)))
			new AlertDialog.Builder(this.shareFragment.getHostActivity())
					.setTitle(Norratia.getResourceIdByName("string", "norratiaEnableVoiceOverlayQuestion"))
					.setMessage(Norratia.getResourceIdByName("string", "norratiaYouCanEnableVoiceOverlay"))
					.setNegativeButton(Norratia.getResourceIdByName("string", "norratiaNotNow"), new DisableVoiceOverlayListener(this))
					.setPositiveButton(Norratia.getResourceIdByName("string", "norratiaEnable"),
					new DialogInterface.OnClickListener()
					{
						public final void onClick(DialogInterface dialog, int whichButton)
						{
							// commit() writes synchronously before observers are notified, so they
							// read the new value.
							Norratia.getSharedPreferences().edit().putBoolean("voice_overlay_enabled", true).commit();
							SignInStatusNotifier.notifyChanged();
						}
					}).create().show();
	}
}

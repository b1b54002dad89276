/*
 * Dialog button handler that unchecks the share screen's voice overlay switch, which it reaches
 * through the VoiceOverlayToggleListener passed to its constructor.
 */
package com.norratia.android;

import android.content.DialogInterface;

final class DisableVoiceOverlayListener implements DialogInterface.OnClickListener
{
	private VoiceOverlayToggleListener toggleListener;

	DisableVoiceOverlayListener(VoiceOverlayToggleListener listener)
	{
		this.toggleListener = listener;
	}

	public final void onClick(DialogInterface dialog, int which)
	{
		this.toggleListener.shareFragment.voiceOverlayToggle.setChecked(false);
	}
}

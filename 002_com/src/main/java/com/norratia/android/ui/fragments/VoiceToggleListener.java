/*
 * Handles the share screen's voice toggle when it is switched on. If the device has the overlay
 * disabled, it shows a notice and switches the toggle back off; if recording is not yet on, it
 * asks whether to enable it. Enabling saves the setting and notifies ListenerRegistry, and
 * declining switches the toggle back off.
 */
package com.norratia.android.ui.fragments;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.CompoundButton;

import com.norratia.android.NorratiaSettings;
import com.norratia.android.ListenerRegistry;
import app.util.NorratiaUtils;

/**
 * Listens for the voice overlay toggle and offers to turn on voice recording.
 */
final class VoiceToggleListener implements CompoundButton.OnCheckedChangeListener
{
	final ShareFragment fragment;
	VoiceToggleListener(ShareFragment shareFragment)
	{
		fragment = shareFragment;
	}
    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
    {
    	// As on the profile tab, this returns after the disabled notice, so the enable
    	// prompt below does not follow.
    	if (isChecked && !NorratiaSettings.getVoiceOverlayEnabled())
    	{
    		AlertDialog.Builder builder = new AlertDialog.Builder(fragment.getHostActivity());
    		AlertDialog dialog = builder.setTitle(NorratiaUtils.getResourceId("string","norratiaVoiceOverlayDisabled"))
    				.setMessage(NorratiaUtils.getResourceId("string","norratiaVoiceOverlayDisabledDevice"))
    				.setNeutralButton(NorratiaUtils.getResourceId("string","norratiaOk"), null)
    				.create();
    		dialog.show();
    		// setChecked(false) calls this listener again with isChecked false, which passes both
    		// checks and does nothing.
    		fragment.voiceToggle.setChecked(false);
    		return;
    	}

        // Unchecking the toggle, or checking it while recording is already on, changes nothing.
        if (isChecked && !NorratiaSettings.getVoiceRecordingOn()) {
            AlertDialog.Builder builder = new AlertDialog.Builder(fragment.getHostActivity());
            AlertDialog dialog = builder.setTitle(NorratiaUtils.getResourceId("string","norratiaEnableVoiceOverlayQuestion"))
                        .setMessage(NorratiaUtils.getResourceId("string","norratiaYouCanEnableVoiceOverlay"))
                        .setNegativeButton(NorratiaUtils.getResourceId("string","norratiaNotNow"), new DialogInterface.OnClickListener()
                        {
							@Override
							public void onClick(DialogInterface dialog, int which)
							{
	                            // Declining returns the toggle to off and leaves the setting
	                            // untouched.
	                            fragment.voiceToggle.setChecked(false);
							}
						})
						.setPositiveButton(NorratiaUtils.getResourceId("string","norratiaEnable"), new DialogInterface.OnClickListener()
							{
								@Override
								public void onClick(DialogInterface dialog, int wn) {
		                            NorratiaSettings.setVoiceRecordingOn(true);
									ListenerRegistry.notifyListeners();
								}
							} )
						.create();
            dialog.show();
        }
    }
}

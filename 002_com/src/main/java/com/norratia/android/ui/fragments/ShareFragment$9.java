package com.norratia.android.ui.fragments;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.CompoundButton;

import com.norratia.android.SdkSettings;
import com.norratia.android.SessionManager;
import sdk.shared.core.util.SdkUtils;

/**
 * Listens for the voice overlay toggle and offers to turn on voice recording.
 */
final class ShareFragment$9 implements CompoundButton.OnCheckedChangeListener
{
	final ShareFragment fragment;
	ShareFragment$9(ShareFragment shareFragment)
	{
		fragment = shareFragment;
	}
    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
    {
    	// Unlike the profile tab, this does not return after the disabled notice, so the enable
    	// prompt below can follow.
    	if (!SdkSettings.getVoiceOverlayEnabled())
    	{
    		AlertDialog.Builder builder = new AlertDialog.Builder(fragment.getHostActivity());
    		AlertDialog dialog = builder.setTitle(SdkUtils.getResourceId("string","norratiaVoiceOverlayDisabled"))
    				.setMessage(SdkUtils.getResourceId("string","norratiaVoiceOverlayDisabledDevice"))
    				.setNeutralButton(SdkUtils.getResourceId("string","norratiaOk"), null)
    				.create();
    		dialog.show();
    	}

        // Nothing happens when the box is unchecked; only turning it on while recording is off
        // asks for confirmation.
        if (isChecked && !SdkSettings.getVoiceRecordingOn()) {
            AlertDialog.Builder builder = new AlertDialog.Builder(fragment.getHostActivity());
            AlertDialog dialog = builder.setTitle(SdkUtils.getResourceId("string","norratiaEnableVoiceOverlayQuestion"))
                        .setMessage(SdkUtils.getResourceId("string","norratiaYouCanEnableVoiceOverlay"))
                        .setNegativeButton(SdkUtils.getResourceId("string","norratiaNotNow"), new DialogInterface.OnClickListener()
                        {
							@Override
							public void onClick(DialogInterface dialog, int which)
							{
	                            // Declining resets the toggle, which calls this listener again
	                            // with isChecked false and does nothing more.
	                            fragment.voiceToggle.setChecked(false);
							}
						})
						.setPositiveButton(SdkUtils.getResourceId("string","norratiaEnable"), new DialogInterface.OnClickListener()
							{
								@Override
								public void onClick(DialogInterface dialog, int wn) {
		                            SdkSettings.setVoiceRecordingOn(true);
									SessionManager.refresh();
								}
							} )
						.create();
            dialog.show();
        }
    }
}

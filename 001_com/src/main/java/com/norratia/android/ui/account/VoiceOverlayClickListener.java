/*
 * Handles clicks on the voice overlay toggle of the profile settings screen. When the feature is
 * unavailable it shows a notice. When recording is on, one click turns it off at once; when
 * recording is off, a dialog must confirm before it is turned on. Each change is stored in
 * NorratiaSettings and announced through ListenerRegistry, whose listeners include
 * ProfileSettingsFragment.onChanged.
 */
package com.norratia.android.ui.account;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;

import com.norratia.android.NorratiaSettings;
import com.norratia.android.ListenerRegistry;
import com.norratia.android.Norratia;
import app.util.NorratiaUtils;

// Listens for clicks rather than checked changes, so changes to the "checked" state made
// in code don't show up here as something needing to be changed.
final class VoiceOverlayClickListener implements View.OnClickListener {
    /**
     * The settings screen that supplies the activity for the dialogs.
     */
    private ProfileSettingsFragment fragment;

    VoiceOverlayClickListener(ProfileSettingsFragment f) {
        fragment = f;
    }

    @Override
    public final void onClick(View view) {
        // Nothing is stored in this branch; the dialog only informs the user.
        if (!NorratiaSettings.getVoiceOverlayEnabled())
        {
            // voice overlay not available
            new AlertDialog.Builder(fragment.getActivity())
                .setTitle(NorratiaUtils.getResourceId("string", "norratiaVoiceOverlayDisabled"))
                .setMessage(NorratiaUtils.getResourceId("string", "norratiaVoiceOverlayDisabledDevice"))
                .setNeutralButton(NorratiaUtils.getResourceId("string", "norratiaOk"), null)
                .create().show();
        } else {
            // voice overlay available, but not necessarily enabled
            boolean uncheck = NorratiaSettings.getVoiceRecordingOn();

            if(uncheck)
            {
                // turning it off
                NorratiaSettings.setVoiceRecordingOn(false);
                // Notification makes the settings screen redraw the toggle and status text from
                // the new setting.
                ListenerRegistry.notifyListeners();
            } else {
                // turning it on
                new AlertDialog.Builder(fragment.getActivity())
                    .setTitle(NorratiaUtils.getResourceId("string", "norratiaEnableVoiceOverlay"))
                    .setMessage(NorratiaUtils.getResourceId("string", "norratiaVoiceOverlayEnabledFuture"))
                    .setNegativeButton(NorratiaUtils.getResourceId("string", "norratiaNotNow"), null)
                    .setPositiveButton(NorratiaUtils.getResourceId("string", "norratiaEnable"),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int id) {
                                // The setting is written before the notification so listeners read
                                // the new value.
                                NorratiaSettings.setVoiceRecordingOn(true);
                                ListenerRegistry.notifyListeners();
                            }
                        }).create().show();
            }
        }
    }
}

package com.norratia.android.ui.account;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.CompoundButton;

import com.norratia.android.NorratiaSettings;
import com.norratia.android.SettingsSync;
import com.norratia.android.Norratia;

/**
 * Reacts to checked-state changes, including ones made in code, unlike VoiceOverlayClickListener.
 */
final class VoiceOverlayCheckedListener implements CompoundButton.OnCheckedChangeListener {
    final ShareFragment fragment;

    VoiceOverlayCheckedListener(ShareFragment fragment) {
        this.fragment = fragment;
    }

    public final void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // This does not return, so the enable prompt below can still appear after the unavailable
        // notice.
        if (!NorratiaSettings.isVoiceOverlayEnabled())
        {
            new AlertDialog.Builder(fragment.getActivity())
                .setTitle(Norratia.getResourceIdByName("string", "norratiaVoiceOverlayDisabled"))
                .setMessage(Norratia.getResourceIdByName("string", "norratiaVoiceOverlayDisabledDevice"))
                .setNeutralButton(Norratia.getResourceIdByName("string", "norratiaOk"), null)
                .create().show();
        }
        // they tried to enable it
        if (isChecked && !NorratiaSettings.isVoiceRecordingOn()) {
            new AlertDialog.Builder(fragment.getActivity())
                .setTitle(Norratia.getResourceIdByName("string", "norratiaEnableVoiceOverlayQuestion"))
                .setMessage(Norratia.getResourceIdByName("string", "norratiaYouCanEnableVoiceOverlay"))
                .setNegativeButton(Norratia.getResourceIdByName("string", "norratiaNotNow"),
                    new DialogInterface.OnClickListener() {

                        public final void onClick(DialogInterface dialog, int id) {
                            // Declining puts the toggle back, which triggers this listener again
                            // with isChecked false.
                            fragment.voiceOverlayToggle.setChecked(false);
                        }
                    })
                .setPositiveButton(Norratia.getResourceIdByName("string", "norratiaEnable"),
                    new DialogInterface.OnClickListener() {

                        public final void onClick(DialogInterface dialog, int id) {
                            NorratiaSettings.setVoiceRecordingOn(true);
                            SettingsSync.notifyListeners();
                        }
                    }).create().show();
        }
    }
}

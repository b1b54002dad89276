/*
 * Handles checked changes of the share screen's voice overlay toggle. When the feature is
 * unavailable on the device it only shows a notice. When the user checks the toggle while
 * recording is off, it asks for confirmation. Confirming turns recording on and notifies
 * ListenerRegistry listeners, while declining unchecks the toggle again.
 */
package com.norratia.android.ui.account;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.CompoundButton;

import com.norratia.android.NorratiaSettings;
import com.norratia.android.ListenerRegistry;
import com.norratia.android.Norratia;
import app.util.NorratiaUtils;

final class VoiceOverlayCheckedListener implements CompoundButton.OnCheckedChangeListener {
    /**
     * The share screen that owns the toggle; it supplies the activity for the dialogs and the
     * toggle to reset.
     */
    final ShareFragment fragment;

    VoiceOverlayCheckedListener(ShareFragment fragment) {
        this.fragment = fragment;
    }

    /**
     * Called for checked changes made in code too, including the reset in the Not now button.
     */
    public final void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // This returns after the unavailable notice, so the enable prompt below cannot appear.
        if (!NorratiaSettings.getVoiceOverlayEnabled())
        {
            new AlertDialog.Builder(fragment.getActivity())
                .setTitle(NorratiaUtils.getResourceId("string", "norratiaVoiceOverlayDisabled"))
                .setMessage(NorratiaUtils.getResourceId("string", "norratiaVoiceOverlayDisabledDevice"))
                .setNeutralButton(NorratiaUtils.getResourceId("string", "norratiaOk"), null)
                .create().show();
            return;
        }
        // they tried to enable it
        if (isChecked && !NorratiaSettings.getVoiceRecordingOn()) {
            new AlertDialog.Builder(fragment.getActivity())
                .setTitle(NorratiaUtils.getResourceId("string", "norratiaEnableVoiceOverlayQuestion"))
                .setMessage(NorratiaUtils.getResourceId("string", "norratiaYouCanEnableVoiceOverlay"))
                .setNegativeButton(NorratiaUtils.getResourceId("string", "norratiaNotNow"),
                    new DialogInterface.OnClickListener() {

                        public final void onClick(DialogInterface dialog, int id) {
                            // Unchecking calls this listener again with isChecked false, which
                            // skips this prompt, so the dialog does not reopen.
                            fragment.voiceOverlayToggle.setChecked(false);
                        }
                    })
                .setPositiveButton(NorratiaUtils.getResourceId("string", "norratiaEnable"),
                    new DialogInterface.OnClickListener() {

                        public final void onClick(DialogInterface dialog, int id) {
                            // The setting is stored first and listeners are notified after, so
                            // they read the new value.
                            NorratiaSettings.setVoiceRecordingOn(true);
                            ListenerRegistry.notifyListeners();
                        }
                    }).create().show();
        }
    }
}

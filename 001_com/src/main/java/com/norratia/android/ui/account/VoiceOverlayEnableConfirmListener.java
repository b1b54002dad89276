/*
 * Runs when the voice overlay enable prompt is confirmed. It turns recording on, notifies
 * ListenerRegistry listeners, and then shows a dialog confirming the change.
 */
package com.norratia.android.ui.account;

import android.app.AlertDialog;
import android.content.DialogInterface;

import com.norratia.android.NorratiaSettings;
import com.norratia.android.ListenerRegistry;
import com.norratia.android.Norratia;
import app.util.NorratiaUtils;

final class VoiceOverlayEnableConfirmListener implements DialogInterface.OnClickListener {

    /**
     * The click listener that showed the prompt; only its fragment field is used, for the dialog's
     * activity.
     */
    private VoiceOverlayEnableClickListener enclosing;

    VoiceOverlayEnableConfirmListener(VoiceOverlayEnableClickListener enclosing) {
        this.enclosing = enclosing;
    }

    public final void onClick(DialogInterface dialog, int id) {
        // The setting is stored before the notification so listeners see it, and both happen
        // before the confirmation appears.
        NorratiaSettings.setVoiceRecordingOn(true);
        ListenerRegistry.notifyListeners();
        new AlertDialog.Builder(enclosing.fragment.getActivity())
            .setTitle(NorratiaUtils.getResourceId("string", "norratiaVoiceOverlayEnabledExclamation"))
            .setMessage(NorratiaUtils.getResourceId("string", "norratiaVoiceOverlayEnabledFuture"))
            .setPositiveButton(NorratiaUtils.getResourceId("string", "norratiaOk"), null)
            .create().show();
    }
}

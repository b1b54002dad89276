package com.norratia.android.ui.account;

import android.app.AlertDialog;
import android.content.DialogInterface;

import com.norratia.android.NorratiaSettings;
import com.norratia.android.SettingsSync;
import com.norratia.android.Norratia;

/**
 * Applies the confirmed voice recording setting and then shows a second dialog confirming it.
 */
final class VoiceOverlayEnableConfirmListener implements DialogInterface.OnClickListener {

    private VoiceOverlayEnableClickListener enclosing;

    VoiceOverlayEnableConfirmListener(VoiceOverlayEnableClickListener enclosing) {
        this.enclosing = enclosing;
    }

    public final void onClick(DialogInterface dialog, int id) {
        NorratiaSettings.setVoiceRecordingOn(true);
        // Listeners are notified before the dialog opens, so settings views update right away.
        SettingsSync.notifyListeners();
        new AlertDialog.Builder(enclosing.fragment.getActivity())
            .setTitle(Norratia.getResourceIdByName("string", "norratiaVoiceOverlayEnabledExclamation"))
            .setMessage(Norratia.getResourceIdByName("string", "norratiaVoiceOverlayEnabledFuture"))
            .setPositiveButton(Norratia.getResourceIdByName("string", "norratiaOk"), null)
            .create().show();
    }
}

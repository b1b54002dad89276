/*
 * Handles taps on the settings screen's voice overlay button by flipping the
 * "voice_overlay_enabled" shared preference. If the feature itself is off, it only shows an
 * explaining dialog. Enabling asks for confirmation, while disabling is written at once. Each
 * write is followed by ListenerRegistry.notifyListeners, which is how the settings screen redraws
 * its status text and button.
 */
package com.norratia.android;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.view.View;
import app.util.NorratiaUtils;

final class VoiceOverlayClickListener implements View.OnClickListener {
    private AccountSettingsFragment owner;
    
    VoiceOverlayClickListener(AccountSettingsFragment accountSettingsFragment) {
        owner = accountSettingsFragment;
    }
    
    @Override
    public final void onClick(View view) {
        // This device-level setting gates the feature; the preference below is the user's choice,
        // and the screen shows "on" only when both are true.
        if (!NorratiaSettings.getVoiceOverlayEnabled()) {
            new AlertDialog.Builder(owner.getActivity())
            .setTitle(NorratiaUtils.getResourceId("string", "norratiaVoiceOverlayDisabled"))
            .setMessage(NorratiaUtils.getResourceId("string", "norratiaVoiceOverlayDisabledDevice"))
            .setNeutralButton(NorratiaUtils.getResourceId("string", "norratiaOk"), null)
            .create().show();
            return;
        }
        
        final SharedPreferences prefs = Norratia.getSharedPreferences();
        // toggled is the value to write: a stored false, or no stored value, gives true and takes
        // the confirmation path.
        boolean toggled = !prefs.getBoolean("voice_overlay_enabled", false);

        // Enabling asks for confirmation first.
        if (toggled) {
            new AlertDialog.Builder(owner.getActivity())
            .setTitle(NorratiaUtils.getResourceId("string", "norratiaEnableVoiceOverlay"))
            .setMessage(NorratiaUtils.getResourceId("string", "norratiaVoiceOverlayEnabledFuture"))
            .setNegativeButton(NorratiaUtils.getResourceId("string", "norratiaNotNow"), null)
            .setPositiveButton(NorratiaUtils.getResourceId("string", "norratiaEnable"), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                    prefs.edit().putBoolean("voice_overlay_enabled", true).commit();
                    ListenerRegistry.notifyListeners();
                }
            }).create().show();
        }
        // Disabling takes effect right away.
        else {
            // commit writes synchronously, so listeners notified next read the new value.
            prefs.edit().putBoolean("voice_overlay_enabled", false).commit();
            ListenerRegistry.notifyListeners();
        }
    }
}

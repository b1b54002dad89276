/*
 * Shows a prompt offering to turn on voice overlay recording when a share screen view is clicked.
 * No setting changes here; the Enable button hands off to VoiceOverlayEnableConfirmListener, and
 * Not now only closes the prompt.
 */
package com.norratia.android.ui.account;

import android.app.AlertDialog;
import android.view.View;

import com.norratia.android.Norratia;
import app.util.NorratiaUtils;

final class VoiceOverlayEnableClickListener implements View.OnClickListener {
    /**
     * Package-visible so that VoiceOverlayEnableConfirmListener can reach the activity through
     * this listener.
     */
    final ShareFragment fragment;

    VoiceOverlayEnableClickListener(ShareFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onClick(View v) {
        new AlertDialog.Builder(fragment.getActivity())
            .setTitle(NorratiaUtils.getResourceId("string", "norratiaEnableVoiceOverlayQuestion"))
            .setMessage(NorratiaUtils.getResourceId("string", "norratiaYouCanEnableVoiceOverlay"))
            .setNegativeButton(NorratiaUtils.getResourceId("string", "norratiaNotNow"), null)
            .setPositiveButton(NorratiaUtils.getResourceId("string", "norratiaEnable"),
                new VoiceOverlayEnableConfirmListener(this))
            .create().show();
    }
}

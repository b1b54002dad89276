package com.norratia.android;

import android.os.AsyncTask;

import com.norratia.sharing.auth.model.ApiCall;
import com.norratia.sharing.auth.model.ApiResponse;
import com.norratia.sharing.auth.service.AuthManager;

/**
 * Sends the share call in the background and reports the result for videoId to Norratia under the
 * manager's service name.
 */
public final class ShareVideoTask extends AsyncTask<Void, Void, Void> {

    private ApiCall apiCall;
    private AuthManager authManager;
    private ApiResponse apiResponse;
    private String videoId;

    public ShareVideoTask(ApiCall apiCall, AuthManager authManager, String videoId) {
        this.apiCall = apiCall;
        this.authManager = authManager;
        this.videoId = videoId;
    }

    @Override
    protected final Void doInBackground(Void... params) {
        try {
            apiResponse = apiCall.send();
        } catch (Exception e) {
            e.printStackTrace();
        }

        // If send() throws, apiResponse stays null and this call throws a NullPointerException.
        if (!apiResponse.isSuccessful()) {
            // The auth failure is handled before the failed share is reported.
            Norratia.getAuthCenter().handleAuthFailure(authManager);
            Norratia.notifyVideoSharedTo(videoId, authManager.getServiceName(), false);
        } else {
            Norratia.notifyVideoSharedTo(videoId, authManager.getServiceName(), true);
        }

        return null;
    }
}

package com.norratia.android;

import android.os.AsyncTask;

import org.scribe.model.OAuthRequest;
import org.scribe.model.Response;
import com.norratia.oauth.OAuthService;

/**
 * Sends the share call in the background and reports the result for videoId to Norratia under the
 * manager's service name.
 */
public final class ShareVideoTask extends AsyncTask<Void, Void, Void> {

    private OAuthRequest apiCall;
    private OAuthService authManager;
    private Response apiResponse;
    private String videoId;

    public ShareVideoTask(OAuthRequest apiCall, OAuthService authManager, String videoId) {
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
            Norratia.notifyVideoSharedTo(videoId, authManager.getServiceName(), false);
            return null;
        }

        // If send() throws, the failed share is reported above and this point is not reached.
        if (!apiResponse.isSuccessful()) {
            // The auth failure is handled before the failed share is reported.
            Norratia.getAuthCenter().invalidateService(authManager);
            Norratia.notifyVideoSharedTo(videoId, authManager.getServiceName(), false);
        } else {
            Norratia.notifyVideoSharedTo(videoId, authManager.getServiceName(), true);
        }

        return null;
    }
}

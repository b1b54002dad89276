/*
 * Sends a prepared OAuth share request on a background thread and reports the outcome for the
 * given video id. A thrown exception or an unsuccessful response counts as failure. On failure a
 * ShareFailed analytics event is tracked, the service is invalidated at the auth center and the
 * share is reported as false; otherwise it is reported as true.
 */
package com.norratia.android;

import android.os.AsyncTask;

import org.scribe.model.OAuthRequest;
import org.scribe.model.Response;
import com.norratia.oauth.OAuthService;

import org.json.JSONObject;

final class ShareTask extends AsyncTask<Void, Void, Void> {
    private OAuthService service;
    private OAuthRequest request;
    private Response response;
    private String vine_id;

    ShareTask(OAuthRequest request, OAuthService service, String vine_id) {
        this.request = request;
        this.service = service;
        this.vine_id = vine_id;
    }

    @Override
    protected Void doInBackground(Void... voids) {
        try {
            response = request.send();
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (response == null || !response.isSuccessful()) {
            JSONObject obj = new JSONObject();
            try {
                obj.put("Shared On", service.getServiceName());
                obj.put("Video Id", vine_id);
                obj.put("Reason", "Server Error");
            } catch(Exception e) {}
            NorratiaAnalytics.sharedInstance().track("ShareFailed", obj, NorratiaAnalytics.KC_ANALYTICS_TYPE.KC_ANALYTICS_SHARING);
            Norratia.getAuthCenter().invalidateService(service);
            Norratia.notifyVideoSharedTo(vine_id, service.getServiceName(), false);
        } else {
            Norratia.notifyVideoSharedTo(vine_id, service.getServiceName(), true);
        }

        return null;
    }
}

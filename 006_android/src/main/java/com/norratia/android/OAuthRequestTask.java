/*
 * Sends a prepared request that shares a video to one service, then reports the outcome through
 * Norratia.notifyVideoSharedTo with the video id, the service name and a success flag. On failure
 * it also tracks a ShareFailed sharing event and invalidates the service with the auth center
 * first.
 */
package com.norratia.android;

import android.os.AsyncTask;

import org.scribe.model.OAuthRequest;
import org.scribe.model.Response;
import com.norratia.oauth.OAuthService;

import org.json.JSONObject;

public class OAuthRequestTask extends AsyncTask<Void, Void, Void>
{

    private OAuthRequest request;
    private OAuthService service;
    private Response response;
    private String videoId;

    public OAuthRequestTask( OAuthRequest request, OAuthService service, String videoId )
    {
        this.request = request;
        this.service = service;
        this.videoId = videoId;
    }

    @Override
    protected Void doInBackground( Void... params )
    {
        try
        {
            response = request.send();
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }

        // A send that throws leaves response null, so it is handled the same way as a reply that
        // is not successful.
        if (response == null || !response.isSuccessful())
        {
            JSONObject data = new JSONObject();
            // Errors while filling the event data are swallowed, so the event is still tracked
            // with whatever keys were set.
            try
            {
                data.put("Shared On", service.getServiceName());
                data.put("Video Id", videoId);
                data.put("Reason", "Server Error");
            }
            catch (Exception e)
            {

            }

            NorratiaAnalytics.sharedInstance().track("ShareFailed", data, NorratiaAnalytics.KC_ANALYTICS_TYPE.KC_ANALYTICS_SHARING);

            Norratia.getAuthCenter().invalidateService(service);

            Norratia.notifyVideoSharedTo(videoId, service.getServiceName(), false);
        }
        else
        {
            Norratia.notifyVideoSharedTo(videoId, service.getServiceName(), true);
        }
        return null;
    }
}

/*
 * Sends the OAuth request off the main thread and, when the response is successful, stores the
 * parsed user name under the service name plus "Username", so a service named "abc" uses the key
 * "abcUsername". A failed or missing response invalidates the service. Only when a name is saved
 * does onPostExecute tell the auth center on the main thread.
 */
package com.norratia.android;

import android.os.AsyncTask;

import org.scribe.model.OAuthRequest;
import org.scribe.model.Response;
import com.norratia.oauth.OAuthService;

public final class SaveUsernameTask extends AsyncTask<Void, Void, Boolean> {

    private OAuthRequest apiCall;
    private OAuthService authManager;
    private Response apiResponse;

    public SaveUsernameTask(OAuthRequest apiCall, OAuthService authManager) {
        this.apiCall = apiCall;
        this.authManager = authManager;
    }

    @Override
    protected final Boolean doInBackground(Void... params) {
        try {
            apiResponse = apiCall.send();
        } catch (NullPointerException e) {
            Norratia.Logger.error("Null request!");
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }

        // An exception from send leaves apiResponse null, so it is handled like an unsuccessful
        // response.
        if (apiResponse == null || !apiResponse.isSuccessful()) {
            Norratia.getAuthCenter().invalidateService(authManager);
        } else {
            String key = authManager.getServiceName() + "Username";

            String value = authManager.parseUserName(apiResponse);
            if (key != null && value != null) {
                Norratia.Logger.verbose("Setting " + key + " to " + value + " in shared preferences.");

                Norratia.getSharedPreferences().edit().putString(key, value).apply();
                return true;
            }

        }

        // Also reached when parseUserName returns null, and in that case the service is not
        // invalidated.
        return false;
    }

    @Override
    protected final void onPostExecute(Boolean usernameWasSaved) {
        if (usernameWasSaved) {
            Norratia.getAuthCenter().usernameUpdated(authManager.getServiceName());
        }
    }
}

/*
 * Handles the app's own account, whose state is kept in four shared-preference keys; isLoggedIn
 * requires all four of them. login pushes a sign-in fragment onto the current tab when given a
 * NorratiaActivity. logout runs LogoutTask, which refetches config, deletes the four keys and
 * marks the profile feed for reload in the background, then reports the auth change on the UI
 * thread. share does nothing and getSource returns null.
 */
package com.norratia.android.share;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;

import com.norratia.android.Norratia;
import com.norratia.android.social.SocialService;
import com.norratia.android.server.service.ApiClient;
import com.norratia.android.server.api.TabFragmentManager;
import com.norratia.android.server.model.sdk.ShareModel;
import com.norratia.android.ui.NorratiaActivity;
import com.norratia.android.ui.account.ProfileFeedFragment;
import com.norratia.android.ui.account.SignInFragment;

import app.sdk.common.ui.BaseFragment;
import app.util.NorratiaUtils;

public final class NorratiaShare extends SocialService {
    private static NorratiaShare instance = null;

    private NorratiaShare() {}

    static NorratiaShare getInstance() {
        if (instance == null) {
            instance = new NorratiaShare();
        }
        return instance;
    }

    @Override
    public void login(Context activity) {
        // Any other Context type is ignored, so login does nothing outside that activity.
        if (activity instanceof NorratiaActivity) {
            ((NorratiaActivity) activity).getTabFragmentManager().pushToCurrentTab(new SignInFragment());
        }
    }

    @Override
    public void logout() {
        new LogoutTask().execute();
    }

    @Override
    public boolean isLoggedIn() {
        SharedPreferences preferences = Norratia.getSharedPreferences();
        // Partial data, such as a stored token without an email, counts as logged out.
        return preferences.contains("NorratiaUsername") && preferences.contains("NorratiaEmail")
                && preferences.contains("NorratiaUserToken") && preferences.contains("NorratiaUserId");
    }

    @Override
    public void share(BaseFragment fragment, String norratiaVideoUrl, ShareModel shareSettings) {

    }

    @Override
    public void fetchUsername() {
        // No request is made; the auth center is only told that the username changed.
        Norratia.getAuthCenter().usernameUpdated(getName());
    }

    @Override
    public String getName() { return "Norratia"; }

    @Override
    public String getIconName() {
        return NorratiaUtils.getString("norratia");
    }

    @Override
    public int getDefaultIconId() {
        return NorratiaUtils.getResourceId("drawable", "norratia");
    }

    @Override
    public int getIconId(boolean enabled) {
        return NorratiaUtils.getResourceId("drawable", "norratia");
    }

    /**
     * Any throwable while reading preferences gives null, the same result as a missing key.
     */
    public static String getUserToken() {
        String userToken = null;
        try {
            userToken = Norratia.getSharedPreferences().getString("NorratiaUserToken", null);
        } catch (Throwable t) {}
        return userToken;
    }

    public static String getUserId() {
        String userId = null;
        try {
            userId = Norratia.getSharedPreferences().getString("NorratiaUserId", null);
        } catch (Throwable t) {}
        return userId;
    }

    @Override
    public ShareModel.Source getSource() {return null;}

    final class LogoutTask extends AsyncTask<Void, Void, Void> {
        /**
         * Holds the enclosing instance captured at construction, so onPostExecute reports this
         * service's name.
         */
        private NorratiaShare owner;
        LogoutTask() {
            owner = NorratiaShare.this;
        }
        @Override
        protected Void doInBackground(Void... params) {
            // Runs on the background thread before the keys are removed.
            ApiClient.fetchConfig();

            // apply updates the in-memory preferences at once and writes to disk asynchronously.
            Norratia.getSharedPreferences().edit()
                    .remove("NorratiaUsername")
                    .remove("NorratiaUserToken")
                    .remove("NorratiaEmail")
                    .remove("NorratiaUserId")
                    .apply();

            TabFragmentManager.markForReload(ProfileFeedFragment.class);
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            // onPostExecute runs on the UI thread after doInBackground, so listeners see the keys
            // already removed.
            Norratia.getAuthCenter().authChange(owner.getName(), false);
        }
    }
}

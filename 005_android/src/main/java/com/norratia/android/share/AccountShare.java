/*
 * Connects the app's own account to the social service interface, with login state kept in shared
 * preferences. login opens the sign-in screen in the current tab, and isLoggedIn needs all three
 * stored keys for username, email and token. logout runs LogoutTask, which posts a logoutUser form
 * request off the main thread. That task clears the stored keys only when the server answers 200
 * and asks the tab manager to reload ProfileFragment. In every case it then reports a logged-out
 * change to the auth center. Sharing does nothing and the source is null.
 */
package com.norratia.android.share;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;

import app.sdk.common.ui.BaseFragment;
import com.norratia.android.ApiRequests;
import com.norratia.android.Norratia;
import com.norratia.android.NorratiaActivity;
import com.norratia.android.ProfileFragment;
import com.norratia.android.SignInFragment;
import com.norratia.android.server.model.sdk.ShareModel;
import com.norratia.android.social.SocialService;

import java.util.ArrayList;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import app.util.NorratiaUtils;

public final class AccountShare extends SocialService
{
    private NorratiaActivity activity;

    public AccountShare(final NorratiaActivity activity)
    {
        this.activity = activity;
    }

    @Override
    public final void login(final Context context)
    {
        this.activity.getTabFragmentManager().addToCurrentTab(new SignInFragment());
    }

    /**
     * Returns at once; the request and the key removal happen later on a background thread.
     */
    @Override
    public final void logout()
    {
        new LogoutTask().execute(new Void[0]);
    }

    @Override
    public final boolean isLoggedIn()
    {
        final SharedPreferences sharedPreferences = Norratia.getSharedPreferences();
        // Any one key missing, for example a token stored without an email, counts as logged out.
        return sharedPreferences.contains("NorratiaUsername") && sharedPreferences.contains("NorratiaEmail") && sharedPreferences.contains("NorratiaUserToken");
    }

    @Override
    public final void share(final BaseFragment fragment, final String videoId, final ShareModel model)
    {
    }

    @Override
    public final void fetchUsername()
    {
        // Reports the constant name from getName, not a stored username.
        Norratia.getAuthCenter().usernameUpdated(this.getName());
    }

    @Override
    public final ShareModel.Source getSource()
    {
        return null;
    }

    @Override
    public final String getName()
    {
        return "Norratia";
    }

    @Override
    public final String getIconName()
    {
        return NorratiaUtils.getString("norratia");
    }

    @Override
    public final int getDefaultIconId()
    {
        return NorratiaUtils.getResourceId("drawable", "norratia");
    }

    @Override
    public final int getIconId(final boolean isLoggedIn)
    {
        return NorratiaUtils.getResourceId("drawable", "norratia");
    }

    final class LogoutTask extends AsyncTask<Void, Void, Void>
    {
        /**
         * The outer instance, used after a successful logout to reach the activity's tab manager.
         */
        private AccountShare owner;

        LogoutTask()
        {
            super();
            this.owner = AccountShare.this;
        }

        private Void performLogout()
        {
            final HttpPost post = ApiRequests.createFormPost("logoutUser", new ArrayList());
            try
            {
                final HttpResponse execute = new DefaultHttpClient().execute(post);
                final String string = EntityUtils.toString(execute.getEntity(), "utf-8");
                // A non-200 status or any exception returns early, so the stored username, email
                // and token stay in place.
                if (execute.getStatusLine().getStatusCode() != 200)
                {
                    Norratia.Logger.error(new StringBuilder().append("Bad status code ").append(execute.getStatusLine().getStatusCode()).append(" in create profile task.").toString());
                    Norratia.Logger.error(new StringBuilder().append("  responseString: ").append(string).toString());
                    return null;
                }
            }
            catch (Exception ex)
            {
                Norratia.Logger.error("Error in Norratia logout task.");
                ex.printStackTrace();
                return null;
            }
            final SharedPreferences sharedPreferences = Norratia.getSharedPreferences();
            sharedPreferences.edit().remove("NorratiaUsername").remove("NorratiaUserToken").remove("NorratiaEmail").apply();
            this.owner.activity.getTabFragmentManager().registerReloadClass(ProfileFragment.class);

            return null;
        }

        /**
         * Runs on the main thread after doInBackground and reports a logged-out change even when
         * the request failed and the keys were kept.
         */
        protected final void onPostExecute(final Void result)
        {
            Norratia.getAuthCenter().authChange("Norratia", false);
        }

        protected final Void doInBackground(final Void... params)
        {
            return this.performLogout();
        }
    }
}

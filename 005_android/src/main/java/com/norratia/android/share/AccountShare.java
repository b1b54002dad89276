package com.norratia.android.share;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;

import com.norratia.android.ApiRequests;
import com.norratia.android.Norratia;
import com.norratia.android.NorratiaActivity;
import com.norratia.android.LoginTab;
import com.norratia.android.WelcomeTab;

import java.util.ArrayList;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

public final class AccountShare extends ShareTarget
{
    private NorratiaActivity activity;

    public AccountShare(final NorratiaActivity activity)
    {
        this.activity = activity;
    }

    @Override
    public final void login(final Context context)
    {
        this.activity.getTabFragmentManager().addTab(new LoginTab());
    }

    @Override
    public final void logoutAccount()
    {
        // Runs the network logout off the main thread. The login flag is cleared afterwards in
        // onPostExecute, even if the logout fails.
        new LogoutTask().execute(new Void[0]);
    }

    @Override
    public final boolean hasStoredCredentials()
    {
        final SharedPreferences sharedPreferences = Norratia.getSharedPreferences();
        // All three keys must be present; any one missing counts as logged out.
        return sharedPreferences.contains("NorratiaUsername") && sharedPreferences.contains("NorratiaEmail") && sharedPreferences.contains("NorratiaUserToken");
    }

    @Override
    public final void shareVideo(final a.a.a.a.KC_e manager, final String videoId, final String description)
    {
    }

    @Override
    public final String getName()
    {
        return "Norratia";
    }

    @Override
    public final String getLabel()
    {
        return Norratia.getString("norratia");
    }

    @Override
    public final int getIconResId()
    {
        return Norratia.getResourceIdByName("drawable", "norratia");
    }

    @Override
    public final int getIconResId(final boolean isLoggedIn)
    {
        return Norratia.getResourceIdByName("drawable", "norratia");
    }

    final class LogoutTask extends AsyncTask<Void, Void, Void>
    {
        private AccountShare owner;

        LogoutTask()
        {
            super();
            this.owner = AccountShare.this;
        }

        private Void performLogout()
        {
            final HttpPost post = ApiRequests.createPost("logoutUser", new ArrayList());
            try
            {
                final HttpResponse execute = new DefaultHttpClient().execute(post);
                final String string = EntityUtils.toString(execute.getEntity(), "utf-8");
                // A non-200 status returns before local credentials are removed, so the user stays
                // logged in locally.
                if (execute.getStatusLine().getStatusCode() != 200)
                {
                    Norratia.Logger.logError(new StringBuilder().append("Bad status code ").append(execute.getStatusLine().getStatusCode()).append(" in create profile task.").toString());
                    Norratia.Logger.logError(new StringBuilder().append("  responseString: ").append(string).toString());
                    return null;
                }
            }
            catch (Exception ex)
            {
                Norratia.Logger.logError("Error in Norratia logout task.");
                ex.printStackTrace();
                return null;
            }
            final SharedPreferences sharedPreferences = Norratia.getSharedPreferences();
            sharedPreferences.edit().remove("NorratiaUsername").remove("NorratiaUserToken").remove("NorratiaEmail").apply();
            // This is called from doInBackground, so the tab change runs off the UI thread.
            this.owner.activity.getTabFragmentManager().showTab(WelcomeTab.class);
            return null;
        }

        protected final void onPostExecute(final Void result)
        {
            // Runs on the UI thread after every performLogout, including the failure paths that
            // keep stored credentials.
            Norratia.getAuthCenter().setLoggedIn("Norratia", false);
        }

        protected final Void doInBackground(final Void... params)
        {
            return this.performLogout();
        }
    }
}

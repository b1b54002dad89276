package com.norratia.android.share;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.norratia.a.a.d.KC_j;
import com.norratia.a.a.d.KC_l;
import com.norratia.android.Norratia;
import com.norratia.android.NicoNicoLoginTask;
import com.norratia.android.WebActivity;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

public final class NicoNicoShare extends ShareTarget
{
    @Override
    public final void login(final Context context)
    {
        try
        {
            final com.norratia.a.a.e.KC_c oauthClient = createOAuthClient();
            final SharedPreferences sharedPreferences = Norratia.getSharedPreferences();
            final String refreshToken = sharedPreferences.getString("niconico_refresh_token", null);
            if (refreshToken != null)
            {
                final String expiration = sharedPreferences.getString("niconico_expiration", (String)null);
                boolean tokenExpired = true;
                if (expiration != null)
                {
                    try
                    {
                        final long expirationDate = Long.parseLong(expiration);
                        final Calendar instance = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
                        if (expirationDate > instance.getTimeInMillis() / 1000L + 1200L)
                        {
                            tokenExpired = false;
                        }
                    }
                    catch (Exception ex)
                    {
                        System.out.println(new StringBuilder().append("Could not parse expiration: ").append(expiration).toString());
                    }
                }
                // Refresh the access token unless it stays valid for more than 20 more minutes.
                if (tokenExpired)
                {
                    final KC_l verifier = new KC_l(refreshToken);
                    new NicoNicoLoginTask(oauthClient, verifier).execute(new Void[0]);
                }
            }
            else
            {
                final Intent intent = new Intent(context, WebActivity.class);
                intent.putExtra("loginUrl", oauthClient.b(null));
                intent.putExtra("class", com.norratia.a.a.a.a.KC_f.class);
                intent.putExtra("apiKey", com.norratia.a.a.a.a.KC_f.a);
                intent.putExtra("apiSecret", com.norratia.a.a.a.a.KC_f.b);
                intent.putExtra("scope", "user.videos.add user");
                intent.putExtra("callback", "https://localhost");
                intent.putExtra("oauth", oauthClient.e());
                context.startActivity(intent);
            }
        }
        catch (Exception ex2)
        {
            Norratia.Logger.logWarning("Unable to log in to NicoNico. Please make sure your developer key and developer secret are set correctly.");
            ex2.printStackTrace();
            this.logoutAccount();
        }
    }

    @Override
    public final void logoutAccount()
    {
        Norratia.getSharedPreferences().edit().remove("niconico_token")
                .remove("niconico_refresh_token")
                .remove("niconico_expiration")
                .remove("NicoNicoUsername")
                .apply();
        Norratia.getAuthCenter().setLoggedIn("NicoNico", false);
    }

    @Override
    public final boolean hasStoredCredentials()
    {
        final SharedPreferences sharedPreferences = Norratia.getSharedPreferences();
        KC_j token = null;
        if (sharedPreferences.contains("niconico_token"))
        {
            token = new KC_j(sharedPreferences.getString("niconico_token", ""), "");
        }
        return token != null;
    }

    @Override
    public final void shareVideo(final a.a.a.a.KC_e manager, final String videoId, final String description)
    {
    }

    @Override
    public final String getName()
    {
        return "NicoNico";
    }

    /**
     * Exchanges the stored refresh token for new values and stores them. Returns null when no
     * refresh token is stored. The force argument is not used.
     */
    public static KC_j refreshOAuthToken(final boolean force)
    {
        final SharedPreferences sharedPreferences = Norratia.getSharedPreferences();
        final String refreshToken = sharedPreferences.getString("niconico_refresh_token", null);
        if (refreshToken != null)
        {
            final com.norratia.a.a.e.KC_c oauthClient = createOAuthClient();
            final KC_j token = oauthClient.a(new KC_l(refreshToken));
            final SharedPreferences.Editor edit = sharedPreferences.edit();
            final HashMap values = oauthClient.a(token);
            if (values != null)
            {
                for (final Map.Entry entry : (Set<Map.Entry>) values.entrySet())
                {
                    // The stored refresh token is kept.
                    if (!((String)entry.getKey()).equals("niconico_refresh_token"))
                    {
                        edit.putString((String)entry.getKey(), (String)entry.getValue());
                    }
                }
            }
            edit.apply();
            // Reads the token back from preferences after apply, which updates the in-memory
            // values at once.
            return new KC_j(sharedPreferences.getString("niconico_token", ""), "");
        }
        return null;
    }

    private static com.norratia.a.a.e.KC_c createOAuthClient()
    {
        return new com.norratia.a.a.a.KC_a().a(com.norratia.a.a.a.a.KC_f.class)
                .b(com.norratia.a.a.a.a.KC_f.a).c(com.norratia.a.a.a.a.KC_f.b).d("user.videos.add user")
                .a("https://localhost").a();
    }
}

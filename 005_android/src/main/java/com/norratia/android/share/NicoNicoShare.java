/*
 * Manages NicoNico login, token refresh and logout, with the access token, refresh token and
 * expiry kept in shared preferences. When a refresh token exists, login refreshes through
 * SaveAuthTokensTask unless the expiry is more than 1200 seconds ahead. When no refresh token is
 * stored, it opens WebActivity for an OAuth 2.0 login. refreshOAuthToken refreshes on the calling
 * thread and writes the new credentials, which getStoredToken and isLoggedIn read back. Every
 * OAuth client comes from createOAuthClient, so login and refresh share one configuration; sharing
 * and fetchUsername do nothing.
 */
package com.norratia.android.share;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import app.sdk.common.ui.BaseFragment;
import com.norratia.oauth.client.model.OAuthToken;
import org.scribe.model.Verifier;
import com.norratia.android.Norratia;
import com.norratia.android.SaveAuthTokensTask;
import com.norratia.android.WebActivity;
import com.norratia.android.server.api.OAuthClientBuilder;
import com.norratia.android.server.model.sdk.ShareModel;
import com.norratia.android.social.SocialService;
import com.norratia.oauth.OAuthService;
import com.norratia.oauth.providers.NicoNicoOAuth;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

public final class NicoNicoShare extends SocialService
{
    @Override
    public final void login(final Context context)
    {
        // Any exception, including one raised while building the client, is logged and followed by
        // logout, which clears every stored NicoNico key.
        try
        {
            final OAuthService oauthClient = createOAuthClient();
            final SharedPreferences sharedPreferences = Norratia.getSharedPreferences();
            final String refreshToken = sharedPreferences.getString("niconico_refresh_token", null);
            // With a refresh token and an expiry more than 1200 seconds ahead nothing happens. For
            // example, an expiry 5000 seconds ahead is kept, while one 600 seconds ahead, or a
            // missing or unparseable one, triggers a refresh.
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
                    final Verifier verifier = new Verifier(refreshToken);
                    new SaveAuthTokensTask(oauthClient, verifier).execute(new Void[0]);
                }
            }
            else
            {
                // Reached only when no refresh token is stored, even if an access token is.
                final Intent intent = new Intent(context, WebActivity.class);
                intent.putExtra("loginUrl", oauthClient.getAuthorizeUrl(null));
                intent.putExtra("class", NicoNicoOAuth.class);
                intent.putExtra("apiKey", NicoNicoOAuth.sharedToken);
                intent.putExtra("apiSecret", NicoNicoOAuth.sharedSecret);
                intent.putExtra("scope", "user.videos.add user");
                intent.putExtra("callback", "https://localhost");
                intent.putExtra("oauth", "2.0");
                context.startActivity(intent);
            }
        }
        catch (Exception ex2)
        {
            Norratia.Logger.warn("Unable to log in to NicoNico. Please make sure your developer key and developer secret are set correctly.");
            ex2.printStackTrace();
            this.logout();
        }
    }

    @Override
    public final void logout()
    {
        Norratia.getSharedPreferences().edit().remove("niconico_token")
                .remove("niconico_refresh_token")
                .remove("niconico_expiration")
                .remove("NicoNicoUsername")
                .apply();
        // apply updates the in-memory preferences at once, so isLoggedIn already reads false when
        // this change is reported.
        Norratia.getAuthCenter().authChange("NicoNico", false);
    }

    @Override
    public final boolean isLoggedIn()
    {
        final SharedPreferences sharedPreferences = Norratia.getSharedPreferences();
        OAuthToken token = null;
        // Only the presence of niconico_token counts; its expiry is not checked, so an expired
        // token still reads as logged in.
        if (sharedPreferences.contains("niconico_token"))
        {
            token = new OAuthToken(sharedPreferences.getString("niconico_token", ""), "");
        }
        return token != null;
    }

    @Override
    public final void share(final BaseFragment fragment, final String videoId, final ShareModel model)
    {
    }

    @Override
    public final String getName()
    {
        return "NicoNico";
    }

    /**
     * Returns null without building a client when no refresh token is stored.
     */
    public static OAuthToken refreshOAuthToken(final boolean force)
    {
        final SharedPreferences sharedPreferences = Norratia.getSharedPreferences();
        final String refreshToken = sharedPreferences.getString("niconico_refresh_token", null);
        if (refreshToken != null)
        {
            final OAuthService oauthClient = createOAuthClient();
            final OAuthToken token = oauthClient.refreshToken(new Verifier(refreshToken));
            final SharedPreferences.Editor edit = sharedPreferences.edit();
            final HashMap values = oauthClient.toCredentialsMap(token);
            if (values != null)
            {
                // Every credential except the refresh token is written, so the stored refresh
                // token survives even when the map holds a new one.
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
            // Reads back after apply, which updates the in-memory preferences at once. If the map
            // had no niconico_token, the old value is returned, or "" when there was none.
            return new OAuthToken(sharedPreferences.getString("niconico_token", ""), "");
        }
        return null;
    }

    /**
     * Builds a new client on each call, with the same key, secret, scope and callback that login
     * puts into the WebActivity extras.
     */
    private static OAuthService createOAuthClient()
    {
        return new OAuthClientBuilder().provider(NicoNicoOAuth.class)
                .apiKey(NicoNicoOAuth.sharedToken).apiSecret(NicoNicoOAuth.sharedSecret).scope("user.videos.add user")
                .callback("https://localhost").build();
    }

    @Override
    public final void fetchUsername()
    {
    }

    @Override
    public final ShareModel.Source getSource()
    {
        return ShareModel.Source.NICO_NICO;
    }

    /**
     * The stored access token with its refresh token, or null when no access token is stored.
     */
    public static OAuthToken getStoredToken()
    {
        final SharedPreferences sharedPreferences = Norratia.getSharedPreferences();
        if (!sharedPreferences.contains("niconico_token"))
        {
            return null;
        }
        final OAuthToken token = new OAuthToken(sharedPreferences.getString("niconico_token", ""), "");
        // The refresh token is null when only the access token is stored.
        token.setRefreshToken(sharedPreferences.getString("niconico_refresh_token", null));
        return token;
    }
}

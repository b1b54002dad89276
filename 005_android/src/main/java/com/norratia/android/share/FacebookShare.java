/*
 * Handles Facebook login, logout and video sharing, with a token and its expiry kept in shared
 * preferences. getStoredToken accepts the token only when its stored expiry, in UTC seconds, lies
 * more than 1200 seconds ahead. login skips the browser in that case and otherwise starts
 * WebActivity with the OAuth settings. shareVideo posts the video link and message to the Graph
 * feed through FacebookPostTask, using the stored token or the fallback KC_b.a. logoutAccount
 * removes the stored keys and tells the auth center.
 */
package com.norratia.android.share;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.norratia.a.a.d.KC_j;
import com.norratia.a.a.d.KC_k;
import com.norratia.android.FacebookPostTask;
import com.norratia.android.Norratia;
import com.norratia.android.WebActivity;

import java.util.Calendar;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

public final class FacebookShare extends ShareTarget
{
    // Returns the stored token only while it stays valid for more than 20 more minutes.
    private static KC_j getStoredToken()
    {
        // Worked example: with the clock at 1000000 seconds, an expiry of 1001200 counts as
        // expired and 1001201 as valid. A missing or unparseable expiry also gives null, while a
        // missing token with a valid expiry gives a token of "".
        final SharedPreferences sharedPreferences = Norratia.getSharedPreferences();
        final String expiration = sharedPreferences.getString("facebook_expiration", (String)null);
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
        if (tokenExpired)
        {
            return null;
        }
        return new KC_j(sharedPreferences.getString("facebook_token", ""), "");
    }

    @Override
    public final void login(final Context context)
    {
        final SharedPreferences sharedPreferences = Norratia.getSharedPreferences();
        final String token = sharedPreferences.getString("facebook_token", (String)null);
        // Returns early only when a token exists and its expiry is more than 1200 seconds ahead. A
        // missing token, or a missing, near or unparseable expiry, all lead to a fresh login.
        if (token != null)
        {
            final String expiration = sharedPreferences.getString("facebook_expiration", (String)null);
            if (expiration != null)
            {
                try
                {
                    final long expirationDate = Long.parseLong(expiration);
                    final Calendar instance = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
                    if (expirationDate > instance.getTimeInMillis() / 1000L + 1200L)
                    {
                        return;
                    }
                }
                catch (Exception ex)
                {
                    System.out.println(new StringBuilder().append("Could not parse expiration: ").append(expiration).toString());
                }
            }
        }
        final com.norratia.a.a.e.KC_c oauthClient = new com.norratia.a.a.a.KC_a().a(com.norratia.a.a.a.a.KC_d.class)
                .b(com.norratia.a.a.a.a.KC_d.a).c(com.norratia.a.a.a.a.KC_d.b).d("publish_actions")
                .a("http://clipshare.example/").a();
        // The extras repeat the values passed to the client builder above, so WebActivity receives
        // the same key, secret, scope and callback.
        final Intent intent = new Intent(context, WebActivity.class);
        intent.putExtra("loginUrl", oauthClient.b(null));
        intent.putExtra("class", com.norratia.a.a.a.a.KC_d.class);
        intent.putExtra("apiKey", com.norratia.a.a.a.a.KC_d.a);
        intent.putExtra("apiSecret", com.norratia.a.a.a.a.KC_d.b);
        intent.putExtra("scope", "publish_actions");
        intent.putExtra("callback", "http://clipshare.example/");
        intent.putExtra("oauth", oauthClient.e());
        context.startActivity(intent);
    }

    @Override
    public final void logoutAccount()
    {
        // Clears the token, its expiry and the stored username together, so hasStoredCredentials
        // is false afterwards.
        Norratia.getSharedPreferences().edit().remove("facebook_token").remove("facebook_expiration")
                .remove("FacebookUsername").apply();
        Norratia.getAuthCenter().setLoggedIn("Facebook", false);
    }

    @Override
    public final boolean hasStoredCredentials()
    {
        return getStoredToken() != null;
    }

    @Override
    public final void shareVideo(final a.a.a.a.KC_e manager, final String videoId, final String description)
    {
        String description1 = description;
        if (description == null)
        {
            description1 = "";
        }
        final com.norratia.a.a.e.KC_c oauthClient = new com.norratia.a.a.a.KC_a().a(com.norratia.a.a.a.a.KC_d.class)
                .b(com.norratia.a.a.a.a.KC_d.a).c(com.norratia.a.a.a.a.KC_d.b).d("publish_actions")
                .a("http://clipshare.example/").a();
        // A null description has already become "", and an empty one is replaced here by the
        // default Facebook description.
        String description2 = description1;
        if (description1 == null || description1.equals(""))
        {
            description2 = Norratia.getDefaultFacebookDescription();
        }
        final String videoLink = "https://www.clipshare.example/v/" + videoId;
        final com.norratia.a.a.d.KC_c request = new com.norratia.a.a.d.KC_c(KC_k.POST, "https://graph.facebook.com/v2.0/me/feed");
        request.c("link", videoLink);
        request.c("message", description2);
        // The actions entry is added only when an application link is set; a JSONException is
        // printed and the post goes on without it.
        if (!Norratia.getApplicationLink().equals(""))
        {
            final JSONObject jsonObject = new JSONObject();
            try
            {
                jsonObject.put("name", (Object) ("Get " + Norratia.getApplicationName()));
                jsonObject.put("link", (Object) Norratia.getApplicationLink());
                request.c("actions", jsonObject.toString());
            }
            catch (JSONException ex)
            {
                ex.printStackTrace();
            }
        }
        KC_j accessToken;
        // An expired or missing stored token is replaced by KC_b.a rather than stopping the post.
        if ((accessToken = getStoredToken()) == null)
        {
            accessToken = com.norratia.a.a.d.KC_b.a;
        }
        request.c("access_token", accessToken.a());
        new FacebookPostTask(request, oauthClient, videoId).execute(new Void[0]);
    }

    @Override
    public final String getName()
    {
        return "Facebook";
    }
}

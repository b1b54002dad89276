/*
 * A Facebook OAuth singleton that keeps the access token and its expiration, as epoch seconds in
 * string form, in shared preferences. login returns early while a stored token stays valid, and
 * otherwise starts WebActivity with the authorize URL and OAuth settings. getStoredToken applies
 * the same 20-minute margin and backs isLoggedIn and fetchUsername. logout clears the stored
 * values and reports the change to the auth center. share does nothing.
 */
package com.norratia.android.social;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import app.sdk.common.ui.BaseFragment;
import com.norratia.android.Norratia;
import com.norratia.android.OAuthRequestUsernameTask;
import com.norratia.android.server.api.OAuthClientBuilder;
import com.norratia.android.server.model.sdk.ShareModel;
import com.norratia.android.server.model.sdk.ShareModel.Source;
import com.norratia.android.WebActivity;
import com.norratia.oauth.providers.FacebookCredentials;
import org.scribe.model.Verb;
import org.scribe.model.OAuthRequest;
import com.norratia.oauth.client.model.OAuthToken;
import com.norratia.oauth.OAuthService;

import java.util.Calendar;
import java.util.TimeZone;

public final class FacebookShare extends SocialService {
   private static FacebookShare instance = null;

   private FacebookShare() {
   }

   static FacebookShare getInstance() {
      if(instance == null) {
         instance = new FacebookShare();
      }

      return instance;
   }

   @Override
   public final void login(Context context) {
      SharedPreferences preferences;
      String expiration;
      // a stored token is kept while it remains valid for more than 20 minutes
      if((preferences = Norratia.getSharedPreferences()).getString("facebook_token", null) != null && (expiration = preferences.getString("facebook_expiration", null)) != null) {
         try {
            long expiresAt = Long.parseLong(expiration);
            Calendar now;
            // The expiration is in seconds; for example, at now = 1,000,000 s the token must
            // expire after 1,001,200 to skip login, and an unparseable value falls through to
            // login.
            if(expiresAt > Long.valueOf((now = Calendar.getInstance(TimeZone.getTimeZone("UTC"))).getTimeInMillis() / 1000L + 1200L)) {
               return;
            }
         } catch (Exception e) {
            System.out.println("Could not parse expiration: " + expiration);
         }
      }

      OAuthService service = buildOAuthConfig();
      Intent intent;
      (intent = new Intent(context, WebActivity.class)).putExtra("loginUrl", service.getAuthorizeUrl((OAuthToken)null));
      intent.putExtra("class", FacebookCredentials.class);
      intent.putExtra("apiKey", FacebookCredentials.key);
      intent.putExtra("apiSecret", FacebookCredentials.secret);
      intent.putExtra("scope", "publish_actions");
      intent.putExtra("callback", "http://clipshare.example/");
      intent.putExtra("oauth", "2.0");
      context.startActivity(intent);
   }

   @Override
   public final void logout() {
      // The cached username is removed too, and the auth center is then told this service is
      // logged out.
      Norratia.getSharedPreferences().edit().remove("facebook_token").remove("facebook_expiration").remove("FacebookUsername").apply();
      Norratia.getAuthCenter().authChange(this.getName(), false);
   }

   @Override
   public final boolean isLoggedIn() {
      return getStoredToken() != null;
   }

   @Override
   public final void share(BaseFragment fragment, String videoId, ShareModel model) {
   }

   @Override
   public final void fetchUsername() {
      OAuthToken token;
      if((token = getStoredToken()) != null) {
         Norratia.Logger.verbose("Attempting to get username for social service " + this.getName());
         OAuthService service = buildOAuthConfig();
         OAuthRequest request = new OAuthRequest(Verb.GET, service.getUserInfoUrl());
         // The request is signed with the stored token and sent by an AsyncTask, so the username
         // arrives later.
         service.addAuthHeaders(token, request);
         (new OAuthRequestUsernameTask(request, service)).execute(new Void[0]);
      } else {
         Norratia.Logger.error("Attempted to get username for social platform " + this.getName() + " without access token!");
      }
   }

   @Override
   public final String getName() {
      return "Facebook";
   }

   /**
    * Returns null when the expiration is missing, unparseable or within 20 minutes; the token
    * defaults to "" if only the expiration is stored, and the secret is always empty.
    */
   public static OAuthToken getStoredToken() {
      SharedPreferences preferences = Norratia.getSharedPreferences();
      boolean expired = true;
      String expiration;
      if((expiration = preferences.getString("facebook_expiration", null)) != null) {
         try {
            long expiresAt = Long.parseLong(expiration);
            Calendar now;
            if(expiresAt > Long.valueOf((now = Calendar.getInstance(TimeZone.getTimeZone("UTC"))).getTimeInMillis() / 1000L + 1200L)) {
               expired = false;
            }
         } catch (Exception e) {
            System.out.println("Could not parse expiration: " + expiration);
         }
      }

      return expired?null:new OAuthToken(preferences.getString("facebook_token", ""), "");
   }

   private static OAuthService buildOAuthConfig() {
      return (new OAuthClientBuilder()).provider(FacebookCredentials.class).apiKey(FacebookCredentials.key).apiSecret(FacebookCredentials.secret).scope("publish_actions").callback("http://clipshare.example/").build();
   }

   @Override
   public final Source getSource() {
      return Source.FACEBOOK;
   }
}

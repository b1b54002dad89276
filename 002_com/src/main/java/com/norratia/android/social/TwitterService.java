package com.norratia.android.social;

import android.content.Context;
import android.content.SharedPreferences;

import app.sdk.common.ui.BaseFragment;
import com.norratia.android.Norratia;
import com.norratia.android.OAuth1Task;
import com.norratia.android.OAuthRequestUsernameTask;
import com.norratia.android.server.api.OAuthClientBuilder;
import com.norratia.android.server.model.sdk.ShareModel;
import com.norratia.android.server.model.sdk.ShareModel.Source;
import com.norratia.oauth.OAuthService;
import com.norratia.oauth.client.model.OAuthToken;
import com.norratia.oauth.providers.TwitterOAuth;

import org.scribe.model.OAuthRequest;
import org.scribe.model.Verb;

/**
 * Twitter account linked through OAuth 1.0a. Login fetches a request token (OAuth1Task); the
 * AuthCenter then opens the authorization page in WebActivity and stores twitter_token and
 * twitter_secret. Share does nothing here: the server posts the video.
 */
public final class TwitterService extends SocialService {
   /**
    * The developer's Twitter app key and secret. The login and the access-token exchange in
    * LoginFragment are both built from these, with the callback http://localhost.
    */
   public static String key = null;
   /**
    * Both are read at every buildOAuthService call, so a change takes effect from the next login
    * or username fetch.
    */
   public static String secret = null;

   /**
    * The one instance getInstance hands out; the registry gives no other.
    */
   private static TwitterService instance = null;

   private TwitterService() {
   }

   static TwitterService getInstance() {
      if(instance == null) {
         instance = new TwitterService();
      }

      return instance;
   }

   /**
    * Only starts the request-token step, so isLoggedIn stays false until the AuthCenter has stored
    * both token parts.
    */
   @Override
   public final void login(Context context) {
      (new OAuth1Task(buildOAuthService())).execute(new Void[0]);
   }

   @Override
   public final void logout() {
      // Removing both token keys makes isLoggedIn false; the username goes too, so getUsername
      // returns null afterwards.
      Norratia.getSharedPreferences().edit().remove("twitter_token").remove("twitter_secret").remove("TwitterUsername").apply();
      // Reported after the edit; apply updates the in-memory preferences at once, so listeners
      // already see the account gone.
      Norratia.getAuthCenter().authChange(this.getName(), false);
   }

   @Override
   public final boolean isLoggedIn() {
      // False when only one of token and secret is stored.
      return getStoredToken() != null;
   }

   @Override
   public final void share(BaseFragment fragment, String videoId, ShareModel model) {
   }

   @Override
   public final void fetchUsername() {
      OAuthToken token;
      // The user-info request has to be signed with the stored access token; without one nothing
      // is sent and only an error is logged.
      if((token = getStoredToken()) != null) {
         Norratia.Logger.verbose("Attempting to get username for social service " + this.getName());
         OAuthService service = buildOAuthService();
         OAuthRequest request = new OAuthRequest(Verb.GET, service.getUserInfoUrl());
         service.addAuthHeaders(token, request);
         (new OAuthRequestUsernameTask(request, service)).execute(new Void[0]);
      } else {
         Norratia.Logger.error("Attempted to get username for social platform " + this.getName() + " without access token!");
      }
   }

   @Override
   public final String getName() {
      return "Twitter";
   }

   @Override
   public final Source getSource() {
      return Source.TWITTER;
   }

   /**
    * The stored access token and secret, or null unless both are stored.
    */
   private static OAuthToken getStoredToken() {
      SharedPreferences preferences = Norratia.getSharedPreferences();
      String token = preferences.getString("twitter_token", null);
      String tokenSecret = preferences.getString("twitter_secret", null);
      return token == null || tokenSecret == null ? null : new OAuthToken(token, tokenSecret);
   }

   private static OAuthService buildOAuthService() {
      // A new service on each call, so the current key and secret are always used.
      return (new OAuthClientBuilder()).provider(TwitterOAuth.class).apiKey(key).apiSecret(secret).callback("http://localhost").build();
   }
}

package com.norratia.android.social;

import android.content.Context;
import android.content.SharedPreferences;

import app.sdk.common.ui.BaseFragment;
import com.norratia.android.Norratia;
import com.norratia.android.server.model.sdk.ShareModel;
import com.norratia.android.server.model.sdk.ShareModel.Source;
import com.norratia.oauth.client.model.OAuthToken;

/**
 * YouTube account. Its tokens (youtube_token, youtube_refresh_token) go with a share or upload to
 * the server, which posts the video. No YouTube OAuth provider ships with the SDK, so login
 * cannot open a sign-in page; tokens stored under those keys are used as they are.
 */
public final class YouTubeService extends SocialService {
   /**
    * The one instance getInstance hands out; the registry gives no other.
    */
   private static YouTubeService instance = null;

   private YouTubeService() {
   }

   static YouTubeService getInstance() {
      if(instance == null) {
         instance = new YouTubeService();
      }

      return instance;
   }

   /**
    * Only warns. With a token already stored there is nothing to do, and otherwise nothing is
    * stored.
    */
   @Override
   public final void login(Context context) {
      if(!this.isLoggedIn()) {
         Norratia.Logger.warn("YouTube sign-in is not available: no YouTube OAuth provider is set up.");
      }
   }

   @Override
   public final void logout() {
      // Removing youtube_token alone would end the login; the refresh token and username go too,
      // so nothing of the old account remains.
      Norratia.getSharedPreferences().edit().remove("youtube_token").remove("youtube_refresh_token").remove("YouTubeUsername").apply();
      Norratia.getAuthCenter().authChange(this.getName(), false);
   }

   @Override
   public final boolean isLoggedIn() {
      // Depends on youtube_token only; a stored refresh token without it does not count as logged
      // in.
      return getStoredToken() != null;
   }

   @Override
   public final void share(BaseFragment fragment, String videoId, ShareModel model) {
   }

   /**
    * There is no YouTube user-info endpoint to ask; a stored YouTubeUsername is shown as it is.
    */
   @Override
   public final void fetchUsername() {
   }

   @Override
   public final String getName() {
      return "YouTube";
   }

   @Override
   public final Source getSource() {
      return Source.YOUTUBE;
   }

   /**
    * The stored access token with its refresh token, or null when no access token is stored.
    */
   public static OAuthToken getStoredToken() {
      SharedPreferences preferences = Norratia.getSharedPreferences();
      String token = preferences.getString("youtube_token", null);
      if(token == null) {
         return null;
      }

      OAuthToken storedToken = new OAuthToken(token, "");
      // The refresh token is null when only youtube_token is stored.
      storedToken.setRefreshToken(preferences.getString("youtube_refresh_token", null));
      return storedToken;
   }
}

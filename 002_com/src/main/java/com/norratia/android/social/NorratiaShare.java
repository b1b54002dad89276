/*
 * Handles the app's own account as a singleton service. login pushes a sign-in fragment, and the
 * logged-in state means four preference keys are all present. logout runs LogoutTask, which in the
 * background calls fetchConfig, removes those four keys and marks ProfileFragment for reload.
 * Then, on the main thread, the task reports the logout to the auth center. share does nothing,
 * and getSource returns null.
 */
package com.norratia.android.social;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;

import app.sdk.common.ui.BaseFragment;
import app.util.NorratiaUtils;
import com.norratia.android.Norratia;
import com.norratia.android.server.api.TabFragmentManager;
import com.norratia.android.server.api.VideoApi;
import com.norratia.android.server.model.sdk.ShareModel;
import com.norratia.android.server.model.sdk.ShareModel.Source;
import com.norratia.android.ui.NorratiaActivity;
import com.norratia.android.ui.fragments.ProfileFragment;
import com.norratia.android.ui.fragments.SignInFragment;

public final class NorratiaShare extends SocialService {
   private static NorratiaShare instance = null;

   private NorratiaShare() {
   }

   static NorratiaShare getInstance() {
      if(instance == null) {
         instance = new NorratiaShare();
      }

      return instance;
   }

   @Override
   public final void login(Context context) {
      // Login works only from a NorratiaActivity; any other context is ignored.
      if(context instanceof NorratiaActivity) {
         ((NorratiaActivity)context).getTabFragmentManager().pushToCurrentTab(new SignInFragment());
      }
   }

   @Override
   public final void logout() {
      (new LogoutTask()).execute(new Void[0]);
   }

   @Override
   public final boolean isLoggedIn() {
      SharedPreferences preferences;
      // All four keys must be present; a stored token alone still reports logged out.
      return (preferences = Norratia.getSharedPreferences()).contains("NorratiaUsername") && preferences.contains("NorratiaEmail") && preferences.contains("NorratiaUserToken") && preferences.contains("NorratiaUserId");
   }

   @Override
   public final void share(BaseFragment fragment, String videoId, ShareModel model) {
   }

   @Override
   public final void fetchUsername() {
      // No request is made; the auth center is only told the username changed.
      Norratia.getAuthCenter().usernameUpdated(this.getName());
   }

   @Override
   public final String getName() {
      return "Norratia";
   }

   @Override
   public final String getIconName() {
      return NorratiaUtils.getString("norratia");
   }

   @Override
   public final int getDefaultIconId() {
      return NorratiaUtils.getResourceId("drawable", "norratia");
   }

   @Override
   public final int getIconId(boolean active) {
      return this.getDefaultIconId();
   }

   /**
    * Any Throwable, for example preferences being unavailable, is swallowed and null is returned,
    * the same as a missing key.
    */
   public static String getUserToken() {
      String token = null;
      try {
         token = Norratia.getSharedPreferences().getString("NorratiaUserToken", null);
      } catch (Throwable e) {
      }
      return token;
   }

   public static String getUserId() {
      String userId = null;
      try {
         userId = Norratia.getSharedPreferences().getString("NorratiaUserId", null);
      } catch (Throwable e) {
      }
      return userId;
   }

   @Override
   public final Source getSource() {
      return null;
   }

   final class LogoutTask extends AsyncTask<Void, Void, Void> {
      /**
       * Captures the enclosing service so onPostExecute can report its name.
       */
      private NorratiaShare account = NorratiaShare.this;

      @Override
      protected final void onPostExecute(Void result) {
         // Runs on the main thread once doInBackground has returned.
         Norratia.getAuthCenter().authChange(this.account.getName(), false);
      }

      @Override
      protected final Void doInBackground(Void ... params) {
         // Called before the keys are cleared; its result is ignored.
         VideoApi.fetchConfig();
         SharedPreferences preferences;
         (preferences = Norratia.getSharedPreferences()).edit().remove("NorratiaUsername").remove("NorratiaUserToken").remove("NorratiaEmail").remove("NorratiaUserId").apply();
         TabFragmentManager.markForReload(ProfileFragment.class);
         return null;
      }
   }
}

package com.norratia.android.social;

import android.content.Context;

import app.sdk.common.ui.BaseFragment;
import app.util.NorratiaUtils;
import com.norratia.android.Norratia;
import com.norratia.android.server.model.sdk.ShareModel;
import com.norratia.android.server.model.sdk.ShareModel.Source;

import java.util.Locale;

/**
 * A network or account a video can be shared to or signed in with. The instances come from
 * SocialServiceRegistry.
 */
public abstract class SocialService {

   public abstract void login(Context context);

   public abstract void logout();

   public abstract boolean isLoggedIn();

   public abstract void share(BaseFragment fragment, String videoId, ShareModel model);

   /**
    * Looks up the account's username; the result is stored as "<name>Username" in the shared
    * preferences and reported through the AuthCenter.
    */
   public abstract void fetchUsername();

   public abstract String getName();

   public abstract Source getSource();

   /**
    * Defaults to the display name; a service whose icon resources use another name overrides this.
    */
   public String getIconName() {
      return this.getName();
   }

   /**
    * The drawable "norratia_<name>", e.g. norratia_facebook.
    */
   public int getDefaultIconId() {
      // Lower-cased with Locale.US so the name maps to the same resource on any device locale;
      // "YouTube" gives norratia_youtube.
      return NorratiaUtils.getResourceId("drawable", "norratia_" + this.getName().toLowerCase(Locale.US));
   }

   /**
    * The service's icon while active, otherwise its "_gray" variant.
    */
   public int getIconId(boolean active) {
      return active ? this.getDefaultIconId() : NorratiaUtils.getResourceId("drawable", "norratia_" + this.getName().toLowerCase(Locale.US) + "_gray");
   }

   /**
    * True by default; a service that cannot share overrides this.
    */
   public boolean isShareSupported() {
      return true;
   }

   /**
    * Null until a name is stored under getName() + "Username", e.g. "TwitterUsername", and again
    * after logout removes that key.
    */
   public String getUsername() {
      return Norratia.getSharedPreferences().getString(this.getName() + "Username", null);
   }
}

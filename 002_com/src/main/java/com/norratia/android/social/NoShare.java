/*
 * A placeholder singleton service that does nothing: every action is empty, isLoggedIn and
 * isShareSupported return false, the name is empty and getSource returns null.
 */
package com.norratia.android.social;

import android.content.Context;

import app.sdk.common.ui.BaseFragment;
import com.norratia.android.server.model.sdk.ShareModel;
import com.norratia.android.server.model.sdk.ShareModel.Source;

public final class NoShare extends SocialService {
   private static NoShare instance = null;

   private NoShare() {
   }

   static NoShare getInstance() {
      if(instance == null) {
         instance = new NoShare();
      }

      return instance;
   }

   @Override
   public final void login(Context context) {
   }

   @Override
   public final void logout() {
   }

   @Override
   public final boolean isLoggedIn() {
      return false;
   }

   @Override
   public final void share(BaseFragment fragment, String videoId, ShareModel model) {
   }

   @Override
   public final void fetchUsername() {
   }

   @Override
   public final String getName() {
      return "";
   }

   @Override
   public final boolean isShareSupported() {
      return false;
   }

   @Override
   public final Source getSource() {
      // Unlike most share services here, no Source applies, so callers get null.
      return null;
   }
}

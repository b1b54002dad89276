/*
 * A singleton email share target with no login or username; it only builds an email compose
 * intent. share takes the subject from the model title, or from the configured default subject
 * when the title is empty. It then places the video link into the body and hands an email chooser
 * to the fragment.
 */
package com.norratia.android.social;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import app.sdk.common.ui.BaseFragment;
import app.util.NorratiaUtils;
import com.norratia.android.Norratia;
import com.norratia.android.NorratiaSettings;
import com.norratia.android.server.model.sdk.ShareModel;
import com.norratia.android.server.model.sdk.ShareModel.Source;

public final class EmailShare extends SocialService {
   private static EmailShare instance = null;

   private EmailShare() {
   }

   static EmailShare getInstance() {
      if(instance == null) {
         instance = new EmailShare();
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
   public final void share(BaseFragment fragment, String videoId, final ShareModel model) {
      try {
         String description;
         String title;
         if((title = model.title) == null) {
            title = "";
         }

         // A null title becomes "" first, so both null and empty titles fall back to the default
         // subject when one is configured.
         if(title.equals("") && NorratiaSettings.getDefaultEmailSubject() != null) {
            title = NorratiaSettings.getDefaultEmailSubject();
         }

         if((description = model.description) == null || description.length() == 0) {
            description = "";
         }

         // replaceAll takes a regex, hence the escaped placeholder, and every occurrence is
         // replaced.
         if(description.contains("$(NORRATIA_VIDEO_LINK)")) {
            description = description.replaceAll("\\$\\(NORRATIA_VIDEO_LINK\\)", "https://www.clipshare.example/v/" + videoId);
         } else {
            // Without a placeholder the link is appended after a blank line; for example, "Watch"
            // and id abc give "Watch", two newlines, then the link ending in abc.
            if(!description.equals("")) {
               description = description + "\n\n";
            }

            description = description + "https://www.clipshare.example/v/" + videoId;
         }

         Intent intent;
         (intent = new Intent("android.intent.action.SENDTO")).setType("message/rfc822");
         intent.putExtra("android.intent.extra.SUBJECT", title);
         intent.putExtra("android.intent.extra.TEXT", description);
         intent.setData(Uri.parse("mailto:"));
         intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
         fragment.launchForResult(Intent.createChooser(intent, "Send email..."), 12345);
      } catch (Throwable e) {
         Norratia.Logger.error("Something went wrong when trying to send an email!");
      }
   }

   @Override
   public final void fetchUsername() {
   }

   @Override
   public final String getUsername() {
      return "";
   }

   @Override
   public final String getName() {
      return "Email";
   }

   @Override
   public final int getDefaultIconId() {
      return NorratiaUtils.getResourceId("drawable", "norratia_mail");
   }

   @Override
   public final int getIconId(boolean active) {
      // The inactive state uses the gray mail drawable, looked up by resource name.
      return active ? this.getDefaultIconId():NorratiaUtils.getResourceId("drawable", "norratia_mail_gray");
   }

   @Override
   public final boolean isShareSupported() {
      return false;
   }

   @Override
   public final Source getSource() {
      return Source.EMAIL;
   }
}

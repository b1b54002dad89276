/*
 * A KakaoTalk share target singleton with no login or username support. share builds a message
 * with a text line and a web link to the video through MessageLink. It sends the message on the
 * host activity's UI thread.
 */
package com.norratia.android.social;

import android.content.Context;

import app.sdk.common.ui.BaseFragment;
import com.norratia.android.NorratiaSettings;
import com.norratia.android.server.model.sdk.ShareModel;
import com.norratia.android.server.model.sdk.ShareModel.Source;
import com.messaging.MessageBuilder;
import com.messaging.MessageLink;
import com.messaging.MessageLinkException;

public final class KakaoShare extends SocialService {
   private static KakaoShare instance = null;

   private KakaoShare() {
   }

   static KakaoShare getInstance() {
      if(instance == null) {
         instance = new KakaoShare();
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
   public final boolean isShareSupported() {
      return false;
   }

   @Override
   public final void share(final BaseFragment fragment, final String videoId, final ShareModel model) {
      fragment.getHostActivity().runOnUiThread(new Runnable() {
         @Override
         public final void run() {
            try {
               String title;
               // The text falls back from the model title to the default KakaoTalk text and then
               // to "", so a null or empty title with no default sends an empty text.
               if(((title = model.title) == null || title.isEmpty()) && (title = NorratiaSettings.getDefaultKakaotalkText()) == null) {
                  title = "";
               }

               MessageLink link = MessageLink.getInstance(fragment.getHostActivity().getApplicationContext());
               MessageBuilder builder = link.createMessageBuilder();
               builder.addText(title);
               // The link label omits the scheme, while the link target uses https.
               builder.addWebLink("www.clipshare.example/v/" + videoId, "https://www.clipshare.example/v/" + videoId);
               link.sendMessage(builder.build(), fragment.getHostActivity());
            } catch (MessageLinkException e) {
               e.printStackTrace();
            }
         }
      });
   }

   @Override
   public final void fetchUsername() {
   }

   @Override
   public final String getName() {
      return "KakaoTalk";
   }

   @Override
   public final Source getSource() {
      return Source.KAKAOTALK;
   }
}

package com.norratia.android.social;

import com.norratia.android.share.NicoNicoShare;

/**
 * Gives the one service instance for a Norratia.ShareTarget value or a ServiceType.
 */
public final class SocialServiceRegistry {
   private static NicoNicoShare nicoNico = null;

   private SocialServiceRegistry() {
   }

   /**
    * BLANK (-1) and any value that is no share target give NoShare, a disabled entry.
    */
   public static SocialService getService(int target) {
      // The cases are the Norratia.ShareTarget values; 4 has no case and falls to NoShare like any
      // unknown value.
      switch(target) {
      case 0:
         return FacebookShare.getInstance();
      case 1:
         return TwitterService.getInstance();
      case 2:
         return YouTubeService.getInstance();
      case 3:
         return EmailShare.getInstance();
      case 5:
         return LineShare.getInstance();
      case 6:
         // Built on the first request for target 6 and reused afterwards; the other services keep
         // their own single instance.
         if(nicoNico == null) {
            nicoNico = new NicoNicoShare();
         }
         return nicoNico;
      case 7:
         return KakaoShare.getInstance();
      default:
         return NoShare.getInstance();
      }
   }

   /**
    * NORRATIA, the service's own account, is the only type.
    */
   public static SocialService getService(ServiceType type) {
      return NorratiaShare.getInstance();
   }

   public static enum ServiceType {
      NORRATIA;
   }
}

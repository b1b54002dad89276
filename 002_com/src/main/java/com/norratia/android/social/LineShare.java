package com.norratia.android.social;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import app.sdk.common.ui.BaseFragment;
import app.util.NorratiaUtils;
import com.norratia.android.server.model.sdk.ShareModel;
import com.norratia.android.server.model.sdk.ShareModel.Source;

public final class LineShare extends SocialService {
   private static LineShare instance = null;

   private LineShare() {
   }

   static LineShare getInstance() {
      if(instance == null) {
         instance = new LineShare();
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
      Intent intent;
      (intent = new Intent()).setAction("android.intent.action.VIEW");
      // The message text is encoded before it is put into the URI; a missing title is left out.
      String text = (model.title == null ? "" : model.title + " - ") + "https://www.clipshare.example/" + "v/" + videoId;
      intent.setData(Uri.parse("line://msg/text/" + Uri.encode(text)));
      intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
      try {
         // Only ActivityNotFoundException is handled; any other launch failure propagates.
         fragment.launch(intent);
      } catch (ActivityNotFoundException e) {
         // no app handles the LINE link, so ask the user to install it
         final Activity activity = fragment.getHostActivity();
         activity.runOnUiThread(new Runnable() {
            @Override
            public final void run() {
               AlertDialog dialog;
               (dialog = new AlertDialog.Builder(activity).setTitle(NorratiaUtils.getString("norratiaLINENotFound")).setMessage(NorratiaUtils.getString("norratiaInstallLINE")).setNeutralButton(NorratiaUtils.getString("norratiaOk"), null).create()).show();
            }
         });
      }
   }

   @Override
   public final void fetchUsername() {
   }

   @Override
   public final String getName() {
      return "LINE";
   }

   @Override
   public final boolean isShareSupported() {
      return false;
   }

   @Override
   public final Source getSource() {
      return Source.LINE;
   }
}

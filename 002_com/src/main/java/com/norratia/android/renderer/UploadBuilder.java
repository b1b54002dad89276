/*
 * Has two roles. The static methods fetch a device configuration from the server, cache it as JSON
 * in a file in the app directory and install it with DeviceCodecSupport. The instance side is a
 * fluent builder that fills an UploadIntentModel and serializes it into an Intent for
 * UploadService. loadDeviceConfig starts a background download, waits only when no cache file
 * exists, and then reads whichever cache is present. Every setter returns this so calls chain, and
 * buildUploadIntent serializes the model as it stands when called.
 */
package com.norratia.android.renderer;

import android.content.Intent;

import app.util.NorratiaUtils;
import com.norratia.android.Norratia;
import com.norratia.android.NorratiaSettings;
import com.norratia.android.UploadService;
import com.norratia.android.server.api.VideoApi;
import com.norratia.android.server.model.sdk.DeviceInfoBuilderModel;
import com.norratia.android.server.model.sdk.ShareModel;
import com.norratia.android.server.model.sdk.UploadIntentModel;
import com.norratia.android.server.model.sdk.VideoMetadataModel;
import com.google.gson.Gson;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public class UploadBuilder {
   /**
    * One model per builder; each setter mutates it and buildUploadIntent serializes it.
    */
   private UploadIntentModel model = new UploadIntentModel();

   public static void loadDeviceConfig() {
      // Counted down only after a successful write, so a null result or an exception leaves any
      // waiter to run out its timeout.
      final CountDownLatch latch = new CountDownLatch(1);
      (new Thread(new Runnable() {
         @Override
         public final void run() {
            try {
               DeviceInfoBuilderModel fetched = VideoApi.fetchDeviceInfo();
               if(fetched != null) {
                  // Overwrites any earlier cache file at the same path.
                  FileWriter writer = new FileWriter(NorratiaUtils.getNorratiaDir() + "/.configv2");
                  writer.write((new Gson()).toJson(fetched));
                  writer.close();
                  Norratia.Logger.info("Successfully cached device configuration response.");
                  latch.countDown();
                  return;
               }
            } catch (Exception e) {
               e.printStackTrace();
            }

         }
      })).start();
      // The download thread runs independently; when a cache already exists this method does not
      // wait and reads the older file, which the thread may replace for the next call.
      Norratia.Logger.info("Attempting to get cached device configuration...");
      // with nothing cached yet, give the download up to five seconds
      if(!hasCachedConfig()) {
         try {
            latch.await(5000L, TimeUnit.MILLISECONDS);
         } catch (InterruptedException e) {
            e.printStackTrace();
         }
      }

      // If the five-second wait ran out with nothing written, this returns null and the fallback
      // branch only logs.
      DeviceInfoBuilderModel cached = readCachedConfig();
      if(cached != null) {
         VideoApi config = cached.build();
         Norratia.Logger.info("Device configured!");
         DeviceCodecSupport.setDeviceConfig(config);
      } else {
         Norratia.Logger.info("Unable to get cached device configuration. Falling back to configuration list.");
      }
   }

   /**
    * Joins the file's lines with no separators, which JSON parsing tolerates; returns null when
    * the file is missing or any read or parse exception occurs.
    */
   public static DeviceInfoBuilderModel readCachedConfig() {
      DeviceInfoBuilderModel config = null;

      try {
         if(hasCachedConfig()) {
            BufferedReader reader = new BufferedReader(new FileReader(NorratiaUtils.getNorratiaDir() + "/.configv2"));
            StringBuilder builder = new StringBuilder();

            String line;
            while((line = reader.readLine()) != null) {
               builder.append(line);
            }

            reader.close();
            config = new Gson().fromJson(builder.toString(), DeviceInfoBuilderModel.class);
         }
      } catch (Exception e) {
         e.printStackTrace();
      }

      return config;
   }

   public static boolean hasCachedConfig() {
      return (new File(NorratiaUtils.getNorratiaDir() + "/.configv2")).exists();
   }

   public UploadBuilder setUserTitle(String userTitle) {
      this.model.user_title = userTitle;
      return this;
   }

   public UploadBuilder setVoiceEnabled(boolean voiceEnabled) {
      this.model.voice_enabled = voiceEnabled;
      return this;
   }

   public UploadBuilder addShare(ShareModel share) {
      // The list is created on the first share, and shares keep the order in which they were
      // added.
      if(this.model.shares == null) {
         this.model.shares = new ArrayList();
      }

      this.model.shares.add(share);
      return this;
   }

   public UploadBuilder setMetadata(List<VideoMetadataModel> metadata) {
      this.model.metadata = metadata;
      return this;
   }

   public UploadBuilder setVideoDirectory(String videoDirectory) {
      this.model.video_directory = videoDirectory;
      return this;
   }

   public UploadBuilder setLocalId(String localId) {
      this.model.local_id = localId;
      return this;
   }

   public UploadBuilder setServerId(String serverId) {
      this.model.server_id = serverId;
      return this;
   }

   public UploadBuilder markReshare(boolean reshare) {
      this.model.is_reshare = true;
      return this;
   }

   public UploadBuilder setVideoHash(String videoHash) {
      this.model.video_hash = videoHash;
      return this;
   }

   public UploadBuilder setTampered(boolean tampered) {
      this.model.tampered = tampered;
      return this;
   }

   public UploadBuilder setFilePath(String thumbnailPath) {
      // The value passed as the file path is stored in the thumbnail_path field.
      this.model.thumbnail_path = thumbnailPath;
      return this;
   }

   public UploadBuilder setVoicePath(String voicePath) {
      this.model.voice_path = voicePath;
      return this;
   }

   public Intent buildUploadIntent() {
      Intent intent = new Intent(NorratiaSettings.getAppContext(), UploadService.class);
      // The whole model travels as one JSON string, and the local id is copied into its own extra
      // as well; it is null if setLocalId was never called.
      intent.putExtra("serialized", (new Gson()).toJson(this.model));
      intent.putExtra("local_video_id", this.model.local_id);
      return intent;
   }
}

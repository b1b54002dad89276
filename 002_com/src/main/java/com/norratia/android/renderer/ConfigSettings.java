/*
 * Answers device capability questions from a server-supplied VideoApi object, and falls back to
 * the DeviceCapability superclass wherever the matching field is unset (null, -1 or 0). Most
 * getters read one config field directly. The size getters pick one of two fields by the landscape
 * flag. isRecordingEnabled runs a one-time check against the stored test config, and it can turn
 * recording off for good by setting isFollowing on the held config, so every later call returns
 * false at once.
 */
package com.norratia.android.renderer;

import app.util.NorratiaUtils;
import com.norratia.android.AnalyticsTracker;
import com.norratia.android.Norratia;
import com.norratia.android.capability.DeviceCapability;
import com.norratia.android.server.api.VideoApi;
import com.norratia.android.server.model.data.TestConfigInfo;

import java.util.ArrayList;
import java.util.List;
import com.norratia.android.server.model.Dimensions;
import com.norratia.android.core.CodecEntry;

final class ConfigSettings extends DeviceCapability {
   private VideoApi config;
   /**
    * Cleared before the test config is loaded, so later calls on any thread see the check as done,
    * even if the load throws.
    */
   private volatile boolean checkPending = true;

   ConfigSettings(VideoApi config) {
      this.config = config;
   }

   @Override
   public final boolean isRecordingEnabled() {
      if(this.config.isFollowing) {
         return false;
      } else {
         // checked once: an earlier init or recording run that never completed disables recording
         if(this.config.isLiked && this.checkPending) {
            this.checkPending = false;
            TestConfigInfo info = NorratiaUtils.loadTestConfig();
            // Any mismatch between start and completion counts disables recording; for example,
            // initStarted 3 with initCompleted 2 takes this branch.
            if(info.initStarted != info.initCompleted || info.recordingStarted != info.recordingCompleted) {
               AnalyticsTracker.sendClose();
               // Setting this flag makes the first test in this method return false on every later
               // call, without reloading the test config.
               this.config.isFollowing = true;
               Norratia.Logger.warn("Device configuration failed. Disabling recording on this device.");
               return false;
            }
         }

         return super.isRecordingEnabled();
      }
   }

   @Override
   public final CodecEntry getSession() {
      // The config supplies the session only when all three fields are set; a count of -1 means
      // unset, so the superclass session is used instead.
      return this.config.description != null && this.config.url != null && this.config.count != -1?new CodecEntry(this.config.description, this.config.url, this.config.count, null):super.getSession();
   }

   @Override
   public final List<Dimensions> getDimensionsFor(Dimensions requested) {
      if(this.config.dimensions == null) {
         return super.getDimensionsFor(requested);
      } else {
         ArrayList dimensions;
         (dimensions = new ArrayList()).add(this.config.dimensions);
         this.matchOrientation(requested, dimensions);
         return dimensions;
      }
   }

   @Override
   public final boolean isHdEnabled() {
      return this.config.enabled;
   }

   @Override
   public final boolean isPreviewEnabled() {
      return false;
   }

   @Override
   public final boolean isAudioEnabled() {
      return this.config.isPublic;
   }

   @Override
   public final boolean isDebugEnabled() {
      return this.config.isReady;
   }

   @Override
   public final int getVideoWidth(boolean landscape) {
      return landscape?this.config.width:this.config.height;
   }

   @Override
   public final int getVideoHeight(boolean landscape) {
      return landscape?this.config.bitrate:this.config.frameRate;
   }

   @Override
   public final int getMaxWidth(boolean landscape, int defaultValue) {
      // A zero field means unset; for example, landscape with duration 0 and a default of 1920
      // returns 1920.
      return landscape?(this.config.duration == 0?defaultValue:this.config.duration):(this.config.views == 0?defaultValue:this.config.views);
   }

   @Override
   public final int getMaxHeight(boolean landscape, int defaultValue) {
      return landscape?(this.config.startOffset == 0?defaultValue:this.config.startOffset):(this.config.shares == 0?defaultValue:this.config.shares);
   }

   @Override
   public final int getMinWidth(boolean landscape, int defaultValue) {
      // The minimum falls back to half the default; for example, a default of 1280 with endOffset
      // 0 gives 640, and integer division floors odd defaults.
      return landscape?(this.config.endOffset == 0?defaultValue / 2:this.config.endOffset):(this.config.comments == 0?defaultValue / 2:this.config.comments);
   }

   @Override
   public final int getMinHeight(boolean landscape, int defaultValue) {
      return landscape?(this.config.likes == 0?defaultValue / 2:this.config.likes):(this.config.page == 0?defaultValue / 2:this.config.page);
   }

   @Override
   public final boolean isTestMode() {
      return this.config.isDeleted;
   }

   @Override
   public final String getBaseUrl() {
      return this.config.title;
   }

   @Override
   public final boolean isValidCredentials(String encoderName, String mimeType, String colorFormat) {
      // The constructor takes colorFormat, mimeType, encoderName, the reverse of this method's
      // parameter order, and matching relies on EncodingOption.equals.
      EncodingOption option = new EncodingOption(colorFormat, mimeType, encoderName);
      VideoApi current = this.config;

      // Returns false as soon as the triple appears in options, and true when it is absent or the
      // array is empty.
      for(int i = 0; i < current.options.length; ++i) {
         if(current.options[i].equals(option)) {
            return false;
         }
      }

      return true;
   }

   @Override
   public final boolean isInitialized() {
      // The same flag gates the one-time test config check in isRecordingEnabled.
      return this.config.isLiked;
   }
}

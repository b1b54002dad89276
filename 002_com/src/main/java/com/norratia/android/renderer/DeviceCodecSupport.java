package com.norratia.android.renderer;

import android.media.MediaFormat;

import com.norratia.android.capability.DeviceCapability;
import com.norratia.android.capability.Settings;
import com.norratia.android.server.api.VideoApi;

/**
 * Which recording settings apply on this device: the built-in defaults, or the configuration the
 * device-config server sent for it. The audio format and codec chosen for the current recording
 * are published here for the uploader.
 */
public final class DeviceCodecSupport {
   /**
    * Holds no state; its methods only read the static settings.
    */
   private static final DeviceCodecSupport instance = new DeviceCodecSupport();
   /**
    * Guarded by the class lock and replaced whole by initialize and setDeviceConfig.
    */
   private static Settings settings;

   /** Format of the audio encoder of the current recording. */
   public static MediaFormat format;
   /** Description of the audio codec of the current recording. */
   public static String codecDescription;

   private DeviceCodecSupport() {
   }

   /** Starts from the built-in settings; a server configuration applied later replaces them. */
   public static synchronized void initialize() {
      settings = new DeviceCapability();
   }

   /** Installs the settings of a device configuration from the server. */
   public static synchronized void setDeviceConfig(VideoApi config) {
      settings = new ConfigSettings(config);
   }

   public static DeviceCodecSupport getInstance() {
      return instance;
   }

   public static synchronized Settings getSettings() {
      // Falls back to the built-in settings when neither initialize nor setDeviceConfig has run,
      // so callers never get null.
      if(settings == null) {
         settings = new DeviceCapability();
      }
      return settings;
   }

   /**
    * Each check below reads getSettings at call time, so a configuration installed later applies
    * from the next call.
    */
   public String getDisabledReason() {
      return getSettings().getAppKey();
   }

   public boolean isEnabled() {
      return getSettings().isRecordingEnabled();
   }

   public boolean isSupported() {
      return getSettings().isRecordingEnabled();
   }

   public boolean isTestMode() {
      return getSettings().isInitialized();
   }

   public boolean isTestModeEnabled() {
      return getSettings().isInitialized();
   }

   public boolean isCodecOverrideEnabled() {
      return getSettings().isAudioEnabled();
   }

   public boolean isRendererSupported(String version, String vendor, String renderer) {
      return getSettings().isValidCredentials(version, vendor, renderer);
   }

   public boolean isUiAvailable() {
      return getSettings().isUploadEnabled();
   }

   public boolean isWatchAvailable() {
      return getSettings().isUploadEnabled();
   }
}

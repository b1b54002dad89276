/*
 * Builds an HTTPS GET for this device's configuration. The query carries the device and board
 * names, lowercased with Locale.ENGLISH so the result does not depend on the phone's language
 * setting, and the platform SDK level. The built URL passes through NorratiaSettings.getServerUrl
 * before it becomes the request URI.
 */
package com.norratia.android.server.request;

import android.net.Uri;
import android.os.Build;

import com.norratia.android.AnalyticsManager;
import com.norratia.android.Norratia;

import app.util.NorratiaUtils;

import java.net.URI;
import java.util.Locale;

import org.apache.http.client.methods.HttpGet;
import com.norratia.android.NorratiaSettings;

public final class DeviceConfigRequest extends HttpGet {
   public DeviceConfigRequest() {
      URI uri = URI.create(NorratiaSettings.getServerUrl((new Uri.Builder()).scheme("https").encodedAuthority("config.gamecapture.example").path("/android/device/config").appendQueryParameter("device", Build.DEVICE.toLowerCase(Locale.ENGLISH)).appendQueryParameter("board", Build.BOARD.toLowerCase(Locale.ENGLISH)).appendQueryParameter("sdk_int", String.valueOf(Build.VERSION.SDK_INT)).build().toString()));
      this.setURI(uri);
      this.addHeader("user-agent", "android_sdk_1.5.4");
      this.addHeader("device-token", AnalyticsManager.getUuid());
      this.addHeader("developer-key", NorratiaSettings.getDeveloperKey());
      // Runs last, after the URI and all three headers are set on this request.
      NorratiaUtils.signRequest(this);
   }
}

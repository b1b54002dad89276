package com.norratia.android.server.http.requests;

import android.net.Uri;
import android.os.Build;

import app.util.NorratiaUtils;

import com.norratia.android.NorratiaSettings;

import java.net.URI;
import java.util.Locale;

import org.apache.http.client.methods.HttpGet;

/**
 * Gets the device config for the given device model, sent with the given device token, then signs
 * the request as its last step.
 */
public final class VideoInfoRequest extends HttpGet {
    public VideoInfoRequest(String deviceToken, String deviceModel) {
        super();
        Uri uri = new Uri.Builder()
                .scheme("https")
                .encodedAuthority("sdk.recorder.example")
                .path("/android/device/config")
                .appendQueryParameter("device", deviceModel.toLowerCase(Locale.ENGLISH))
                .appendQueryParameter("board", Build.BOARD.toLowerCase(Locale.ENGLISH))
                .appendQueryParameter("sdk_int", String.valueOf(Build.VERSION.SDK_INT))
                .build();
        this.setURI(URI.create(NorratiaSettings.getServerUrl(uri.toString())));
        this.addHeader("user-agent", "android_sdk_1.6.5");
        this.addHeader("device-token", deviceToken);
        this.addHeader("developer-key", NorratiaSettings.getDeveloperKey());
        // Signing stays last so the URI and all headers set above are already in place when it
        // runs.
        NorratiaUtils.signRequest(this);
    }
}

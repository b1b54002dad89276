package com.norratia.android.server.http.requests;

import android.net.Uri;

import app.util.NorratiaUtils;

import com.google.gson.Gson;
import com.norratia.android.NorratiaSettings;

import java.net.URI;
import java.nio.charset.UnsupportedCharsetException;

import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;

/**
 * Posts the stored test-config report (counters and last stack trace) to the data host. Like the
 * codec-info posts, it carries only Content-Type and is not signed.
 */
public final class MessageRequest extends HttpPost {
    /**
     * The request is complete once constructed: URL, header and body are all fixed here, and
     * nothing is added later.
     */
    public MessageRequest() {
        super();
        Uri uri = new Uri.Builder()
                .scheme("https")
                .encodedAuthority("data.recorder.example")
                .path("/v1/testconfig/")
                .build();
        this.addHeader("Content-Type", "application/json");
        // The body is the stored test config as it stood at construction; later changes to it are
        // not sent by this instance.
        String entityString = new Gson().toJson(NorratiaUtils.loadTestConfig());
        try {
            this.setEntity(new StringEntity(entityString, "utf-8"));
        } catch (UnsupportedCharsetException e) {
            e.printStackTrace();
        }
        // The URI set is the one NorratiaSettings.getServerUrl returns for the built address.
        this.setURI(URI.create(NorratiaSettings.getServerUrl(uri.toString())));
    }
}

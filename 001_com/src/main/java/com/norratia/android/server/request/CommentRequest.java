package com.norratia.android.server.request;

import android.net.Uri;

import app.util.NorratiaUtils;

import com.google.gson.Gson;
import com.norratia.android.NorratiaSettings;

import java.net.URI;
import java.nio.charset.UnsupportedCharsetException;
import java.util.Collections;

import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;

/**
 * Posts on the SDK host with the common headers, then signs the request as its last step.
 */
public class CommentRequest extends HttpPost {
    /**
     * Adds a comment to a video: POST /sdk/v1/videos/{videoId}/comments with {"comment": text}.
     */
    public CommentRequest(String videoId, String text) {
        super();
        // appendPath encodes the id, so a slash or space in it stays inside one path segment.
        Uri uri = new Uri.Builder()
                .scheme("https")
                .encodedAuthority("sdk.recorder.example")
                .path("/sdk/v1/videos/")
                .appendPath(videoId)
                .appendPath("comments")
                .build();
        String entityString = new Gson().toJson(Collections.singletonMap("comment", text));
        try {
            // The body is encoded as UTF-8 so that any character of the comment survives.
            StringEntity ent = new StringEntity(entityString, "UTF-8");
            this.setEntity(ent);
        } catch (UnsupportedCharsetException e) {
        }
        this.setURI(URI.create(NorratiaSettings.getServerUrl(uri.toString())));
        RequestHeaders.addHeaders(this);
        // Added after the common headers and before signing, so the signature covers it.
        this.addHeader("content-type","application/json");
        NorratiaUtils.signRequest(this);
    }

    /**
     * Follows a user as the signed-in user: POST /sdk/v1/users/{userId}/follow with no body.
     */
    public CommentRequest(String userId) {
        super();
        // appendPath adds the separating slash, so this base path needs none at its end.
        Uri uri = new Uri.Builder()
                .scheme("https")
                .encodedAuthority("sdk.recorder.example")
                .path("/sdk/v1/users")
                .appendPath(userId)
                .appendPath("follow")
                .build();
        this.setURI(URI.create(NorratiaSettings.getServerUrl(uri.toString())));
        RequestHeaders.addHeaders(this);
        // This request has no body and no content-type header.
        NorratiaUtils.signRequest(this);
    }
}

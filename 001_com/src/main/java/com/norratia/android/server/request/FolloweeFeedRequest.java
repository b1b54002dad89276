/*
 * Holds two unrelated GET requests to the SDK host, both paged by number: a user's followees list,
 * and the shared video feed at /sdk/v1/videos/feed. FeedGetRequest's key-based constructor also
 * targets that feed path. Neither constructor keeps any state.
 */
package com.norratia.android.server.request;

import android.net.Uri;

import com.norratia.android.NorratiaSettings;

import java.net.URI;

import org.apache.http.client.methods.HttpGet;
import app.media.util.FileStorage;

/**
 * Builds the GET requests for followees and the video feed, adding the common headers and then
 * calling FileStorage.signRequest.
 */
public class FolloweeFeedRequest extends HttpGet {
    public FolloweeFeedRequest(String userId, int page) {
        super();
        Uri.Builder builder = new Uri.Builder();
        builder.scheme("https")
                .encodedAuthority("sdk.recorder.example")
                .path("/sdk/v1/users")
                .appendPath(userId)
                .appendPath("followees")
                .appendQueryParameter("page", Integer.toString(page));
        Uri uri = builder.build();
        this.setURI(URI.create(NorratiaSettings.getServerUrl(uri.toString())));
        RequestHeaders.addHeaders(this);
        FileStorage.signRequest(this);
    }

    public FolloweeFeedRequest(VideoFeedType type, int code) {
		super();
        Uri.Builder builder = new Uri.Builder();
        builder.scheme("https")
                .encodedAuthority("sdk.recorder.example")
                .path("/sdk/v1/videos/feed")
                .appendQueryParameter("feed_type", type.name())
                .appendQueryParameter("page", Integer.toString(code));
        Uri uri = builder.build();
        this.setURI(URI.create(NorratiaSettings.getServerUrl(uri.toString())));
        RequestHeaders.addHeaders(this);
        FileStorage.signRequest(this);
    }
}

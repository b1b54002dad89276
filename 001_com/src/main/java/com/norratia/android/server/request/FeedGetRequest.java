/*
 * Builds the GET requests this package sends to the SDK host, one constructor per endpoint: the
 * account video feed, a video's comments, the device config lookup, a user's feed, a single user,
 * and a feed paged by key. The constructors share no state. Each one builds its own
 * android.net.Uri, passes the string form through getServerUrl, and parses the result into the
 * request's URI. Overloads differ only by parameter types, so a call with (String, int) reaches
 * the comments URL, while a call with (VideoFeedType, int) reaches the account feed.
 */
package com.norratia.android.server.request;

import android.net.Uri;
import android.os.Build;

import com.norratia.android.NorratiaSettings;

import java.net.URI;
import java.util.Locale;

import org.apache.http.client.methods.HttpGet;
import app.media.util.FileStorage;

/**
 * Each constructor builds an HTTPS URL on the SDK host, then adds the common headers and passes
 * the request to FileStorage.signRequest as its last step, so the URL and headers are already set by then.
 */
public class FeedGetRequest extends HttpGet {
	/**
	 * The page number goes in as decimal text, so code 3 gives ?feed_type=<constant name>&page=3.
	 * type must not be null, because type.name() is called on it.
	 */
	public FeedGetRequest(VideoFeedType type, int code) {
		super();
        Uri.Builder builder = new Uri.Builder();
        builder.scheme("https")
                .encodedAuthority("sdk.recorder.example")
                .path("/sdk/v1/account/videos")
                .appendQueryParameter("feed_type", type.name())
                .appendQueryParameter("page", Integer.toString(code));
        Uri uri = builder.build();
        // URI.create throws IllegalArgumentException if the string returned by getServerUrl is not
        // a valid URI, and the constructor does not catch it.
        this.setURI(URI.create(NorratiaSettings.getServerUrl(uri.toString())));
        RequestHeaders.addHeaders(this);
        FileStorage.signRequest(this);
    }

    public FeedGetRequest(String videoId, int page) {
        super();
        Uri.Builder builder = new Uri.Builder();
        builder.scheme("https")
                .encodedAuthority("sdk.recorder.example")
                .path("/sdk/v1/videos/")
                .appendPath(videoId)
                .appendPath("comments")
                .appendQueryParameter("page", Integer.toString(page));
        Uri uri = builder.build();
        this.setURI(URI.create(NorratiaSettings.getServerUrl(uri.toString())));
        RequestHeaders.addHeaders(this);
        FileStorage.signRequest(this);
    }

    public FeedGetRequest() {
        super();
        Uri.Builder builder = new Uri.Builder();
        builder.scheme("https")
        	.encodedAuthority("sdk.recorder.example")
            .path("/android/device/config")
            .appendQueryParameter("device", Build.DEVICE.toLowerCase(Locale.ENGLISH))
            .appendQueryParameter("board", Build.BOARD.toLowerCase(Locale.ENGLISH))
            .appendQueryParameter("sdk_int", String.valueOf(Build.VERSION.SDK_INT));
        Uri uri = builder.build();
        this.setURI(URI.create(NorratiaSettings.getServerUrl(uri.toString())));
        RequestHeaders.addHeaders(this);
        FileStorage.signRequest(this);
    }
    
    public FeedGetRequest(String userId, VideoFeedType type, int code) {
		super();
        Uri.Builder builder = new Uri.Builder();
        builder.scheme("https")
                .encodedAuthority("sdk.recorder.example")
                .path("/sdk/v1/users/")
                .appendPath(userId)
                .appendPath("feed")
                .appendQueryParameter("feed_type", type.name())
                .appendQueryParameter("page", Integer.toString(code));
        Uri uri = builder.build();
        this.setURI(URI.create(NorratiaSettings.getServerUrl(uri.toString())));
        RequestHeaders.addHeaders(this);
        FileStorage.signRequest(this);
    }
    
    /**
     * Requests the game feed page that follows lastKey, for example
     * /sdk/v1/videos/feed?feed_type=RECENT&last_key=KEY. A null lastKey asks for the first page.
     */
    public FeedGetRequest(VideoFeedType type, String lastKey) {
        this("/sdk/v1/videos/feed", type, lastKey);
    }

    /**
     * Requests the page that follows lastKey of the feed at the given path of the SDK host.
     */
    public FeedGetRequest(String uri, VideoFeedType type, String lastKey) {
        super();
        Uri.Builder builder = new Uri.Builder();
        builder.scheme("https")
                .encodedAuthority("sdk.recorder.example")
                .encodedPath(uri)
                .appendQueryParameter("feed_type", type.name());
        // With no key, the parameter is left out entirely rather than sent as an empty last_key=.
        if (lastKey != null) {
            builder.appendQueryParameter("last_key", lastKey);
        }
        Uri built = builder.build();
        this.setURI(URI.create(NorratiaSettings.getServerUrl(built.toString())));
        RequestHeaders.addHeaders(this);
        FileStorage.signRequest(this);
    }

    public FeedGetRequest(String userId) {
		super();
        Uri.Builder builder = new Uri.Builder();
        builder.scheme("https")
        	.encodedAuthority("sdk.recorder.example")
            .path("/sdk/v1/users")
        	.appendPath(userId);
        Uri uri = builder.build();
        this.setURI(URI.create(NorratiaSettings.getServerUrl(uri.toString())));
        RequestHeaders.addHeaders(this);
        FileStorage.signRequest(this);
    }
}

package com.norratia.android.server.request;

import android.net.Uri;

import com.norratia.android.NorratiaSettings;

import java.net.URI;

import org.apache.http.client.methods.HttpGet;
import app.media.util.FileStorage;

/**
 * Builds a GET for one page of a user's followers.
 */
public final class FollowersRequest extends HttpGet {

	/**
	 * userId goes in as one encoded path segment, and the page number goes in the page query
	 * parameter. The common headers are added, then FileStorage.signRequest is called.
	 */
	public FollowersRequest(String userId, int page) {
		super();
        Uri.Builder builder = new Uri.Builder();
        builder.scheme("https")
		.encodedAuthority("sdk.recorder.example")
        .path("/sdk/v1/users")
		.appendPath(userId)
                .appendPath("followers")
                .appendQueryParameter("page", Integer.toString(page));
        Uri uri = builder.build();
		this.setURI(URI.create(NorratiaSettings.getServerUrl(uri.toString())));
        RequestHeaders.addHeaders(this);
        FileStorage.signRequest(this);
	}

}

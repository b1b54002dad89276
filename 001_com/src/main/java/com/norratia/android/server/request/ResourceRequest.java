package com.norratia.android.server.request;

import android.net.Uri;

import app.util.NorratiaUtils;

import com.norratia.android.NorratiaSettings;

import java.net.URI;

import org.apache.http.client.methods.HttpGet;

/**
 * GETs on the SDK host with the common headers, then signs the request as its last step.
 */
public class ResourceRequest extends HttpGet {
    /**
     * Signs the user out: GET /sdk/v1/account/logout. The user-token header names the session.
     */
    public ResourceRequest() {
        // Signing happens in the constructor delegated to, so this request is signed too.
        this("/sdk/v1/account/logout");
    }

    /**
     * Gets any path of the SDK host, for example /sdk/v1/users/42.
     */
    public ResourceRequest(String path) {
        super();
        Uri uri = new Uri.Builder()
                .scheme("https")
                .encodedAuthority("sdk.recorder.example")
                .encodedPath(path)
                .build();
        this.setURI(URI.create(NorratiaSettings.getServerUrl(uri.toString())));
        RequestHeaders.addHeaders(this);
        NorratiaUtils.signRequest(this);
    }
}

/*
 * Holds a video's descriptive and technical properties in public fields and offers two static
 * lookups of video info on the server. Each lookup builds a request, runs it on a new
 * DefaultHttpClient, and on status 200 parses the UTF-8 body with Gson into an untyped
 * GenericResponseModel. Any other status or exception returns null. The lookups don't fill these
 * fields.
 */
package com.norratia.android.server.api;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.norratia.android.server.http.requests.VideoInfoRequest;
import com.norratia.android.server.model.Dimensions;
import com.norratia.android.server.model.sdk.GenericResponseModel;
import com.norratia.android.server.request.ResourceRequest;

import java.lang.reflect.Type;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

public class VideoInfo {
    public com.norratia.android.renderer.EncodingOption[] mediaEntries;
    public String name;
    public String description;
    public String thumbnailUrl;
    public Dimensions dimensions;
    public int width;
    public int height;
    public int quality;
    public int orientation;
    public int rotation;
    public int bitRate;
    public int frameRate;
    public int startTime;
    public int endTime;
    public int channelCount;
    public int sampleRate;
    public int offset;
    public int duration;
    public boolean isPublic;
    public boolean isPrivate;
    public boolean isDeleted;
    public boolean hasAudio;
    public boolean isReady = false;
    public boolean isProcessed = false;

    /**
     * Sends the device token and model through a VideoInfoRequest; deviceToken is then reused for
     * the body, which leaves the built request unchanged.
     */
    public static GenericResponseModel<?> fetchVideoInfo(String deviceToken, String deviceModel) {
        GenericResponseModel<?> localGenericResponseModel = null;
        HttpUriRequest localHttpUriRequest = new VideoInfoRequest(deviceToken, deviceModel);
        try {
            HttpResponse localHttpResponse = new DefaultHttpClient().execute(localHttpUriRequest);
            if (localHttpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
                deviceToken = EntityUtils.toString(localHttpResponse.getEntity(), "UTF-8");
                // The wildcard leaves the payload as Gson's generic maps, lists, strings or
                // numbers, so callers must read it without a model class.
                Type type = new TypeToken<GenericResponseModel<?>>() {
                }.getType();
                localGenericResponseModel = new Gson().fromJson(deviceToken, type);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return localGenericResponseModel;
    }

    /**
     * Looks the video up by resourceType through a ResourceRequest rather than by device.
     */
    public static GenericResponseModel<?> fetchVideoInfoById(String resourceType) {
        GenericResponseModel<?> localGenericResponseModel = null;
        HttpUriRequest localHttpUriRequest = new ResourceRequest(resourceType);
        try {
            DefaultHttpClient localDefaultHttpClient = new DefaultHttpClient();
            HttpResponse localHttpResponse = localDefaultHttpClient.execute(localHttpUriRequest);
            if (localHttpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
                resourceType = EntityUtils.toString(localHttpResponse.getEntity(), "UTF-8");
                Type type = new TypeToken<GenericResponseModel<?>>() {
                }.getType();
                localGenericResponseModel = new Gson().fromJson(resourceType, type);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return localGenericResponseModel;
    }
}

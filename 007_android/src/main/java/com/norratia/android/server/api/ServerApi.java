/*
 * Talks to the video backend over HTTP and also maps a movie's time segments onto video sample
 * numbers. Each static method builds a request object from its arguments and runs it on a fresh
 * DefaultHttpClient. On status 200 it reads the body as UTF-8 and parses it with Gson. Any other
 * status, or any exception while sending, reading or parsing, returns null, and the exception is
 * only printed. The static methods share no state. Only computeChunkOffsets reads the instance
 * fields, so it needs an instance built with a movie and a segment length.
 */
package com.norratia.android.server.api;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.googlecode.mp4parser.authoring.Movie;
import com.googlecode.mp4parser.authoring.Track;
import com.norratia.android.server.model.sdk.AddedCommentModel;
import com.norratia.android.server.model.sdk.CreateProfileModel;
import com.norratia.android.server.model.sdk.DeviceInfoBuilderModel;
import com.norratia.android.server.model.sdk.GenericResponseModel;
import com.norratia.android.server.model.sdk.ReservedVideoModel;
import com.norratia.android.server.model.sdk.ShareModel;
import com.norratia.android.server.model.sdk.VideoFeedModel;
import com.norratia.android.server.model.sdk.VideoMetadataModel;
import com.norratia.android.server.request.CommentRequest;
import com.norratia.android.server.request.FeedGetRequest;
import com.norratia.android.server.request.FieldType;
import com.norratia.android.server.request.PostRequest;
import com.norratia.android.server.request.ResourceRequest;
import com.norratia.android.server.request.VideoFeedType;

import java.lang.reflect.Type;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

public class ServerApi {
    /**
     * computeChunkOffsets checks the duration of every track here, and the longest one sets how
     * many chunks there are.
     */
    private Movie movie;
    /**
     * Segment length in seconds; the constructor argument replaces the default 2. It must be
     * positive, because computeChunkOffsets divides a long by it once a sample is reached, and
     * zero throws ArithmeticException there.
     */
    private int segmentSeconds = 2;

    /**
     * A null return covers both a non-200 status and any failure, so callers can't tell the two
     * apart.
     */
    public static GenericResponseModel<VideoFeedModel> fetchVideoFeed(VideoFeedType source, String name) {
        GenericResponseModel<VideoFeedModel> localGenericResponseModel = null;
        HttpUriRequest localHttpUriRequest = new FeedGetRequest(source, name);
        try {
            HttpResponse localHttpResponse = new DefaultHttpClient().execute(localHttpUriRequest);
            if (localHttpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
                String jsonResponse = EntityUtils.toString(localHttpResponse.getEntity(), "UTF-8");
                // The anonymous TypeToken subclass keeps the generic argument at runtime, which
                // Gson needs to build VideoFeedModel payloads rather than plain maps.
                Type type = new TypeToken<GenericResponseModel<VideoFeedModel>>() {
                }.getType();
                localGenericResponseModel = new Gson().fromJson(jsonResponse, type);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return localGenericResponseModel;
    }

    public ServerApi(Movie movie, int segmentSeconds) {
        this.movie = movie;
        // segmentSeconds takes the value passed in.
        this.segmentSeconds = segmentSeconds;
    }

    // Splits the track into chunks of segmentSeconds and returns a sample number per chunk
    public long[] computeChunkOffsets(Track videoTrack) {
        // Longest duration in seconds across all of the movie's tracks, not just the video track,
        // so a longer audio track adds chunks.
        double longestSecondCount = 0.0d;
        Iterator trackIterator = this.movie.getTracks().iterator();
        while (trackIterator.hasNext()) {
            Track track = (Track) trackIterator.next();
            double currentTrackDuration = (double) track.getDuration() / track.getTrackMetaData().getTimescale();
            if (longestSecondCount < currentTrackDuration) {
                longestSecondCount = currentTrackDuration;
            }
        }
        // Chunk count is ceil(seconds / segmentSeconds) minus one; a 5 s movie with 2 s segments
        // gives ceil(2.5) - 1 = 2.
        int maxChunkCount = ((int) Math.ceil(longestSecondCount / ((double) this.segmentSeconds))) - 1;
        int maxSampleCount = maxChunkCount;
        // The count is capped by the video track's sample count, and the next line raises zero or
        // less to 1, so index 0 always exists.
        if (maxChunkCount > videoTrack.getSamples().size()) {
            maxSampleCount = videoTrack.getSamples().size();
        }
        maxChunkCount = maxSampleCount <= 0 ? 1 : maxSampleCount;
        long[] chunkOffsets = new long[maxChunkCount];
        // -1 marks slots no sample reached, for the backward pass below to fill; entry 0 is fixed
        // at 1, the first sample.
        Arrays.fill(chunkOffsets, -1);
        chunkOffsets[0] = 1;
        int chunkAcc = 0;
        long totalTime = 0;
        // Per-sample durations in timescale units; their running sum in totalTime is each sample's
        // start time.
        long[] sampleSizes = videoTrack.getSampleDurations();
        maxChunkCount = sampleSizes.length;
        int i = 0;

        while (i < maxChunkCount) {
            long sampleSize = sampleSizes[i];
            // A sample starting at t whole seconds goes to slot floor(t / segmentSeconds) + 1, so
            // each slot ends up holding the 1-based number of the last sample starting in its
            // segment. With timescale 1000, 500-tick samples, 2 s segments and the 5 s movie,
            // samples 1 to 4 start before 2 s and each overwrite slot 1, leaving 4. Sample 5
            // starts at 2 s and maps to slot 2, which ends the loop for a length-2 array, giving
            // [1, 4].
            int chunkNumber = (int) (totalTime / videoTrack.getTrackMetaData().getTimescale() / this.segmentSeconds) + 1;
            // The loop stops at the first sample beyond the last slot, and later samples are
            // ignored; chunkAcc then equals the number of samples assigned.
            if (chunkNumber >= chunkOffsets.length) {
                break;
            }
            chunkOffsets[chunkNumber] = (long) (chunkAcc + 1);
            chunkAcc++;
            totalTime += sampleSize;
            i++;
        }
        // Backward pass: a -1 slot takes the value of the slot to its right, and an empty last
        // slot takes chunkAcc + 1, so [1, -1, 7] becomes [1, 7, 7].
        maxChunkCount = chunkAcc + 1;
        for (i = chunkOffsets.length - 1; i >= 0; i--) {
            if (chunkOffsets[i] == -1) {
                chunkOffsets[i] = (long) maxChunkCount;
            }
            maxChunkCount = (int) chunkOffsets[i];
        }
        return chunkOffsets;
    }

    public static GenericResponseModel<AddedCommentModel> addComment(String videoId, String content) {
        GenericResponseModel<AddedCommentModel> localGenericResponseModel = null;
        HttpUriRequest localHttpUriRequest = new CommentRequest(videoId, content);
        try {
            HttpResponse localHttpResponse = new DefaultHttpClient().execute(localHttpUriRequest);
            if (localHttpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
                String jsonResponse = EntityUtils.toString(localHttpResponse.getEntity(), "UTF-8");
                Type type = new TypeToken<GenericResponseModel<AddedCommentModel>>() {
                }.getType();
                localGenericResponseModel = new Gson().fromJson(jsonResponse, type);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return localGenericResponseModel;
    }

    public static GenericResponseModel<?> fetchResource(String resourceType) {
        GenericResponseModel<?> localGenericResponseModel = null;
        HttpUriRequest localHttpUriRequest = new CommentRequest(resourceType);
        try {
            HttpResponse localHttpResponse = new DefaultHttpClient().execute(localHttpUriRequest);
            if (localHttpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
                // The parameter is reused to hold the body; the request was already built from its
                // original value, so overwriting it doesn't change what was sent.
                resourceType = EntityUtils.toString(localHttpResponse.getEntity(), "UTF-8");
                // With a wildcard argument Gson has no concrete payload type, so the payload comes
                // back as generic maps, lists, strings or numbers for callers to convert.
                Type type = new TypeToken<GenericResponseModel<?>>() {
                }.getType();
                localGenericResponseModel = new Gson().fromJson(resourceType, type);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return localGenericResponseModel;
    }

    public static GenericResponseModel<CreateProfileModel> createProfile(String requestType, String name, String password) {
        // Positional arguments must match the PostRequest constructor that takes three strings.
        HttpUriRequest localHttpUriRequest = new PostRequest(requestType, name, password);
        GenericResponseModel<CreateProfileModel> localGenericResponseModel = null;
        try {
            HttpResponse localHttpResponse = new DefaultHttpClient().execute(localHttpUriRequest);
            if (localHttpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
                // requestType is reused for the body only after the request was built from it.
                requestType = EntityUtils.toString(localHttpResponse.getEntity(), "UTF-8");
                Type type = new TypeToken<GenericResponseModel<CreateProfileModel>>() {
                }.getType();
                localGenericResponseModel = new Gson().fromJson(requestType, type);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return localGenericResponseModel;
    }

    /**
     * The envelope's response field holds a JSON string, which is parsed a second time into
     * DeviceInfoBuilderModel.
     */
    public static DeviceInfoBuilderModel fetchDeviceInfo() {
        DeviceInfoBuilderModel localDeviceInfoBuilderModel = null;
        HttpUriRequest localHttpUriRequest = new FeedGetRequest();
        try {
            HttpResponse localHttpResponse = new DefaultHttpClient().execute(localHttpUriRequest);
            if (localHttpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
                String jsonResponse = EntityUtils.toString(localHttpResponse.getEntity(), "UTF-8");
                Type type = new TypeToken<GenericResponseModel<String>>() {
                }.getType();
                // If either parse fails, the exception is caught below and null is returned.
                localDeviceInfoBuilderModel = new Gson().fromJson((String) ((GenericResponseModel) new Gson().fromJson(jsonResponse, type)).response, DeviceInfoBuilderModel.class);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return localDeviceInfoBuilderModel;
    }

    public static GenericResponseModel<?> fetchConfig() {
        GenericResponseModel<?> localGenericResponseModel = null;
        HttpUriRequest localHttpUriRequest = new ResourceRequest();
        try {
            DefaultHttpClient localDefaultHttpClient = new DefaultHttpClient();
            HttpResponse localHttpResponse = localDefaultHttpClient.execute(localHttpUriRequest);
            if (localHttpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
                String jsonResponse = EntityUtils.toString(localHttpResponse.getEntity(), "UTF-8");
                Type type = new TypeToken<GenericResponseModel<?>>() {
                }.getType();
                localGenericResponseModel = new Gson().fromJson(jsonResponse, type);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return localGenericResponseModel;
    }

    /**
     * All arguments except screenShot go into one PostRequest; on success the reply is parsed into
     * ReservedVideoModel.
     */
    public static GenericResponseModel<ReservedVideoModel> reserveVideo(String title, List<VideoMetadataModel> metadata, List<String> preferredEncodings, String deviceModel, String frameSize, boolean screenShot) {
        GenericResponseModel<ReservedVideoModel> localGenericResponseModel = null;
        HttpUriRequest localHttpUriRequest = new PostRequest(title, metadata, preferredEncodings, deviceModel, frameSize);
        try {
            HttpResponse localHttpResponse = new DefaultHttpClient().execute(localHttpUriRequest);
            if (localHttpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
                title = EntityUtils.toString(localHttpResponse.getEntity(), "UTF-8");
                Type type = new TypeToken<GenericResponseModel<ReservedVideoModel>>() {
                }.getType();
                localGenericResponseModel = new Gson().fromJson(title, type);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return localGenericResponseModel;
    }

    /**
     * Passes a creation time to FeedGetRequest as well; creationTime is then reused for the body
     * after the request exists.
     */
    public static GenericResponseModel<VideoFeedModel> fetchVideoFeed(String creationTime, VideoFeedType source, String keyName) {
        GenericResponseModel<VideoFeedModel> localGenericResponseModel = null;
        HttpUriRequest localHttpUriRequest = new FeedGetRequest(creationTime, source, keyName);
        try {
            HttpResponse localHttpResponse = new DefaultHttpClient().execute(localHttpUriRequest);
            if (localHttpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
                creationTime = EntityUtils.toString(localHttpResponse.getEntity(), "UTF-8");
                Type type = new TypeToken<GenericResponseModel<VideoFeedModel>>() {
                }.getType();
                localGenericResponseModel = new Gson().fromJson(creationTime, type);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return localGenericResponseModel;
    }

    /**
     * The FieldType and string are sent as the POST arguments. The reply is parsed without a
     * concrete type.
     */
    public static GenericResponseModel<?> fetchUserProfile(FieldType screenShot, String frameSize) {
        HttpUriRequest localHttpUriRequest = new PostRequest(screenShot, frameSize);
        GenericResponseModel<?> localGenericResponseModel = null;
        try {
            HttpResponse localHttpResponse = new DefaultHttpClient().execute(localHttpUriRequest);
            if (localHttpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
                String jsonResponse = EntityUtils.toString(localHttpResponse.getEntity(), "UTF-8");
                Type type = new TypeToken<GenericResponseModel<?>>() {
                }.getType();
                localGenericResponseModel = new Gson().fromJson(jsonResponse, type);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return localGenericResponseModel;
    }

    public static GenericResponseModel<?> shareVideo(String videoId, boolean share, List<ShareModel> metadata) {
        HttpUriRequest localHttpUriRequest = new PostRequest(videoId, share, metadata);
        GenericResponseModel<?> localGenericResponseModel = null;
        try {
            HttpResponse localHttpResponse = new DefaultHttpClient().execute(localHttpUriRequest);
            if (localHttpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
                String jsonResponse = EntityUtils.toString(localHttpResponse.getEntity(), "UTF-8");
                Type type = new TypeToken<GenericResponseModel<?>>() {
                }.getType();
                localGenericResponseModel = new Gson().fromJson(jsonResponse, type);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return localGenericResponseModel;
    }
}

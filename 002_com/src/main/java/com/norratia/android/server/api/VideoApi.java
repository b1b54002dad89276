/*
 * Holds a video's playback, encoding and social data in plain public fields, and groups static
 * helpers for the video server's endpoints. Each helper builds a request object, runs it on a new
 * DefaultHttpClient and blocks until the reply arrives. On HTTP 200 it decodes the UTF-8 body with
 * Gson into a GenericResponseModel of that endpoint's payload type. Any other status or any
 * exception gives null, so callers must null-check and cannot tell a network failure from a
 * rejected request. The static helpers never read or write the instance fields.
 */
package com.norratia.android.server.api;

import com.norratia.android.renderer.EncodingOption;
import com.norratia.android.server.model.Dimensions;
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
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

public class VideoApi {
	/**
	 * Public fields without accessors or validation; numbers default to 0 and references to null
	 * until something sets them.
	 */
	public String url;
	public int width;
	public int height;
	public int frameRate;
	public int bitrate;
	public int duration;
	public int startOffset;
	public int endOffset;
	public boolean isReady;
	public boolean enabled;
	
	public String title;
	public String description;
	public boolean isPublic;
	public boolean isDeleted;
	public int likes;
	public int views;
	public int shares;
	public int comments;
	
	/**
	 * false is also Java's default, so these initializers change nothing at runtime.
	 */
	public boolean isLiked = false;
	public boolean isFollowing = false;
	
	public EncodingOption[] options;
	public Dimensions dimensions;
	public int count;
	public int page;
	
	/**
	 * Same request and parsing as TabFragmentManager.fetchVideoFeedPage.
	 */
	public static GenericResponseModel<VideoFeedModel> fetchVideoFeed(VideoFeedType filter, String lastKey) {
    	FeedGetRequest request = new FeedGetRequest(filter, lastKey);
    	GenericResponseModel<VideoFeedModel> response = null;
    	try {
    		DefaultHttpClient client = new DefaultHttpClient();
            HttpResponse httpResponse = client.execute(request);       
            if(httpResponse.getStatusLine().getStatusCode() == 200) {
                String result = EntityUtils.toString(httpResponse.getEntity(), "UTF-8");
                Type type = new com.google.gson.reflect.TypeToken<GenericResponseModel<VideoFeedModel>>(){}.getType();
                com.google.gson.Gson converter = new com.google.gson.Gson();
                response = converter.fromJson(result, type);
            }
    	} catch (Exception e) {
    		e.printStackTrace();
    		response = null;
    	}
    	
    	return response;
	}
	
	/**
	 * Sends the video id and comment text through a CommentRequest and decodes the payload as
	 * AddedCommentModel.
	 */
	public static GenericResponseModel<AddedCommentModel> postComment(String videoId, String comment) {
		CommentRequest request = new CommentRequest(videoId, comment);
    	GenericResponseModel<AddedCommentModel> response = null;
    	try {
    		DefaultHttpClient client = new DefaultHttpClient();
            HttpResponse httpResponse = client.execute(request);       
            if(httpResponse.getStatusLine().getStatusCode() == 200) {
                String result = EntityUtils.toString(httpResponse.getEntity(), "UTF-8");
                Type type = new com.google.gson.reflect.TypeToken<GenericResponseModel<AddedCommentModel>>(){}.getType();
                com.google.gson.Gson converter = new com.google.gson.Gson();
                response = converter.fromJson(result, type);
            }
    	} catch (Exception e) {
    		e.printStackTrace();
    		response = null;
    	}
    	
    	return response;
	}
	
	/**
	 * Builds its request with the one-argument CommentRequest constructor from uri, and returns an
	 * untyped payload.
	 */
	public static GenericResponseModel<?> fetchResource(String uri) {
		CommentRequest request = new CommentRequest(uri);
    	GenericResponseModel<?> response = null;
    	try {
    		DefaultHttpClient client = new DefaultHttpClient();
            HttpResponse httpResponse = client.execute(request);       
            if(httpResponse.getStatusLine().getStatusCode() == 200) {
                String result = EntityUtils.toString(httpResponse.getEntity(), "UTF-8");
                Type type = new com.google.gson.reflect.TypeToken<GenericResponseModel<?>>(){}.getType();
                com.google.gson.Gson converter = new com.google.gson.Gson();
                response = converter.fromJson(result, type);
            }
    	} catch (Exception e) {
    		e.printStackTrace();
    		response = null;
    	}
    	
    	return response;
	}
	
	/**
	 * The result variable is named outputResponse because the parameter response is already taken.
	 */
	public static GenericResponseModel<CreateProfileModel> createProfile(String username, String challenge, String response) {
		PostRequest request = new PostRequest(username, challenge, response);
    	GenericResponseModel<CreateProfileModel> outputResponse = null;
    	try {
    		DefaultHttpClient client = new DefaultHttpClient();
            HttpResponse httpResponse = client.execute(request);
            if(httpResponse.getStatusLine().getStatusCode() == 200) {
                String result = EntityUtils.toString(httpResponse.getEntity(), "UTF-8");
                Type type = new com.google.gson.reflect.TypeToken<GenericResponseModel<CreateProfileModel>>(){}.getType();
                com.google.gson.Gson converter = new com.google.gson.Gson();
                outputResponse = converter.fromJson(result, type);
            }
    	} catch (Exception e) {
    		e.printStackTrace();
    		outputResponse = null;
    	}
    	
    	return outputResponse;
	}
	
	/**
	 * Returns the model itself, not the envelope. The envelope's response field holds JSON text as
	 * a string, so it is parsed a second time. For example, a body of {"response":"{\"a\":1}"}
	 * yields the string {"a":1}, which becomes a DeviceInfoBuilderModel. If the envelope comes
	 * back null, the NullPointerException is caught and the method returns null.
	 */
	public static DeviceInfoBuilderModel fetchDeviceInfo() {
    	FeedGetRequest request = new FeedGetRequest();
    	DeviceInfoBuilderModel response = null;
    	try {
    		DefaultHttpClient client = new DefaultHttpClient();
            HttpResponse httpResponse = client.execute(request);       
            if(httpResponse.getStatusLine().getStatusCode() == 200) {
                String result = EntityUtils.toString(httpResponse.getEntity(), "UTF-8");
                Type type = new com.google.gson.reflect.TypeToken<GenericResponseModel<String>>(){}.getType();
                com.google.gson.Gson converter = new com.google.gson.Gson();
                GenericResponseModel<String> intermediate =
                		(GenericResponseModel<String>) converter.fromJson(result, type);
                converter = new com.google.gson.Gson();
                response = converter.fromJson(intermediate.response, DeviceInfoBuilderModel.class);
            }
    	} catch (Exception e) {
    		e.printStackTrace();
    		response = null;
    	}
    	
    	return response;
	}
	
	/**
	 * Uses the no-argument ResourceRequest and returns an untyped payload.
	 */
	public static GenericResponseModel<?> fetchConfig() {
    	ResourceRequest request = new ResourceRequest();
    	GenericResponseModel<?> response = null;
    	try {
    		DefaultHttpClient client = new DefaultHttpClient();
            HttpResponse httpResponse = client.execute(request);
            if(httpResponse.getStatusLine().getStatusCode() == 200) {
                String result = EntityUtils.toString(httpResponse.getEntity(), "UTF-8");
                Type type = new com.google.gson.reflect.TypeToken<GenericResponseModel<?>>(){}.getType();
                com.google.gson.Gson converter = new com.google.gson.Gson();
                response = converter.fromJson(result, type);
            }
    	} catch (Exception e) {
    		e.printStackTrace();
    		response = null;
    	}
    	
    	return response;
	}
	
	/**
	 * Sends id, metadata, featured friends, title and description, and decodes the reply as
	 * ReservedVideoModel.
	 */
	public static GenericResponseModel<ReservedVideoModel> reserveVideo(String videoId, List<VideoMetadataModel> metadata, List<String> featuredFriends, String title, String description, boolean isPublic) {
		// UploadTask passes its hash check as isPublic; the reserve body has no field for it, so it
		// is not sent.
		PostRequest request = new PostRequest(videoId, metadata, featuredFriends, title, description);
    	GenericResponseModel<ReservedVideoModel> response = null;
    	try {
    		DefaultHttpClient client = new DefaultHttpClient();
            HttpResponse httpResponse = client.execute(request);
            if(httpResponse.getStatusLine().getStatusCode() == 200) {
                String result = EntityUtils.toString(httpResponse.getEntity(), "UTF-8");
                Type type = new com.google.gson.reflect.TypeToken<GenericResponseModel<ReservedVideoModel>>(){}.getType();
                com.google.gson.Gson converter = new com.google.gson.Gson();
                response = converter.fromJson(result, type);
            }
    	} catch (Exception e) {
    		e.printStackTrace();
    		response = null;
    	}
    	
    	return response;
	}
	
	/**
	 * Like fetchVideoFeed, but lets the caller choose the uri.
	 */
	public static GenericResponseModel<VideoFeedModel> fetchFeedPage(String uri, VideoFeedType filter, String lastKey) {
		FeedGetRequest request = new FeedGetRequest(uri, filter, lastKey);
    	GenericResponseModel<VideoFeedModel> response = null;
    	try {
    		DefaultHttpClient client = new DefaultHttpClient();
            HttpResponse httpResponse = client.execute(request);
            if(httpResponse.getStatusLine().getStatusCode() == 200) {
                String result = EntityUtils.toString(httpResponse.getEntity(), "UTF-8");
                Type type = new com.google.gson.reflect.TypeToken<GenericResponseModel<VideoFeedModel>>(){}.getType();
                com.google.gson.Gson converter = new com.google.gson.Gson();
                response = converter.fromJson(result, type);
            }
    	} catch (Exception e) {
    		e.printStackTrace();
    		response = null;
    	}
    	
    	return response;
	}
	
	/**
	 * Posts a FieldType action for one video and returns an untyped payload.
	 */
	public static GenericResponseModel<?> sendAction(FieldType action, String videoId) {
		PostRequest request = new PostRequest(action, videoId);
    	GenericResponseModel<?> response = null;
    	try {
    		DefaultHttpClient client = new DefaultHttpClient();
            HttpResponse httpResponse = client.execute(request);
            if(httpResponse.getStatusLine().getStatusCode() == 200) {
                String result = EntityUtils.toString(httpResponse.getEntity(), "UTF-8");
                Type type = new com.google.gson.reflect.TypeToken<GenericResponseModel<?>>(){}.getType();
                com.google.gson.Gson converter = new com.google.gson.Gson();
                response = converter.fromJson(result, type);
            }
    	} catch (Exception e) {
    		e.printStackTrace();
    		response = null;
    	}
    	
    	return response;
	}

	/**
	 * Unlike reserveVideo, this request does include isPublic, along with the list of share
	 * targets.
	 */
	public static GenericResponseModel<?> shareVideo(String videoId, boolean isPublic, List<ShareModel> share) {
		PostRequest request = new PostRequest(videoId, isPublic, share);
		GenericResponseModel<?> response = null;
    	try {
    		DefaultHttpClient client = new DefaultHttpClient();
            HttpResponse httpResponse = client.execute(request);
            if(httpResponse.getStatusLine().getStatusCode() == 200) {
                String result = EntityUtils.toString(httpResponse.getEntity(), "UTF-8");
                Type type = new com.google.gson.reflect.TypeToken<GenericResponseModel<?>>(){}.getType();
                com.google.gson.Gson converter = new com.google.gson.Gson();
                response = converter.fromJson(result, type);
            }
    	} catch (Exception e) {
    		e.printStackTrace();
    		response = null;
    	}
    	
    	return response;
	}
}

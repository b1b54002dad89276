package com.norratia.android.server.api;

import com.norratia.android.renderer.EncodingOption;
import com.norratia.android.server.model.sdk.AddedCommentModel;
import com.norratia.android.server.model.sdk.CreateProfileModel;
import com.norratia.android.server.model.sdk.DeviceInfoBuilderModel;
import com.norratia.android.server.model.sdk.DimensionsModel;
import com.norratia.android.server.model.sdk.GenericResponseModel;
import com.norratia.android.server.model.sdk.ReservedVideoModel;
import com.norratia.android.server.model.sdk.ShareModel;
import com.norratia.android.server.model.sdk.VideoFeedModel;
import com.norratia.android.server.model.sdk.VideoMetadataModel;
import com.norratia.android.server.request.ActionRequest;
import com.norratia.android.server.request.CommentRequest;
import com.norratia.android.server.request.ConfigRequest;
import com.norratia.android.server.request.FeedFilter;
import com.norratia.android.server.request.PostRequest;
import com.norratia.android.server.request.VideoFeedRequest;

import java.lang.reflect.Type;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

/**
 * Each static call builds its own DefaultHttpClient and returns null on a non-200 status or on any
 * exception, so callers must treat null as failure. The instance fields are not read by these
 * methods.
 */
public class VideoApi {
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
	
	public boolean isLiked = false;
	public boolean isFollowing = false;
	
	public EncodingOption[] options;
	public DimensionsModel dimensions;
	public int count;
	public int page;
	
	public static GenericResponseModel<VideoFeedModel> fetchVideoFeed(FeedFilter filter, String lastKey) {
    	VideoFeedRequest request = new VideoFeedRequest(filter, lastKey);
    	GenericResponseModel<VideoFeedModel> response = null;
    	try {
    		DefaultHttpClient client = new DefaultHttpClient();
            HttpResponse httpResponse = client.execute(request);       
            if(httpResponse.getStatusLine().getStatusCode() == 200) {
                String result = EntityUtils.toString(httpResponse.getEntity(), "UTF-8");
                // The anonymous subclass keeps the full generic type so the converter can rebuild
                // the nested model; a plain class literal would lose the type argument.
                Type type = new com.a.a.c.KC_a<GenericResponseModel<VideoFeedModel>>(){}.b();
                com.a.a.KC_c converter = new com.a.a.KC_c();
                response = converter.a(result, type);
            }
    	} catch (Exception e) {
    		e.printStackTrace();
    		response = null;
    	}
    	
    	return response;
	}
	
	public static GenericResponseModel<AddedCommentModel> postComment(String videoId, String comment) {
		CommentRequest request = new CommentRequest(videoId, comment);
    	GenericResponseModel<AddedCommentModel> response = null;
    	try {
    		DefaultHttpClient client = new DefaultHttpClient();
            HttpResponse httpResponse = client.execute(request);       
            if(httpResponse.getStatusLine().getStatusCode() == 200) {
                String result = EntityUtils.toString(httpResponse.getEntity(), "UTF-8");
                Type type = new com.a.a.c.KC_a<GenericResponseModel<AddedCommentModel>>(){}.b();
                com.a.a.KC_c converter = new com.a.a.KC_c();
                response = converter.a(result, type);
            }
    	} catch (Exception e) {
    		e.printStackTrace();
    		response = null;
    	}
    	
    	return response;
	}
	
	public static GenericResponseModel<?> fetchResource(String uri) {
		// The request object is built from the bare uri only; the response is parsed without a
		// fixed payload type.
		CommentRequest request = new CommentRequest(uri);
    	GenericResponseModel<?> response = null;
    	try {
    		DefaultHttpClient client = new DefaultHttpClient();
            HttpResponse httpResponse = client.execute(request);       
            if(httpResponse.getStatusLine().getStatusCode() == 200) {
                String result = EntityUtils.toString(httpResponse.getEntity(), "UTF-8");
                Type type = new com.a.a.c.KC_a<GenericResponseModel<?>>(){}.b();
                com.a.a.KC_c converter = new com.a.a.KC_c();
                response = converter.a(result, type);
            }
    	} catch (Exception e) {
    		e.printStackTrace();
    		response = null;
    	}
    	
    	return response;
	}
	
	public static GenericResponseModel<CreateProfileModel> createProfile(String username, String challenge, String response) {
		PostRequest request = new PostRequest(username, challenge, response);
    	GenericResponseModel<CreateProfileModel> outputResponse = null;
    	try {
    		DefaultHttpClient client = new DefaultHttpClient();
            HttpResponse httpResponse = client.execute(request);
            if(httpResponse.getStatusLine().getStatusCode() == 200) {
                String result = EntityUtils.toString(httpResponse.getEntity(), "UTF-8");
                Type type = new com.a.a.c.KC_a<GenericResponseModel<CreateProfileModel>>(){}.b();
                com.a.a.KC_c converter = new com.a.a.KC_c();
                outputResponse = converter.a(result, type);
            }
    	} catch (Exception e) {
    		e.printStackTrace();
    		outputResponse = null;
    	}
    	
    	return outputResponse;
	}
	
	public static DeviceInfoBuilderModel fetchDeviceInfo() {
    	VideoFeedRequest request = new VideoFeedRequest();
    	DeviceInfoBuilderModel response = null;
    	try {
    		DefaultHttpClient client = new DefaultHttpClient();
            HttpResponse httpResponse = client.execute(request);       
            if(httpResponse.getStatusLine().getStatusCode() == 200) {
                String result = EntityUtils.toString(httpResponse.getEntity(), "UTF-8");
                // The payload arrives as a string inside the envelope, so it is parsed twice:
                // first the envelope, then its response string as DeviceInfoBuilderModel.
                Type type = new com.a.a.c.KC_a<GenericResponseModel<String>>(){}.b();
                com.a.a.KC_c converter = new com.a.a.KC_c();
                GenericResponseModel<String> intermediate =
                		(GenericResponseModel<String>) converter.a(result, type);
                converter = new com.a.a.KC_c();
                // If the envelope's response is null or not a string, the exception is caught
                // below and null is returned.
                response = converter.a((String) intermediate.response, DeviceInfoBuilderModel.class);
            }
    	} catch (Exception e) {
    		e.printStackTrace();
    		response = null;
    	}
    	
    	return response;
	}
	
	public static GenericResponseModel<?> fetchConfig() {
    	ConfigRequest request = new ConfigRequest();
    	GenericResponseModel<?> response = null;
    	try {
    		DefaultHttpClient client = new DefaultHttpClient();
            HttpResponse httpResponse = client.execute(request);
            if(httpResponse.getStatusLine().getStatusCode() == 200) {
                String result = EntityUtils.toString(httpResponse.getEntity(), "UTF-8");
                Type type = new com.a.a.c.KC_a<GenericResponseModel<?>>(){}.b();
                com.a.a.KC_c converter = new com.a.a.KC_c();
                response = converter.a(result, type);
            }
    	} catch (Exception e) {
    		e.printStackTrace();
    		response = null;
    	}
    	
    	return response;
	}
	
	public static GenericResponseModel<ReservedVideoModel> reserveVideo(String videoId, List<VideoMetadataModel> metadata, List<String> featuredFriends, String title, String description, boolean isPublic) {
		// isPublic is accepted but not passed to the request.
		PostRequest request = new PostRequest(videoId, metadata, featuredFriends, title, description);
    	GenericResponseModel<ReservedVideoModel> response = null;
    	try {
    		DefaultHttpClient client = new DefaultHttpClient();
            HttpResponse httpResponse = client.execute(request);
            if(httpResponse.getStatusLine().getStatusCode() == 200) {
                String result = EntityUtils.toString(httpResponse.getEntity(), "UTF-8");
                Type type = new com.a.a.c.KC_a<GenericResponseModel<ReservedVideoModel>>(){}.b();
                com.a.a.KC_c converter = new com.a.a.KC_c();
                response = converter.a(result, type);
            }
    	} catch (Exception e) {
    		e.printStackTrace();
    		response = null;
    	}
    	
    	return response;
	}
	
	public static GenericResponseModel<VideoFeedModel> fetchFeedPage(String uri, FeedFilter filter, String lastKey) {
		VideoFeedRequest request = new VideoFeedRequest(uri, filter, lastKey);
    	GenericResponseModel<VideoFeedModel> response = null;
    	try {
    		DefaultHttpClient client = new DefaultHttpClient();
            HttpResponse httpResponse = client.execute(request);
            if(httpResponse.getStatusLine().getStatusCode() == 200) {
                String result = EntityUtils.toString(httpResponse.getEntity(), "UTF-8");
                Type type = new com.a.a.c.KC_a<GenericResponseModel<VideoFeedModel>>(){}.b();
                com.a.a.KC_c converter = new com.a.a.KC_c();
                response = converter.a(result, type);
            }
    	} catch (Exception e) {
    		e.printStackTrace();
    		response = null;
    	}
    	
    	return response;
	}
	
	public static GenericResponseModel<?> sendAction(ActionRequest action, String videoId) {
		PostRequest request = new PostRequest(action, videoId);
    	GenericResponseModel<?> response = null;
    	try {
    		DefaultHttpClient client = new DefaultHttpClient();
            HttpResponse httpResponse = client.execute(request);
            if(httpResponse.getStatusLine().getStatusCode() == 200) {
                String result = EntityUtils.toString(httpResponse.getEntity(), "UTF-8");
                Type type = new com.a.a.c.KC_a<GenericResponseModel<?>>(){}.b();
                com.a.a.KC_c converter = new com.a.a.KC_c();
                response = converter.a(result, type);
            }
    	} catch (Exception e) {
    		e.printStackTrace();
    		response = null;
    	}
    	
    	return response;
	}

	public static GenericResponseModel<?> shareVideo(String videoId, boolean isPublic, List<ShareModel> share) {
		PostRequest request = new PostRequest(videoId, isPublic, share);
		GenericResponseModel<?> response = null;
    	try {
    		DefaultHttpClient client = new DefaultHttpClient();
            HttpResponse httpResponse = client.execute(request);
            if(httpResponse.getStatusLine().getStatusCode() == 200) {
                String result = EntityUtils.toString(httpResponse.getEntity(), "UTF-8");
                Type type = new com.a.a.c.KC_a<GenericResponseModel<?>>(){}.b();
                com.a.a.KC_c converter = new com.a.a.KC_c();
                response = converter.a(result, type);
            }
    	} catch (Exception e) {
    		e.printStackTrace();
    		response = null;
    	}
    	
    	return response;
	}
}

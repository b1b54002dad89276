/*
 * Every static method builds one request object and passes it, with a TypeToken naming the
 * expected GenericResponseModel type, to getModelFromRequest. That method runs the request on a
 * new HTTP client and maps a 200 JSON reply onto the type. A null return from any of them means a
 * non-200 status or an exception. Simple JSON posts build their body with body() and the generic
 * path-and-body PostRequest. The instance part is separate: it is built from a Movie and a chunk
 * length, and getSampleToChunk uses those two fields to map time-based chunks of a track to sample
 * numbers; no static method touches them.
 */
package com.norratia.android.server.service;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.googlecode.mp4parser.authoring.Movie;
import com.googlecode.mp4parser.authoring.Track;
import com.norratia.android.server.request.FeedGetRequest;
import com.norratia.android.server.request.FolloweeFeedRequest;
import com.norratia.android.server.request.FollowersRequest;
import com.norratia.android.server.request.FieldType;
import com.norratia.android.server.request.PostRequest;
import com.norratia.android.server.request.ResourceRequest;
import com.norratia.android.server.request.CommentRequest;
import com.norratia.android.server.request.VideoFeedType;
import com.norratia.android.server.model.sdk.AddedCommentModel;
import com.norratia.android.server.model.sdk.AuthTokenModel;
import com.norratia.android.server.model.sdk.CommentFeedModel;
import com.norratia.android.server.model.sdk.CreateProfileModel;
import com.norratia.android.server.model.sdk.DeviceInfoBuilderModel;
import com.norratia.android.server.model.sdk.FollowListModel;
import com.norratia.android.server.model.sdk.GenericResponseModel;
import com.norratia.android.server.model.sdk.ReservedVideoModel;
import com.norratia.android.server.model.sdk.ShareModel;
import com.norratia.android.server.model.sdk.UserModel;
import com.norratia.android.server.model.sdk.VideoFeedModel;
import com.norratia.android.server.model.sdk.VideoMetadataModel;

import java.lang.reflect.Type;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;

public class ApiClient {
	private Movie movie;
	private int samplesPerChunk;

	public static GenericResponseModel<ReservedVideoModel> reserveVideo(String description, List<VideoMetadataModel> metadataList, List<String> keywords, String default_title, String user_title, boolean resubmit) {
		PostRequest request = new PostRequest(description, metadataList, keywords, default_title, user_title);
    	// The anonymous TypeToken subclass captures the full generic type, so the JSON is parsed as
    	// GenericResponseModel of the right model.
    	return getModelFromRequest(request, new TypeToken<GenericResponseModel<ReservedVideoModel>>(){});
	}

	public static GenericResponseModel<VideoFeedModel> getVideoFeed(VideoFeedType type, int code) {
		FeedGetRequest request = new FeedGetRequest(type, code);
		return getModelFromRequest(request, new TypeToken<GenericResponseModel<VideoFeedModel>>(){});
	}

	public static GenericResponseModel<?> validateField(FieldType type, String value) {
		PostRequest request = new PostRequest(type, value);
		return getModelFromRequest(request, new TypeToken<GenericResponseModel<?>>(){});
	}
	
	public static GenericResponseModel<CreateProfileModel> createProfile(String username, String password, String email) {
		PostRequest request = new PostRequest(username, password, email);
		return getModelFromRequest(request, new TypeToken<GenericResponseModel<CreateProfileModel>>(){});
	}

	public static GenericResponseModel<AddedCommentModel> addComment(
			String videoId, String text) {
		CommentRequest request = new CommentRequest(videoId, text);
		return getModelFromRequest(request, new TypeToken<GenericResponseModel<AddedCommentModel>>(){});
	}
	
	public static GenericResponseModel<CommentFeedModel> getComments(String videoId, int page) {
		FeedGetRequest request = new FeedGetRequest(videoId, page);
		return getModelFromRequest(request, new TypeToken<GenericResponseModel<CommentFeedModel>>(){});
	}
	
	public static GenericResponseModel<?> markVideoUploaded(String videoId,
			boolean uploaded, List<ShareModel> share_clients) {
		PostRequest request = new PostRequest(videoId, uploaded, share_clients);
		return getModelFromRequest(request, new TypeToken<GenericResponseModel<?>>(){});
	}

	public static GenericResponseModel<?> fetchConfig() {
		ResourceRequest request = new ResourceRequest();
		return getModelFromRequest(request, new TypeToken<GenericResponseModel<?>>(){});
	}

	public static DeviceInfoBuilderModel getDeviceInfo() {
		// The no-argument FeedGetRequest is the device config request, whose query carries this
		// device's name, board and SDK level.
		FeedGetRequest request = new FeedGetRequest();
		GenericResponseModel<DeviceInfoBuilderModel> model = getModelFromRequest(request, new TypeToken<GenericResponseModel<DeviceInfoBuilderModel>>(){});
		// Returns only the inner response field; a failed call gives null.
		if(model != null) {
			return model.response;
		}
		else return null;
	}

	public static GenericResponseModel<VideoFeedModel> getUserFeed(String userId, VideoFeedType type, int code) {
		FeedGetRequest request = new FeedGetRequest(userId, type, code);
		return getModelFromRequest(request, new TypeToken<GenericResponseModel<VideoFeedModel>>(){});

	}

	public static GenericResponseModel<?> fetchUser(String userId) {
		CommentRequest request = new CommentRequest(userId);
		return getModelFromRequest(request, new TypeToken<GenericResponseModel<?>>(){});
	}

	public static GenericResponseModel<AuthTokenModel> login(String username, String password) {
		// body(...) gives {"username":..., "password":...} in that order, and the (String, Object)
		// PostRequest posts it to the login path.
		PostRequest request = new PostRequest("/sdk/v1/account/login", body("username", username, "password", password));
		return getModelFromRequest(request, new TypeToken<GenericResponseModel<AuthTokenModel>>(){});
	}

	public static GenericResponseModel<?> deleteVideo(String videoId) {
		PostRequest request = new PostRequest("/sdk/v1/videos/delete", body("video_id", videoId));
		return getModelFromRequest(request, new TypeToken<GenericResponseModel<?>>(){});
	}

	public static GenericResponseModel<UserModel> getUser(String userId) {
		FeedGetRequest request = new FeedGetRequest(userId);
		return getModelFromRequest(request, new TypeToken<GenericResponseModel<UserModel>>(){});
	}

	public static GenericResponseModel<FollowListModel> getFollowers(String userId, int page) {
		FollowersRequest request = new FollowersRequest(userId, page);
		return getModelFromRequest(request, new TypeToken<GenericResponseModel<FollowListModel>>(){});
	}

	public static GenericResponseModel<FollowListModel> getFollowing(String userId, int page) {
		FolloweeFeedRequest request = new FolloweeFeedRequest(userId, page);
		return getModelFromRequest(request, new TypeToken<GenericResponseModel<FollowListModel>>(){});
	}

	public static GenericResponseModel<VideoFeedModel> getGameFeed(VideoFeedType type, int code) {
		// This goes through FolloweeFeedRequest's (VideoFeedType, int) constructor, which targets
		// /sdk/v1/videos/feed with a page number.
		FolloweeFeedRequest request = new FolloweeFeedRequest(type, code);
		return getModelFromRequest(request, new TypeToken<GenericResponseModel<VideoFeedModel>>(){});
	}

	/**
	 * Asks the server to mail a password reset to the account with this user name or email.
	 */
	public static GenericResponseModel<?> forgotPassword(String usernameOrEmail) {
		PostRequest request = new PostRequest("/sdk/v1/account/forgotpassword", body("username_or_email", usernameOrEmail));
		return getModelFromRequest(request, new TypeToken<GenericResponseModel<?>>(){});
	}

	public static GenericResponseModel<?> likeVideo(String videoId) {
		PostRequest request = new PostRequest("/sdk/v1/videos/like", body("video_id", videoId));
		return getModelFromRequest(request, new TypeToken<GenericResponseModel<?>>(){});
	}

	public static GenericResponseModel<?> unlikeVideo(String videoId) {
		PostRequest request = new PostRequest("/sdk/v1/videos/unlike", body("video_id", videoId));
		return getModelFromRequest(request, new TypeToken<GenericResponseModel<?>>(){});
	}

	public static GenericResponseModel<?> unfollowUser(String userId) {
		PostRequest request = new PostRequest("/sdk/v1/users/unfollow", body("user_id", userId));
		return getModelFromRequest(request, new TypeToken<GenericResponseModel<?>>(){});
	}

	public static GenericResponseModel<?> setVideoPrivacy(String videoId, boolean isPrivate) {
		// isPrivate is autoboxed to Boolean, so Gson writes it as JSON true or false, not as a
		// string.
		PostRequest request = new PostRequest("/sdk/v1/videos/privacy", body("video_id", videoId, "private", isPrivate));
		return getModelFromRequest(request, new TypeToken<GenericResponseModel<?>>(){});
	}

	public static GenericResponseModel<?> deleteComment(String commentId) {
		PostRequest request = new PostRequest("/sdk/v1/comments/delete", body("comment_id", commentId));
		return getModelFromRequest(request, new TypeToken<GenericResponseModel<?>>(){});
	}

	public static GenericResponseModel<?> markVideoViewed(String videoId) {
		PostRequest request = new PostRequest("/sdk/v1/videos/viewed", body("video_id", videoId));
		return getModelFromRequest(request, new TypeToken<GenericResponseModel<?>>(){});
	}

	public static GenericResponseModel<?> changeEmail(String email, String password) {
		// Both arguments are Strings, so this resolves to PostRequest's change-email constructor,
		// not the generic path-and-body one.
		PostRequest request = new PostRequest(email, password);
		return getModelFromRequest(request, new TypeToken<GenericResponseModel<?>>(){});
	}

	public static GenericResponseModel<?> changePassword(String password, String newPassword) {
		PostRequest request = new PostRequest("/sdk/v1/account/changepassword", body("password", password, "new_password", newPassword));
		return getModelFromRequest(request, new TypeToken<GenericResponseModel<?>>(){});
	}

	/**
	 * A JSON body from key, value pairs, in the order given.
	 */
	private static Map<String, Object> body(Object... keysAndValues) {
		Map<String, Object> fields = new LinkedHashMap<String, Object>();
		// Stepping by two with i + 1 < length drops an unpaired trailing key: body("a", 1, "b")
		// gives {a=1}. A key that is not a String throws ClassCastException. A repeated key keeps
		// its first position but takes its last value.
		for (int i = 0; i + 1 < keysAndValues.length; i += 2) {
			fields.put((String) keysAndValues[i], keysAndValues[i + 1]);
		}
		return fields;
	}
	

	private static <T> T getModelFromRequest(HttpRequestBase request, TypeToken<T> typeCapture) {
		T model = null;
		HttpResponse response = null;
		try {
			// A new DefaultHttpClient is created for each call, so no connections or cookies carry
			// over between requests.
			HttpClient client = new DefaultHttpClient();
			response = client.execute(request);
			// Any status other than 200 returns null without reading the body, so a 201, or an
			// error reply carrying a JSON message, is reported the same way as a network failure.
			if (response.getStatusLine().getStatusCode() != 200) return null;
			// EntityUtils uses the charset named in the response's content type if there is one,
			// and falls back to UTF-8 otherwise.
			String json = EntityUtils.toString(response.getEntity(), HTTP.UTF_8);

			Type type = typeCapture.getType();
			// Gson builds the full generic type from the token, so the nested response is parsed
			// into its declared model class rather than a generic map.
			model = new Gson().fromJson(json, type);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
		return model;
	}
	
	public ApiClient(Movie movie, int samplesPerChunk) {
		this.movie = movie;
		// The samplesPerChunk argument is used as seconds per chunk.
		this.samplesPerChunk = samplesPerChunk;
	}

	public long[] getSampleToChunk(Track track) {

		double duration = 0;
		for (Track currentTrack : movie.getTracks()) {
			// getDuration() divided by the timescale gives a duration in seconds. The longest track sets the
			// chunk count.
			double currentTrackDuration = (double) currentTrack.getDuration() / currentTrack.getTrackMetaData().getTimescale();
			if (duration < currentTrackDuration) duration = currentTrackDuration;
		}

		// Example: a longest track of 10.5 s with 2 s per chunk gives ceil(5.25) - 1 = 5.
		// samplesPerChunk must not be zero; the double division here does not fail, but the long
		// division in the loop below throws ArithmeticException.
		int chunkNumber = (int)Math.ceil(duration/samplesPerChunk)-1; 
		int arraySize = Math.min(chunkNumber, track.getSamples().size());
		// With no tracks, or a longest track no longer than one chunk, chunkNumber is -1 or 0, so
		// the array is forced to one entry and the method returns [1].
		arraySize = arraySize > 0? arraySize : 1;
		long[] s2c = new long[arraySize];
		Arrays.fill(s2c, -1);
		s2c[0]=1; // first chunk always starts with first sample

		int sampleNumber = 0;
		long elapsedTime = 0; // in media time

		for (long size_of_sample : track.getSampleDurations()) {
			// elapsedTime / timescale is long division, so the time is cut to whole seconds before
			// it is divided by samplesPerChunk. The + 1 makes each sample starting in chunk window
			// k write to index k + 1, and later samples in that window overwrite it. Example with
			// 1 s chunks, a 4 s duration and 0.5 s samples: three entries; samples 1 and 2 write
			// index 1, samples 3 and 4 write index 2, giving [1, 2, 4].
			int currentChunkNumber = (int)(elapsedTime / track.getTrackMetaData().getTimescale() / this.samplesPerChunk) + 1;
			// The loop stops at the first sample whose index falls past the array, before that
			// sample is counted, so sampleNumber counts only the samples written; in the example,
			// the sample starting at 2 s stops it with sampleNumber 4.
			if (currentChunkNumber >= s2c.length) {
				break;
			}
			sampleNumber++;
			s2c[currentChunkNumber] = sampleNumber;
			elapsedTime += size_of_sample;
		}

		// Fill every chunk still at -1 with the value of the chunk after it
		long lastChunkNumber = sampleNumber+1;
		for (int c = s2c.length-1; c >= 0; c--) {
			if (s2c[c] == -1) {
				s2c[c] = lastChunkNumber;
			}
			lastChunkNumber = s2c[c];
		}

		return s2c;
	}
}

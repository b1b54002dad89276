package com.norratia.android;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Base64;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.StringReader;
import java.lang.ref.WeakReference;
import java.net.URI;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashSet;
import java.util.Locale;
import java.util.TimeZone;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.entity.InputStreamEntity;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

import app.common.util.net.NetworkUtils;
import com.norratia.android.share.FacebookShare;
import com.norratia.android.share.ShareTarget;
import com.norratia.android.share.TwitterShare;
import com.norratia.android.share.YouTubeAccount;

/**
 * Handles the entire upload process.
 */
public final class VideoUploader {
	
	/**
	 * These are the different states that the upload process can go through, in order.
	 */
	public enum UploadState {
		UPLOAD_READY,
		UPLOAD_STARTED,
		RECEIVED_VIDEO_ID,
		UPLOAD_S3_CREDENTIALS,
		UPLOAD_S3_THUMBNAIL,
		UPLOAD_S3_STARTED,
		UPLOAD_S3_UPLOADED,
		SHARED_LINKS,
		UPLOAD_COMPLETED
	}
	
	private UploadState state = UploadState.UPLOAD_READY;
	private WeakReference<Context> contextRef;
	
	private static HashSet<VideoEventListener> progressListeners = new HashSet<VideoEventListener>();
	private static HashSet<VideoStatusListener> statusListeners = new HashSet<VideoStatusListener>();
	
	private Intent intent;
	
	private int partCount = 0;
	private long bytesUploaded = 0;
	
	private String videoId = "";
	private String localVideoId = "";
	
	private String videoBucketName = null;
	private String videoUrl = null;
	private String thumbnailBucketName = null;
	private String thumbnailUrl = null;
	
	private String secretKey;
	private String accessKey;
	private String sessionToken;
	
	private long clockSkew;
	private String[] partEtags;
	private String uploadId = null;
	
	private static XmlPullParserFactory xmlFactory;

	private boolean isReshare = false;
	
	static {
		try {
			xmlFactory = XmlPullParserFactory.newInstance();
			xmlFactory.setNamespaceAware(true);
	    } catch (XmlPullParserException e) {
	    	Norratia.log.error("Unexpected exception during XML parser initialization...");
	    	e.printStackTrace();
	    }
	}

	/**
	 * Creates an uploader for a recorded video.
	 * 
	 * @param context Context this VideoUploader is running in
	 * @param intent Intent containing information about this video upload
	 */
	public VideoUploader(Context context, Intent intent) {
		contextRef = new WeakReference<Context>(context);
		this.intent = intent;
		localVideoId = this.intent.getStringExtra("local_video_id");
		
		// Hackily restart upload with existing video id
		if (this.intent.hasExtra("server_video_id")) {
			videoId = this.intent.getStringExtra("server_video_id");
			isReshare = true;
			
			// skip requesting a video id and uploading to S3
			state = UploadState.UPLOAD_S3_UPLOADED;
		}
	}

	/**
	 * Does steps in the upload process.
	 */
	public final void upload() {
		// The whole sequence runs at most three times. Each step checks the state ordinal, so on a
		// retry it skips work that an earlier attempt already recorded as done.
		for (int t = 0; t < 3; t++)
		try {
			// Check whether the upload can start
			if (state.ordinal() >= UploadState.UPLOAD_STARTED.ordinal()) {
				if (state == UploadState.UPLOAD_COMPLETED) {
					notifyUploadFinished(videoId, true);
					return;
				}
			} else {
				if (!NetworkUtils.isConnected(contextRef.get())) {
					notifyUploadFinished(videoId, false);
					return;
				}
				state = UploadState.UPLOAD_STARTED;
				// partCount is recomputed once the multipart upload starts. Zeroing it here keeps
				// the part loop from running with a count left over from an earlier attempt.
				partCount = 0;
			}
			
			// Send upload parameters
			if (state.ordinal() >= UploadState.RECEIVED_VIDEO_ID.ordinal()) {
				// The id already exists, as on a retry after RECEIVED_VIDEO_ID or on a reshare.
				// Listeners are told again and no new id is requested.
				notifyStatusListeners(videoId);
			} else {
				HttpResponse response;
				JSONObject postParams = new JSONObject(), videoParams;
				
				try {
					// Create parameter JSON object
					postParams.put("platform", "Android");
					postParams.put("platform_version", Build.VERSION.RELEASE);
					postParams.put("platform_api_level", Build.VERSION.SDK_INT);
					videoParams = new JSONObject();
					videoParams.put("title", intent.getStringExtra("title"));
					
					// Get message that user entered, if any
					if (intent.hasExtra("message"))
						videoParams.put("message", intent.getStringExtra("message"));
					
					videoParams.put("description", intent.getStringExtra("description"));
					videoParams.put("facebook_description", intent.getStringExtra("facebook_description"));
					videoParams.put("twitter_description", intent.getStringExtra("twitter_description"));
					videoParams.put("keywords", intent.getStringExtra("keywords"));
					videoParams.put("has_live_voice_overlay", intent.getBooleanExtra("has_live_voice_overlay", false));
					videoParams.put("video_duration", intent.getDoubleExtra("video_duration", 0));
					if (intent.hasExtra("developer_metadata_obj")) {
						videoParams.put("developer_metadata_obj", new JSONObject(intent.getStringExtra("developer_metadata_obj")));
					}
					postParams.put("video_params", videoParams);
					
				} catch (Exception e) {
					Norratia.log.error("Something unexpected happened while constructing the parameters for requesting a video id...");
					throw e;
				}
				
				HttpPost post = ApiRequests.createJsonPost("uploadParamsVideo", postParams);
				HttpClient client = new DefaultHttpClient();
				response = client.execute(post);
				
				// Retrieve video id
				if (response.getStatusLine().getStatusCode() == 200) {
					String responseStr = EntityUtils.toString(response.getEntity());
					try {
						JSONObject json = new JSONObject(responseStr);
						videoId = json.getString("video_id");
						videoBucketName = json.getString("video_bucket_name");
						thumbnailBucketName = json.getString("thumbnail_bucket_name");
						videoUrl = json.getString("video_url");
						
						// Save device clock offset from server
						clockSkew = System.currentTimeMillis() - json.getLong("added_at") * 1000;
						Norratia.log.verbose("Setting clock skew to " + clockSkew);
						
						state = UploadState.RECEIVED_VIDEO_ID;
						notifyStatusListeners(videoId);
					} catch (Exception e) {
						Norratia.log.error("Something unexpected happened while parsing server's response from requesting a video id...");
						// "FAILURE" is the id reported to listeners if every attempt fails before
						// a real id arrives.
						videoId = "FAILURE";
						throw e;
					}
				} else {
					Norratia.log.error("Invalid status code returned while attempting to get a video id.");
					Norratia.log.error(EntityUtils.toString(response.getEntity()));
					videoId = "FAILURE";
					throw new Exception();
				}
			}
			
			// Get S3 credentials
			if (state.ordinal() < UploadState.UPLOAD_S3_CREDENTIALS.ordinal()) {
				HttpResponse response;
				HttpPost post = new HttpPost("https://www.vidora.example/api/auth/sts/");
			    HttpClient client;
			    
				post.setHeader("Content-Type", "application/json");
				post.setEntity(new StringEntity("{}"));
				client = new DefaultHttpClient();
				response = client.execute(post);
				
				if (response.getStatusLine().getStatusCode() == 200) {
					String responseStr = EntityUtils.toString(response.getEntity());
					try {
						JSONObject json = new JSONObject(responseStr);
						secretKey = json.getString("secret_key");
						accessKey = json.getString("access_key");
						sessionToken = json.getString("session_token");
						// This state is only set once all three credential fields are parsed. A
						// missing field throws and leaves the state unchanged, so the next attempt
						// requests the credentials again.
						state = UploadState.UPLOAD_S3_CREDENTIALS;
					} catch (Exception e) {
						Norratia.log.error("Something unexpected happened while parsing S3 credentials...");
						throw e;
					}
				} else {
					Norratia.log.error("Invalid status code returned while attempting to get S3 credentials...");
					throw new Exception();
				}
			}
			
			// Start multipart upload
			startMultipartUpload();
			
			// Upload video in parts
			for (int p = 0; p < partCount; p++) {
				uploadPart(p);
			}
			 
			// Complete multipart upload
			completeMultipartUpload();
			
			// Share links
			shareVideo();
			
			// Notify the server we're finished uploading
			reportUploadCompleted();

			return;
		}
		catch (Throwable e)
		{
			Norratia.log.error("Something unexpected happened during video upload, trying again...");
			
			// keep videoId intact between attempts
			if (state == UploadState.UPLOAD_STARTED) state = UploadState.UPLOAD_READY;
		}
		
		// Post upload failure notification
		Norratia.log.error("Unable to upload video, giving up.");
		notifyUploadFinished(videoId, false);
	}

	/**
	 * Tells S3 that we are starting a multipart upload and cues each needed part upload
	 * @throws Exception
	 */
	private void startMultipartUpload() throws Exception {
		// Runs once per upload. Any later state means S3 already returned an UploadId for this
		// video.
		if (state.ordinal() >= UploadState.UPLOAD_S3_STARTED.ordinal()) return;
		
		HttpResponse response;
		HttpEntityEnclosingRequestBase request;
		HttpClient client;
		XmlPullParser xpp;
		int eventType;
		boolean isAtUploadIdTag = false;
		String uploadId = "";
		
		// Reset progress throttling and tell listeners the upload begins
		lastProgressTime = 0;
		for (VideoEventListener listener : progressListeners)
			listener.onShow();
		
		for (VideoStatusListener listener : statusListeners)
			listener.onVideoUploadStarted(localVideoId);
		
		Norratia.notifyVideoWillBeginUploading(videoId, videoUrl);
  
		// The "uploads" query starts a multipart upload. The response XML carries the UploadId
		// that every part request and the completing request must send back.
		request = createS3Request("POST", "video/mp4", videoBucketName, videoId, "uploads");
	    client = new DefaultHttpClient();
		try {
		    response = client.execute(request);
		    
		    if (response.getStatusLine().getStatusCode() != 200) {
		    	Norratia.log.error("Invalid status code returned while attempting to start video upload...");
		    	Norratia.log.error(EntityUtils.toString(response.getEntity()));
		    	throw new Exception();
		    }
		} catch (Exception e) {
			Norratia.log.error("Exception while executing request to start upload!");
			e.printStackTrace();
			throw e;
		}
		
		String responseStr = EntityUtils.toString(response.getEntity());
		try {
			xpp = xmlFactory.newPullParser();
			xpp.setInput(new StringReader(responseStr));
		    eventType = xpp.getEventType();
		    while (eventType != XmlPullParser.END_DOCUMENT) {
		    	switch (eventType) {
		    	case XmlPullParser.START_TAG:
		    		String tagName = xpp.getName();
		    		// Only text directly inside an UploadId element is kept. Any END_TAG clears
		    		// the flag, so text after a nested or closing tag is ignored.
		    		if (tagName.equals("UploadId")) isAtUploadIdTag = true;
		    		break;
		    	case XmlPullParser.END_TAG:
		    		isAtUploadIdTag = false;
		    		break;
		    	case XmlPullParser.TEXT:
		    		if (isAtUploadIdTag) uploadId = xpp.getText();
		    		break;
		    	}
		    	
		    	eventType = xpp.next();
		    }
		    
		    // Part count, etag slots and the byte counter are set only when the response contained
		    // an UploadId. The state advances either way.
		    if (uploadId != null && !uploadId.equals("")) {
			    File movieFile = new File(intent.getStringExtra("movie_path"));
			    long movieLen = movieFile.length();
			    // Parts are 5242880 bytes (5 MiB) each, and a shorter last part holds the
			    // remainder. For example, a 12000000-byte file gives 2 full parts plus one of
			    // 1514240 bytes, so partCount is 3.
			    partCount = (int) (movieLen / 5242880L);
			    // The part count is rounded up. A file that is an exact multiple of 5242880 gets
			    // no extra empty part.
			    if (movieLen > partCount * 5242880L)
			    	partCount++;
			    partEtags = new String[partCount];
			    
			    this.uploadId = uploadId;
			    bytesUploaded = 0;
		    }
		    
		    state = UploadState.UPLOAD_S3_STARTED;
		    
		} catch (Exception e) {
			Norratia.log.error("Something unexpected happened while parsing Amazon's response from starting a video upload...");
			throw e;
		}
	}
	
	private FileInputStream fileStream;
	
	/**
	 * Uploads a part of a video to S3.
	 * @param partIndex index of part you wish to upload
	 * @throws Exception
	 */
	private void uploadPart(int partIndex) throws Exception {
		// Once the parts are assembled, no single part is sent again.
		if (state.ordinal() >= UploadState.UPLOAD_S3_UPLOADED.ordinal()) return;
		
		HttpResponse response;
		HttpEntityEnclosingRequestBase request;
		DefaultHttpClient client;
		
		// S3 part numbers start at 1, so index 0 is sent as part 1.
		String path = "partNumber=" + (partIndex + 1) + "&uploadId=" + uploadId;
		request = createS3Request("PUT", "application/x-www-form-urlencoded; charset=utf-8", videoBucketName, videoId, path);
		File movieFile = new File(intent.getStringExtra("movie_path"));
		try {
			// This stream is kept in a field because reportProgress reads its channel size as the
			// total used for the progress fraction.
			fileStream = new FileInputStream(movieFile);
			
			// Get length of file remaining
			long movieOffset = (long) partIndex * 5242880L;
			long movieRemaining = fileStream.getChannel().size() - movieOffset;
			long movieLen = movieRemaining > 5242880L ? 
					5242880L : movieRemaining;
			
			// Skip to current upload offset
			int skipTries = 0;
			// skip may move fewer bytes than asked. The loop keeps skipping until the offset is
			// reached or 100 attempts have passed.
			for (int skipLen = 0; skipLen < movieOffset && skipTries < 100; skipTries++) {
				skipLen = (int) (skipLen + fileStream.skip(movieOffset - skipLen));
			}
			
			// Set request entity to size of file we have left or max part size
			request.setEntity(new ProgressEntity(fileStream, movieLen));
		} catch (Exception e) {
			Norratia.log.error("Something unexpected happened while setting the entity for uploading a part of the video to Amazon...");
			throw e;
		}
		
		client = new DefaultHttpClient();
		response = client.execute(request);
		
		if (response.getStatusLine().getStatusCode() == 200) {
			fileStream.close();
			
		    // Store etags of uploaded parts
		    Header[] eTagHeader = response.getHeaders("etag");
		    String partNumberStr;
			if (eTagHeader.length > 0) {
				partNumberStr = eTagHeader[0].getValue();
			} else {
				partNumberStr = null;
			}
		    
		    if (partNumberStr != null) {
			    // Each part's ETag is stored by its index. completeMultipartUpload lists them in
			    // the same order.
			    partEtags[partIndex] = partNumberStr;
		    } else {
		    	Norratia.log.error("Something unexpected happened when handling Amazon's response while uploading part of a video...");
			    throw new Exception();
		    }
		} else {
			Norratia.log.error("Invalid status code returned while attempting to upload video part...");
			throw new Exception();
		}
	}

	/**
	 * Completes S3 multipart upload.
	 * @throws Exception
	 */
	private void completeMultipartUpload() throws Exception {		
		if (state.ordinal() >= UploadState.UPLOAD_S3_UPLOADED.ordinal()) return;
		
		HttpResponse response;
		HttpEntityEnclosingRequestBase request;
		StringEntity requestEntity;
		DefaultHttpClient client;
		
		// Generate etags XML string
		String requestStr = "<CompleteMultipartUpload>\n";
		
		// The list pairs each 1-based part number with its ETag, in ascending order as S3
		// requires.
		for (int p = 0; p < partEtags.length; p++) {
			requestStr += "<Part><PartNumber>" + (p + 1) + "</PartNumber>\n<ETag>" + partEtags[p] + "</ETag></Part>\n";
		}
		
		requestStr += "</CompleteMultipartUpload>";
		
		// Create request
		request = createS3Request("POST", "text/xml", videoBucketName, videoId, "uploadId=" + uploadId);
		requestEntity = new StringEntity(requestStr, "utf-8");
		request.setEntity(requestEntity);
		client = new DefaultHttpClient();
		response = client.execute(request);

		if (response.getStatusLine().getStatusCode() == 200) {
			// Upload complete, notify listeners
			DeviceState.setState(3);
			// Only a 200 from S3 marks the parts as assembled. Otherwise the exception sends the
			// loop into a retry.
			state = UploadState.UPLOAD_S3_UPLOADED;
			notifyUploadCompleted();
		} else {
			Norratia.log.error("Invalid status code returned while attempting to finish video upload...");
			throw new Exception();
		}
	}

	/**
	 * Shares video on all targets that the user selected.
	 */
	@SuppressWarnings("unchecked")
	private void shareVideo() {
		// Sharing runs once. Its state is set even when no targets were given, so a failed
		// completion report does not share again on retry.
		if (state.ordinal() >= UploadState.SHARED_LINKS.ordinal()) return;
		
		if (intent.hasExtra("shared_on")) {
			HashSet<String> shareTargets = (HashSet<String>) intent.getSerializableExtra("shared_on");

			for (String target : shareTargets) {
				Norratia.log.verbose("sharing to " + target);
				ShareTarget shareTarget = null;
				
				// Only "twitter" and "facebook" are shared from the device. Other target names
				// only appear in the completion report.
				if (target.equals("twitter"))
					shareTarget = new TwitterShare();
				else if (target.equals("facebook"))
					shareTarget = new FacebookShare();
				
				if (shareTarget != null) {
					String description = "";
					
					if (intent.hasExtra("message"))
						description = intent.getStringExtra("message");
					
					shareTarget.share(videoId, description);
				}
			}
		}
		
		state = UploadState.SHARED_LINKS;
	}

	/**
	 * Informs the server that the upload is finished.
	 * @throws Exception
	 */
	@SuppressWarnings("unchecked")
	private void reportUploadCompleted() throws Exception {
		if (state.ordinal() >= UploadState.UPLOAD_COMPLETED.ordinal()) return;
		
		JSONObject postParams = new JSONObject();
		
		try {
			// Create parameter JSON object
			postParams.put("video_bucket_name", videoBucketName);
			postParams.put("thumbnail_bucket_name", thumbnailBucketName);
			postParams.put("video_id", videoId);
			postParams.put("has_voice_enabled", 0);
			
			// Set title parameter
			String title = intent.getStringExtra("message");
			// A user message, when present and non-empty, is used as the YouTube title in place of
			// the title extra.
			if (title == null || title.length() <= 0) {
				title = intent.getStringExtra("title");
			}
			postParams.put("youtube_title", title);
			
			postParams.put("youtube_description", intent.getStringExtra("description"));
			postParams.put("app_name", null);
			postParams.put("youtube_keywords", intent.getStringExtra("keywords"));
			postParams.put("is_reshare", isReshare);
		
			// Add social network info to notification
			HashSet<String> shareTargets = (HashSet<String>) intent.getSerializableExtra("shared_on");
			if (shareTargets == null) shareTargets = new HashSet<String>();
			
			JSONObject sharedOn = new JSONObject();
			for (String target : shareTargets)
				sharedOn.put(target.toLowerCase(Locale.ENGLISH), true);
			postParams.put("shared_on", sharedOn);
			
			// Add youtube access token if necessary
			if (shareTargets.contains("youtube")) {
				YouTubeAccount ytAccount = YouTubeAccount.getInstance(false);
				String accessToken = ytAccount.getAccessToken();
				
				postParams.put("access_token", accessToken);
				
				if (accessToken != null)
					Norratia.notifyVideoSharedTo(videoId, "YouTube", true);
				else
					Norratia.notifyVideoSharedTo(videoId, "YouTube", false);
			}
		} catch (Exception e) {
			Norratia.log.error("Something unexpected happened while constructing the parameters for informing Vidora we finished uploading a video...");
			throw e;
		}
		
		HttpPost post;
		try {
			post = ApiRequests.createJsonPost("uploadCompletedVideo", postParams);
		} catch (Exception e) {
			Norratia.log.error("Error creating request for informing about video upload completion.");
			throw e;
		}
	    
		HttpClient client = new DefaultHttpClient();
		HttpResponse response = client.execute(post);
		
		// Server acknowledged the completed upload
		if (response.getStatusLine().getStatusCode() == 200) {
			// UPLOAD_COMPLETED is set only after the server returns 200. A later upload() call
			// then just re-reports success.
			state = UploadState.UPLOAD_COMPLETED;
			notifyUploadFinished(videoId, true);
		} else {
			Norratia.log.error("Invalid status code returned while attempting to complete upload.");
			throw new Exception();
		}
	}
	
	/**
	 * Creates a HttpRequest that can be executed using an HttpClient for video uploading.
	 * @param method POST or PUT requests depending on what you want to do
	 * @param contentType Content type of the request body
	 * @param bucketName S3 bucket the request targets
	 * @param keyName S3 object key the request targets
	 * @param param Query string appended to the URL, if any
	 * @return Appropriate HttpRequest with all correct headers and parameters needed to perform the request. Returns null if method isn't known
	 */
	private HttpEntityEnclosingRequestBase createS3Request (String method, String contentType, 
															String bucketName, String keyName, String param) throws Exception {
		HttpEntityEnclosingRequestBase request = null;
		
		// Create a request of the correct type
		if (method.equals("POST")) 
			request = new HttpPost();
		else if (method.equals("PUT"))
			request = new HttpPut();
		else return null;
		
		// Create S3 URL
		String url = "https://" + bucketName + ".s3.amazonaws.com/" + keyName;
		if (param != null && param.length() > 0)
			url += "?" + param;
			
		request.setURI(new URI(url));
		
		// Create date header using clock offset from server
		Date today = new Date(System.currentTimeMillis() - clockSkew);
		// Locale.US and GMT give the RFC 1123 form S3 expects, e.g. "Tue, 05 Mar 2013 14:02:11
		// GMT", whatever the device language.
		SimpleDateFormat formatter = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss z", Locale.US);
		formatter.setTimeZone(TimeZone.getTimeZone("GMT"));
		String date = formatter.format(today);
		String signature = this.signRequest(date, method, contentType, bucketName, keyName, param);
		
		// Add S3 authentication and request headers
		request.addHeader("Authorization", "AWS " + accessKey + ":" + signature);
		request.addHeader("User-Agent", "");
		request.addHeader("Date", date);
		request.addHeader("Host", bucketName + ".s3.amazonaws.com");
		request.addHeader("Content-Type", contentType);
		// The STS session token must be sent as a header and also be part of the signed string, or
		// S3 rejects the temporary credentials.
		request.addHeader("x-amz-security-token", sessionToken);
		
		return request;
	}
	
	/**
	 * Produces a valid signature that can be used to make valid Amazon HTTP requests. 
	 * @param date Value of the Date header
	 * @param method HTTP method of the request
	 * @param contentType Content type of the request body
	 * @param bucketName S3 bucket the request targets
	 * @param keyName S3 object key the request targets
	 * @param param Query string of the request, if any
	 * @return A valid signature for the given request
	 */
	private String signRequest(String date, String method, String contentType, String bucketName, String keyName, String param) throws Exception {
		// Put together string to sign
		String stringToSign = method + "\n";
		stringToSign += "\n"; // Empty Content-MD5 header
		stringToSign += contentType + "\n";
		stringToSign += date + "\n";
		stringToSign += "x-amz-security-token:" + sessionToken + "\n";
		stringToSign += '/' + bucketName + '/' + keyName; // add path of this request
		
		// Subresources such as "uploads" or "uploadId=..." belong in the signed resource, so the
		// query is appended the same way as in the URL.
		if (param != null && !param.equals(""))
			stringToSign += "?" + param; // add uploadId if we have one
		
		// Perform signing hash
		SecretKeySpec signingKey = new SecretKeySpec(secretKey.getBytes(),"HmacSHA1");
		Mac mac;
		String signature;
		try {
			mac = Mac.getInstance("HmacSHA1");
			mac.init(signingKey);

			byte[] rawHmac = mac.doFinal(stringToSign.getBytes());
			// NO_WRAP keeps the Base64 signature on a single line. A line break would corrupt the
			// Authorization header.
			signature = Base64.encodeToString(rawHmac, Base64.NO_WRAP);
		} catch (Exception e) {
			Norratia.log.error("Something unexpected happened while making a signature for S3...");
			throw e;
		}
		
		return signature;
	}
	
	/**
	 * Adds a listener to the progressListeners HashSet.
	 * @param listener listener to add
	 */
	public static void addProgressListener(VideoEventListener listener) {
		progressListeners.add(listener);
	}
	
	/**
	 * Adds a listener to the statusListeners HashSet.
	 * @param listener listener to add
	 */
	public static void addStatusListener(VideoStatusListener listener) {
		statusListeners.add(listener);
	}
	
	/**
	 * Removes a listener from the statusListeners HashSet.
	 * @param listener listener to remove
	 * @return true if listener was found and removed, false if specified listener was not found
	 */
	public static boolean removeStatusListener(VideoStatusListener listener) {
		return statusListeners.remove(listener);
	}
	
	/**
	 * Notifies status listeners that the server assigned a video id.
	 */
	private void notifyStatusListeners(String serverId) {
		for (VideoStatusListener listener : statusListeners)
			listener.onVideoUploaded(localVideoId, serverId);
	}
	
	private long progressIntervalNanos = 1000000000L;
	private long lastProgressTime = 0;
	
	public final void reportProgress() {
		// Progress is sent at most once per second, however often bytes are written.
		if (System.nanoTime() - lastProgressTime > progressIntervalNanos) {
			lastProgressTime = System.nanoTime();
			
			try {
				long movieSize = fileStream.getChannel().size();
				if (movieSize > 0) {
					// bytesUploaded counts bytes across all parts, so the fraction covers the
					// whole file, not the current part.
					float progress = (float) bytesUploaded / (float) movieSize;
					
					for (VideoEventListener listener : progressListeners) {
						listener.onProgress(progress);
					}
					
					Norratia.notifyVideoUploadProgressed(videoId, progress);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Notifies the listener when uploading completes.
	 */
	private static void notifyUploadCompleted() {
		for (VideoEventListener listener : progressListeners)
			listener.onHide();
	}
	
	/**
	 * Notifies the listener when uploading finishes.
	 * 
	 * @param videoId Id of video that finished uploading
	 */
	private void notifyUploadFinished(String videoId, boolean isSuccess) {
		for (VideoEventListener listener : progressListeners) {
			listener.onEnabledChanged(isSuccess);
		}
		
		// Tell listeners that this video is processed
		for (VideoStatusListener listener : statusListeners) {
			// Status listeners get this.videoId, the field, whatever id the caller passed in.
			listener.onVideoProcessed(localVideoId, this.videoId, isSuccess);
		}
		
		Norratia.notifyVideoFinishedUploading(videoId, isSuccess);
	}
	
	final class ProgressEntity extends InputStreamEntity {
		private VideoUploader uploader = VideoUploader.this;
		private ProgressOutputStream progressStream;
		
		public ProgressEntity(FileInputStream instream, long length) {
			super(instream, length);
		}
		
		@Override
		public final void writeTo(OutputStream out) throws IOException {
			// The output stream is wrapped on every write, so each part's bytes pass through the
			// counter and add to bytesUploaded.
			progressStream = uploader.new ProgressOutputStream(out);
			super.writeTo(progressStream);
		}
	}
	
	final class ProgressOutputStream extends OutputStream {
		private final OutputStream delegate;
		private VideoUploader uploader = VideoUploader.this;
		
		public ProgressOutputStream(OutputStream delegate) {
			this.delegate = delegate;
		}
		
		@Override
		public final void write(int oneByte) throws IOException {
			delegate.write(oneByte);
			countBytes(1);
		}
		
		@Override
		public final void write(byte[] buffer) throws IOException {
			delegate.write(buffer);
			countBytes(buffer.length);
		}
		
		@Override
		public final void write(byte[] buffer, int offset, int count) throws IOException {
			delegate.write(buffer, offset, count);
			countBytes(count);
		}
		
		@Override
		public final void flush() throws IOException {
			delegate.flush();
		}
		
		@Override
		public final void close() throws IOException {
			delegate.close();
		}
		
		private void countBytes(long count) {
			// Every write path ends here, so single bytes, whole arrays and slices are all
			// counted.
			uploader.bytesUploaded += count;
			uploader.reportProgress();
		}
	}
}

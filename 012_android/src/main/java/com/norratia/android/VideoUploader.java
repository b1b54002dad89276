/*
 * Uploads a recorded video to S3 in multipart form as a chain of Runnables, each started on a new
 * thread once the request before it succeeds. The order is: params from the API, temporary STS
 * credentials, initiate multipart, one part request per 5 MiB, complete multipart, then a
 * completion notice to the API. Progress is kept on the VideoRecording (uploadState, s3Key,
 * uploadUrl holding the upload id, tags, progress, retries), which lets a later attempt resume.
 * The static uploadingIds set marks recordings in flight, and progressListeners receive show,
 * progress, hide and enabled events. A failed request in ApiRequest.run resets the state and
 * retries through the recording until retries exceeds 3.
 */
package com.norratia.android;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.util.Base64;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.StringReader;
import java.nio.charset.UnsupportedCharsetException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.TimeZone;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.entity.InputStreamEntity;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

import com.norratia.android.core.VideoRecording;
import com.norratia.android.core.VideoRecording.UploadState;
import com.norratia.android.social.YouTubeService;

public final class VideoUploader {
	/**
	 * Shared, namespace-aware factory built in the static block;
	 * InitiateMultipartRequest.onResponse takes a new parser from it for each response.
	 */
	private static XmlPullParserFactory parserFactory;
	/**
	 * Ids of recordings whose upload is in progress; every access in this class is synchronized on
	 * the set itself.
	 */
	private static Set<String> uploadingIds;
	/**
	 * Listeners for the upload progress bar: shown when the S3 upload begins, fed the progress,
	 * hidden when S3 has the whole file, and told whether the upload succeeded.
	 */
	private static HashSet<VideoEventListener> progressListeners = new HashSet<VideoEventListener>();

	/**
	 * The request classes are inner classes, so each upload chain is created from and tied to the
	 * VideoUploader instance whose upload was called.
	 */
	public VideoUploader(String appIso, String appSecret) {
	}

	static {
		try {
			parserFactory = XmlPullParserFactory.newInstance();
			parserFactory.setNamespaceAware(true);
			uploadingIds = new HashSet<String>(); 
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * An id is in the set from the start of upload until the completion notice, the no-network
	 * branch, or the last retry gives up.
	 */
	public static boolean containsUploadingId(String id) {
		synchronized(uploadingIds) {
			return uploadingIds.contains(id);
		}
	}

	/**
	 * Adds a listener to the progressListeners HashSet.
	 */
	public static void addProgressListener(VideoEventListener listener) {
		progressListeners.add(listener);
	}

	/**
	 * Starts or resumes the chain for one recording. It holds this uploader's lock, and the state
	 * is set to KC_UPLOAD_STARTED before the lock is released, so a second call on this instance
	 * for the same recording returns early.
	 */
	public final void upload(Activity activity, VideoRecording upload, ShareOptions callback) {
		try {
			synchronized(this) {
				int state = upload.uploadState.ordinal();
				// Comparison by ordinal: any state declared at or after KC_UPLOAD_STARTED counts
				// as begun, so nothing new is launched. A completed recording only reports success
				// again and re-enables the progress listeners.
				if (state >= UploadState.KC_UPLOAD_STARTED.ordinal()) {
					if((state == UploadState.KC_UPLOAD_COMPLETED.ordinal()) && (upload.statusListener != null)) {
						upload.statusListener.sendUploaded(upload);
					}
					if(state == UploadState.KC_UPLOAD_COMPLETED.ordinal()) {
						for (VideoEventListener listener : progressListeners)
							listener.onEnabledChanged(true);
					}
					return;
				}
				synchronized(uploadingIds) {
					// The id goes into the set before the network check, and the no-network branch
					// below removes it again.
					uploadingIds.add(upload.id);
				}
				// Only connectivity is checked. With no active network the id is released, the
				// failure is reported, and uploadState is left as it was, so a later call passes
				// the check above again.
				ConnectivityManager cm = (ConnectivityManager)activity.getSystemService(Context.CONNECTIVITY_SERVICE);
				NetworkInfo info = cm.getActiveNetworkInfo();
				boolean success = false;
				if((info != null) && info.isConnectedOrConnecting()) {
					success = true;
				}
				if(!success) {
					synchronized(uploadingIds) {
						uploadingIds.remove(upload.id);
					}
					Norratia.notifyVideoFinishedUploading(upload.s3Key, false);
					for (VideoEventListener listener : progressListeners)
						listener.onEnabledChanged(false);
					if(upload.statusListener != null) {
						upload.statusListener.sendUploadFailed(upload);
					}
					return;
				} else {
					info.getType();
					upload.uploadState = UploadState.KC_UPLOAD_STARTED;
					// Network work never runs on the caller's thread; each step of the chain
					// starts its own thread.
					Thread t = new Thread(new VideoParamsRequest(upload, callback));
					t.start();
				}
			}
		} catch (Throwable t) {
			// Any throwable in this method, including a null activity or recording, is treated as
			// fatal rather than as a failed upload.
			Norratia.Logger.error("Something unexpected happened while uploading. Shutting Norratia down.");
			Norratia.fatalError("Something unexpected happened while uploading. Shutting Norratia down.");
		}
	}

	/**
	 * Request to get necessary parameters for uploading/describing a new video.
	 */
	public final class VideoParamsRequest extends ApiRequest {

		/**
		 * The url is empty because createRequest is overridden to build the post through
		 * ApiRequests.
		 */
		VideoParamsRequest(VideoRecording upload, ShareOptions callback) {
			super(upload, "", callback);
		}

		@Override
		public void run() {
			// A recording that already has an s3Key from an earlier attempt skips the params call
			// and goes straight to fresh credentials. This is how a retry resumes.
			if (upload.s3Key == null) {
				super.run();
			} else {
				Thread t = new Thread(new StsCredentialsRequest(upload, callback));
				t.start();
			}
		}

		@Override
		public HttpEntityEnclosingRequestBase createRequest() {
			HttpPost req = null;
			try {
				req = ApiRequests.createJsonPost("uploadParamsVideo", buildBody(upload));
			} catch (Exception e) {
				Norratia.Logger.error("Error creating request for requesting a video id.");
				e.printStackTrace();
			}
			return req;
		}

		@Override
		protected JSONObject buildBody(VideoRecording upload) {
			// Caption and destinations come from the ShareOptions passed to the request; every
			// other value comes from the recording.
			JSONObject json = new JSONObject();
			try {
				json.put("platform", "Android");
				json.put("platform_version", Build.VERSION.RELEASE);
				json.put("platform_api_level", Build.VERSION.SDK_INT);
				JSONObject videoParams = new JSONObject();
				videoParams.put("title", upload.title);
				videoParams.put("message", callback.caption);
				videoParams.put("description", upload.youtubeDescription);
				videoParams.put("facebook_description", upload.facebookDescription);
				videoParams.put("twitter_description", upload.twitterDescription);
				videoParams.put("keywords", upload.youtubeKeywords);
				// Device specific debug info
				upload.addStat(1000, "NorratiaInfoFingerprint", Build.FINGERPRINT);
				upload.addStat(1000, "NorratiaInfoDevice", Build.DEVICE);
				upload.addStat(1000, "NorratiaInfoBoard", Build.BOARD);
				upload.addStat(1000, "NorratiaInfoID", Build.ID);
				upload.addStat(1000, "NorratiaInfoVersion", Build.VERSION.SDK_INT + "");
				videoParams.put("developer_metadata_obj", upload.metadata);
				Norratia.Logger.info("Starting to upload video with title: " + upload.title);
				videoParams.put("has_live_voice_overlay", false);
				videoParams.put("video_duration", upload.rating);
				JSONObject srvs = new JSONObject();
				// Each destination becomes a lowercase key set to true; e.g. [YouTube, Facebook]
				// gives {"youtube":true,"facebook":true}. Locale.ENGLISH keeps the lowercasing
				// independent of the device locale.
				for(String dest : callback.destinations) {
					srvs.put(dest.toLowerCase(Locale.ENGLISH), true);
				}
				videoParams.put("share_on", srvs);
				json.put("video_params", videoParams);
			} catch (Exception e) {
				e.printStackTrace();
				Norratia.Logger.warn("JSON Error in assembleJSON");
				// On any error the body falls back to an empty object rather than a partly filled
				// one.
				json = new JSONObject();
			}
			return json;
		}

		@Override
		public void onResponse(String response) {
			try {
				// getString throws when a key is missing, so the lookups whose results are not
				// kept still require those fields. Exceptions are caught here, so they do not
				// reach the retry handling in ApiRequest.run.
				JSONObject response_json = new JSONObject(response);
				response_json.getString("added_at");
				response_json.getString("app_id");
				// UploadCompletedRequest sends these values back under the keys they were read
				// from; e.g. s3Region goes back as thumbnail_bucket_name and videoKey as app_name.
				upload.s3Key = response_json.getString("video_id");
				upload.s3Bucket = response_json.getString("video_bucket_name");
				response_json.getString("thumbnail_url");
				upload.s3Region = response_json.getString("thumbnail_bucket_name");
				upload.title = response_json.getString("title");
				upload.thumbnailKey = response_json.getString("video_url");
				upload.videoKey = response_json.getString("app_name");
				if(upload.statusListener != null) {
					// The video id is reported to the status listener before credentials are
					// requested.
					upload.statusListener.sendVideoIdReady(upload);
				}
				Thread t = new Thread(new StsCredentialsRequest(upload, callback));
				t.start();
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
	}

	/**
	 * Request for getting temporary S3 credentials.
	 */
	public final class StsCredentialsRequest extends ApiRequest {

		StsCredentialsRequest(VideoRecording upload, ShareOptions callback) {
			// Uses the inherited createRequest, so it posts an empty JSON object to the
			// credentials endpoint resolved by NorratiaSettings.
			super(upload, NorratiaSettings.getServerUrl("https://www.norratia.com/api/auth/sts/"), callback);
		}

		@Override
		public void onResponse(String response) {
			try {
				JSONObject json = new JSONObject(response);
				String secretKey = json.getString("secret_key");
				String accessKey = json.getString("access_key");
				String sessionToken = json.getString("session_token");
				// The temporary keys travel along the chain in request fields and are not stored
				// on the recording, so every retry fetches them again.
				upload.uploadState = UploadState.KC_UPLOAD_S3_CREDENTIALS;
				Thread t = new Thread(new InitiateMultipartRequest(upload, callback, secretKey, accessKey, sessionToken));
				t.start();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Base for the direct S3 calls. It signs each request with the temporary keys using HMAC-SHA1,
	 * the older S3 header-signing scheme, and sends the session token as a header.
	 */
	public class SignedS3Request extends ApiRequest {
		String secretKey;
		String accessKey;
		String sessionToken;
		private String method;
		private String contentType;
		private String queryString;
		private String bucket;
		private String objectKey;

		SignedS3Request(VideoRecording upload, String url, ShareOptions callback, String secretKey,
						String accessKey, String sessionToken, String method, String contentType, String queryString) {
			super(upload, NorratiaSettings.getServerUrl(url), callback);
			this.secretKey = secretKey;
			this.accessKey = accessKey;
			this.sessionToken = sessionToken;
			this.method = method;
			this.contentType = contentType;
			this.queryString = queryString;
			// Bucket and key are read at construction, so the recording must already hold them
			// when a request is built.
			bucket = upload.s3Bucket;
			objectKey = upload.s3Key;
		}

		private String sign(String date) {
			String signedString = "";
			// The string to sign is made of the verb, an empty Content-MD5, the content type, the
			// date, the one amz header and the resource /bucket/key, with the sub-resource query
			// appended; e.g. the initiate call signs /bucket/key?uploads. Any header change in
			// createRequest has to be matched here, or S3 rejects the signature.
			String string_to_sign = method + "\n" + "" + "\n" + contentType + "\n" + date + "\n" +
					"x-amz-security-token:" + sessionToken + "\n" + "/" + bucket + "/" + objectKey;
			if(queryString != null && !queryString.equals("")) {
				string_to_sign += "?" + queryString;
			}
			SecretKeySpec key = new SecretKeySpec((secretKey).getBytes(), "HmacSHA1");
			Mac mac;
			try {
				mac = Mac.getInstance("HmacSHA1");
				mac.init(key);
				byte [] rawHmac = mac.doFinal(string_to_sign.getBytes());
				signedString = Base64.encodeToString(rawHmac, Base64.NO_WRAP);
			} catch(Exception e) {
				e.printStackTrace();
			}
			return signedString;
		}

		@Override
		public HttpEntityEnclosingRequestBase createRequest() {
			// The date is formatted once, and the same string is used in both the signature and
			// the Date header, so the two always match.
			Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
			SimpleDateFormat sdf = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss z", Locale.US);
			sdf.setTimeZone(TimeZone.getTimeZone("GMT"));
			String date = sdf.format(calendar.getTime());
			String signedString = sign(date);
			HttpEntityEnclosingRequestBase req;
			if(method == "PUT") {
				req = new HttpPut(url);
			} else {
				req = new HttpPost(url);
			}
			// The Content-Type and x-amz-security-token headers carry the same values that sign
			// put into the string to sign.
			req.addHeader("Authorization", "AWS " + accessKey + ":" + signedString);
			req.addHeader("User-Agent", "");
			req.addHeader("Date", date);
			req.addHeader("Host", bucket + ".s3.amazonaws.com");
			req.addHeader("Content-Type", contentType);
			req.addHeader("x-amz-security-token", sessionToken);
			setBody(req);
			return req;
		}

		/**
		 * No body by default; subclasses attach theirs after the headers are set.
		 */
		void setBody(HttpEntityEnclosingRequestBase req) { }
	}

	public final class InitiateMultipartRequest extends SignedS3Request {

		InitiateMultipartRequest(VideoRecording upload, ShareOptions callback, String secretKey,
								 String accessKey, String sessionToken) {
			// The uploads sub-resource, in both the url and the signed query, starts a multipart
			// upload; S3 answers with XML that holds the upload id.
			super(upload, "https://" + upload.s3Bucket + ".s3.amazonaws.com/" +
					upload.s3Key + "?uploads", callback, secretKey, accessKey, sessionToken, "POST", "video/mp4", "uploads");
		}

		@Override
		public void run() {
			// The progress bar is shown and the start is reported on every run, including a
			// resumed attempt.
			Norratia.notifyVideoWillBeginUploading(upload.s3Key, upload.thumbnailKey);
			for (VideoEventListener listener : progressListeners)
				listener.onShow();
			if(upload.statusListener != null) {
				upload.statusListener.sendUploadStarted(upload);
			}

			// If a part has already been confirmed and an upload id is stored, a new initiate is
			// skipped and the next part, progress + 1, is sent with the saved etags, or the upload
			// is completed when every part has been confirmed.
			if (upload.progress <= 0 || upload.uploadUrl == null) {
				super.run();
			} else {
				File file = upload.getVideoFile();
				long bytes_to_upload = file.length();
				// The recording's own tags array is passed on, so later parts write straight into
				// the stored etags.
				String[] etags = upload.tags;
				Thread t;
				// progress holds the last confirmed part number. E.g. with 4 tags, progress 3
				// sends part 4, while progress 4 goes straight to completion.
				if (upload.progress >= etags.length) {
					t = new Thread(new CompleteMultipartRequest(upload, callback, secretKey, accessKey, sessionToken, upload.uploadUrl, etags));
				} else {
					t = new Thread(new UploadPartRequest(upload, callback, secretKey, accessKey, sessionToken, upload.uploadUrl, upload.progress + 1, etags, 0));
				}
				t.start();
			}
		}

		// Parse the XML response from Amazon to get an uploadId string.
		@Override
		public void onResponse(String response) {
			// Keeps the text of the UploadId element. Any end tag clears the flag, so text outside
			// that element is ignored.
			String desiredTag = "UploadId";
			String uploadId = "";
			boolean inDesiredTag = false;
			try {
				XmlPullParser xmlPullParser = parserFactory.newPullParser();
				xmlPullParser.setInput(new StringReader(response));
				int eventType = xmlPullParser.getEventType();

				while (eventType != XmlPullParser.END_DOCUMENT) {
					if(eventType == XmlPullParser.START_DOCUMENT) {
						// Nothing to do at the start of the document
					} else if(eventType == XmlPullParser.START_TAG) {
						if(xmlPullParser.getName().equals(desiredTag)) {
							inDesiredTag = true;
						}
					} else if(eventType == XmlPullParser.END_TAG) {
						inDesiredTag = false;
					} else if(eventType == XmlPullParser.TEXT) {
						if(inDesiredTag) {
							uploadId = xmlPullParser.getText();
						}
					}
					eventType = xmlPullParser.next();
				}
				if (uploadId != null && !uploadId.equals("")) {
					File mVideo = upload.getVideoFile();
					long bytes_to_upload = mVideo.length();
					// Number of 5 MiB parts, rounded up. E.g. for a 12 MiB file the division gives
					// 2, and the 2 MiB remainder raises it to 3.
					int num_mb = (int)(bytes_to_upload / (1024 * 1024 * 5L));
					if(bytes_to_upload > (num_mb * (1024 * 1024 * 5L))) {
						num_mb++;
					}
					// etags is passed along the part chain, while upload.tags is a second array
					// kept on the recording for resuming; each confirmed etag is written into
					// both.
					String[] etags = new String[num_mb];
					upload.tags = new String[num_mb];
					// uploadUrl holds the S3 upload id, not a url; a non-null value together with
					// progress above 0 makes a later run resume.
					upload.uploadUrl = uploadId;
					Thread t = new Thread(new UploadPartRequest(upload, callback, secretKey, accessKey, sessionToken, uploadId, 1, etags, 0));
					t.start();
				}
			} catch(Exception e) {
				e.printStackTrace();
			}
		}
	}

	public final class UploadPartRequest extends SignedS3Request {
		private String uploadId;
		private int partNumber;
		private String[] etags;
		private FileInputStream fis;
		protected long bytesSent;

		UploadPartRequest(VideoRecording upload, ShareOptions callback, String secretKey, String accessKey,
						  String sessionToken, String uploadId, int partNumber, String[] etags,
						  long bytesSent) {
			// The signed query lists partNumber before uploadId, in the same order as the url.
			super(upload, "https://" + upload.s3Bucket + ".s3.amazonaws.com/" +
					upload.s3Key + "?partNumber=" + partNumber + "&uploadId=" + uploadId, callback, secretKey,
					accessKey, sessionToken, "PUT", "application/x-www-form-urlencoded; charset=utf-8", "partNumber=" + partNumber +
							"&uploadId=" + uploadId);
			this.uploadId = uploadId;
			this.partNumber = partNumber;
			this.etags = etags;
			this.bytesSent = bytesSent;
		}

		@Override
		protected void setBody(HttpEntityEnclosingRequestBase req) {
			File file = upload.getVideoFile();
			try {
				fis = new FileInputStream(file);
				// Part n covers bytes from (n-1) times 5 MiB, up to 5 MiB long. E.g. in a 12 MiB
				// file, part 3 starts at 10 MiB and sends the last 2 MiB.
				long off = (partNumber - 1) * 5L * 1024 * 1024;
				long len = fis.getChannel().size() - off;
				if(len > 5 * 1024 * 1024) {
					len = 5 * 1024 * 1024;
				}
				// skip may move fewer bytes than asked, so it loops on the remainder, capped at
				// 100 tries.
				int skipped = 0;
				int tries = 0;
				while(skipped < off && tries < 100) {
					skipped += fis.skip(off - skipped);
					tries++;
				}
				// ProgressEntity adds each write to this request's bytesSent while the part is
				// sent.
				req.setEntity(new ProgressEntity(fis, len, this));
			} catch(Exception e) {
				e.printStackTrace();
			}
		}

		@Override
		public void onHttpResponse(HttpResponse res) {
			int i;

			try {
				// The stream opened in setBody is closed once S3 has answered.
				fis.close();
			} catch(IOException e) {
				e.printStackTrace();
			}

			// S3 returns the part's etag in a header; without one, no further request is started.
			Header[] headers = res.getHeaders("etag");
			String etag = null;

			if(headers.length > 0) {
				etag = headers[0].getValue();
			}

			if(etag != null) {
				etags[partNumber - 1] = etag;
				// Finds the first part that still has no etag, or ends at etags.length when all
				// are filled. E.g. with 3 parts where parts 1 and 2 are done, i is 2 and part 3
				// goes next.
				for(i=0;i<etags.length;i++) {
					if(etags[i] == null) {
						break;
					}
				}
				upload.tags[partNumber - 1] = etag;
				// The part just confirmed becomes progress, which InitiateMultipartRequest.run
				// reads when resuming.
				upload.progress = partNumber;
				if(i==etags.length) {
					Thread t = new Thread(new CompleteMultipartRequest(upload, callback, secretKey, accessKey, sessionToken, uploadId, etags));
					t.start();
				} else {
					// bytesSent is carried into the next part, so progress counts against the
					// whole file.
					Thread t = new Thread(new UploadPartRequest(upload, callback, secretKey, accessKey, sessionToken, uploadId, i + 1, etags,
							bytesSent));
					t.start();
				}
			}
		}

		@Override
		public void onResponse(String response) {
		}

		public void reportProgress() {
			try {
				// The fraction is bytes sent over the whole file size; e.g. 7.5 MiB sent of a 10
				// MiB file gives 0.75.
				long bytes_to_upload = fis.getChannel().size();
				if (bytes_to_upload > 0) {
					float progress_percent = (bytesSent / (float)bytes_to_upload);
					Norratia.notifyVideoUploadProgressed(upload.s3Key, progress_percent);
					for (VideoEventListener listener : progressListeners)
						listener.onProgress(progress_percent);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	public final class CompleteMultipartRequest extends SignedS3Request {
		private String xmlBody = "<CompleteMultipartUpload>\n";

		CompleteMultipartRequest(VideoRecording upload, ShareOptions callback, String secretKey, String accessKey,
								 String sessionToken, String uploadId, String[] etags) {
			super(upload, "https://" + upload.s3Bucket + ".s3.amazonaws.com/" +
					upload.s3Key + "?uploadId=" + uploadId, callback, secretKey, accessKey, sessionToken, "POST", "text/xml", "uploadId=" + uploadId);
			// Lists every part in order, numbered from 1, with its etag; two parts give PartNumber
			// 1 and 2, each followed by its ETag.
			for(int i=0;i<etags.length;i++) {
				xmlBody += "<Part><PartNumber>" + (i + 1) +
						"</PartNumber>\n<ETag>" + etags[i] + "</ETag></Part>\n";
			}
			xmlBody += "</CompleteMultipartUpload>";
		}

		@Override
		void setBody(HttpEntityEnclosingRequestBase req) {
			try {
				req.setEntity(new StringEntity(xmlBody, "utf-8"));
			} catch(UnsupportedCharsetException e) {
				e.printStackTrace();
			}
		}

		@Override
		public void onHttpResponse(HttpResponse res) {
		}

		@Override
		public void onResponse(String response) {
			// Runs only after S3 answers 200. The progress bar is then hidden, and the API is told
			// the upload finished.
			Norratia.notifyVideoFinishedUploading(upload.s3Key, true);
			for (VideoEventListener listener : progressListeners)
				listener.onHide();
			AnalyticsManager.trackEvent(3);
			upload.uploadState = UploadState.KC_UPLOAD_S3_UPLOADED;

			Thread t = new Thread(new UploadCompletedRequest(upload, callback));
			t.start();
		}
	}

	public final class UploadCompletedRequest extends ApiRequest {
		UploadCompletedRequest(VideoRecording upload, ShareOptions callback) {
			super(upload, "", callback);
		}

		@Override
		public HttpEntityEnclosingRequestBase createRequest() {
			HttpPost req = null;
			try {
				req = ApiRequests.createJsonPost("uploadCompletedVideo", buildBody(upload));
			} catch (Exception e) {
				Norratia.Logger.error("Error creating request for informing about video upload completion.");
				e.printStackTrace();
			}
			return req;
		}

		@Override
		protected JSONObject buildBody(VideoRecording upload) {
			JSONObject json = new JSONObject();
			try {
				// Sends back the values taken from the params response, under the same keys.
				json.put("video_bucket_name", upload.s3Bucket);
				json.put("thumbnail_bucket_name", upload.s3Region);
				json.put("video_id", upload.s3Key);
				json.put("has_voice_enabled", 0);
				json.put("youtube_title", upload.title);
				json.put("youtube_description", upload.youtubeDescription);
				json.put("app_name", upload.videoKey);
				json.put("youtube_keywords", upload.youtubeKeywords);
				json.put("is_reshare", false);
				// Now dealing with youtube upload
				if (callback.destinations.contains("YouTube")) {
					// YouTube auth
					String token = YouTubeService.getStoredToken() == null ? null : YouTubeService.getStoredToken().getToken();
					// org.json drops a key put with null, so with no stored token access_token is
					// left out. Whether a token exists decides the success flag reported for the
					// YouTube share.
					json.put("access_token", token);
					if(token != null) {
						Norratia.notifyVideoSharedTo(upload.s3Key, "YouTube", true);
					} else {
						Norratia.notifyVideoSharedTo(upload.s3Key, "YouTube", false);
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
				json = new JSONObject();
			}
			return json;
		}

		@Override
		public void onResponse(String response) {
			// Without a status listener, the state stays KC_UPLOAD_POST_S3_POST and the id stays
			// in uploadingIds. Only with one is the id released and the recording marked
			// completed.
			upload.uploadState = UploadState.KC_UPLOAD_POST_S3_POST;
			for (VideoEventListener listener : progressListeners)
				listener.onEnabledChanged(true);
			if(upload.statusListener != null) {
				synchronized(uploadingIds) {
					uploadingIds.remove(upload.id);
				}
				upload.uploadState = UploadState.KC_UPLOAD_COMPLETED;
				upload.statusListener.sendUploaded(upload);
			}
		}
	}

	/**
	 * Base request: run sends createRequest on the current thread, then passes the reply to
	 * onHttpResponse and onResponse; subclasses override these hooks.
	 */
	public class ApiRequest implements Runnable {

		VideoRecording upload;
		String url;
		ShareOptions callback;

		ApiRequest(VideoRecording upload, String url, ShareOptions callback) {
			this.upload = upload;
			this.url = url;
			this.callback = callback;
		}

		@Override
		public void run() {
			DefaultHttpClient httpClient = new DefaultHttpClient();
			try {
				HttpResponse res = httpClient.execute(createRequest());
				StatusLine statusLine = res.getStatusLine();
				int statusCode = statusLine.getStatusCode();
				HttpEntity entity = res.getEntity();
				String response = EntityUtils.toString(entity);

				// Any status other than 200 is thrown into the same catch as network errors, so it
				// counts as a failed attempt.
				if(statusCode != 200) {
					Norratia.Logger.error(statusLine.toString());
					Norratia.Logger.error("response string: " + response);
					throw new Exception();
				} else {
					// onHttpResponse runs first, so UploadPartRequest reads the etag header and
					// closes its stream before onResponse.
					onHttpResponse(res);
					if(response != null) {
						onResponse(response);
					}
				}
			} catch(Exception e) {
				e.printStackTrace();
				// Reset to READY so that the state check in upload no longer returns early on the
				// retry.
				upload.uploadState = UploadState.KC_UPLOAD_READY;
				upload.retries++;
				// retries counts failures over the whole chain for the recording, not per request.
				if(upload.retries > 3) {
					synchronized(uploadingIds) {
						uploadingIds.remove(upload.id);
					}
					Norratia.notifyVideoFinishedUploading(upload.s3Key, false);
					for (VideoEventListener listener : progressListeners)
						listener.onEnabledChanged(false);
					if(upload.statusListener != null) {
						upload.statusListener.sendUploadFailed(upload);
					}
				} else {
					// The retry goes through the recording itself, with the same share choices. It
					// resumes from the stored s3Key and progress rather than starting fresh.
					upload.upload(callback);
				}
			}
		}

		/**
		 * The body is the JSON from buildBody, posted to url; on error the request returned is
		 * null.
		 */
		public HttpEntityEnclosingRequestBase createRequest() {
			HttpPost req = null;
			try {
				req = new HttpPost(url);
				req.setHeader("Content-Type", "application/json");
				req.setEntity(new StringEntity(buildBody(upload).toString()));
			} catch (Exception e) {
				e.printStackTrace();
			}
			return req;
		}

		protected JSONObject buildBody(VideoRecording upload) {
			return new JSONObject();
		}

		public void onResponse(String response) {
		}

		public void onHttpResponse(HttpResponse res) {
		}
	}

	/**
	 * Sends a part from the stream positioned by setBody, limited to len bytes, with each write
	 * counted through ProgressOutputStream.
	 */
	public final class ProgressEntity extends InputStreamEntity {

		private ProgressOutputStream pos;
		private VideoUploader photoUpload;
		private UploadPartRequest part;

		public ProgressEntity(final FileInputStream fis, long len, UploadPartRequest part) {
			super(fis, len);
			photoUpload = VideoUploader.this;
			this.part = part;

		}

		@Override
		public void writeTo(final OutputStream outstream) throws IOException {
			// A new counting wrapper is made for each writeTo, around whichever stream the client
			// passes in.
			pos = new ProgressOutputStream(outstream, part);
			super.writeTo(pos);
		}
	}

	public final class ProgressOutputStream extends OutputStream {

		private final OutputStream parent;
		private UploadPartRequest part;

		public ProgressOutputStream(final OutputStream parent, UploadPartRequest part) {
			this.parent = parent;
			this.part = part;
		}

		@Override
		public void write(final int oneByte) throws IOException {
			parent.write(oneByte);
			reportBytes(1);
		}

		@Override
		public void write(final byte[] buffer) throws IOException {
			parent.write(buffer);
			reportBytes(buffer.length);
		}

		@Override
		public void write(final byte[] buffer, final int offset, final int count) throws IOException {
			parent.write(buffer, offset, count);
			reportBytes(count);
		}

		@Override
		public void flush() throws IOException {
			parent.flush();
		}

		@Override
		public void close() throws IOException {
			parent.close();
		}

		/**
		 * Bytes are counted only after the parent write returns, so a write that throws adds
		 * nothing. E.g. a 4096-byte buffer adds 4096 to bytesSent and triggers one progress
		 * report.
		 */
		private void reportBytes(long num_bytes) {
			part.bytesSent += num_bytes;
			part.reportProgress();
		}
	};
}

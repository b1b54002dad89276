/*
 * Uploads a recorded video and its thumbnail to S3 through a chain of stages, each run on its own
 * new thread that starts the next stage when its HTTP call succeeds. The stages go in order: ask
 * the backend for a video id, fetch temporary S3 credentials, PUT the thumbnail, start a multipart
 * upload, PUT each part, complete the multipart upload, then tell the backend the upload is
 * finished. The Video object carries state from stage to stage: ids, bucket names, the upload id,
 * part etags, the last part sent and the current uploadStatus. Any failing request drops the video
 * back to KC_UPLOAD_READY and calls video.upload again, up to a retry limit. The resume checks in
 * the first stages skip work that an earlier attempt already finished.
 */
package com.norratia.android;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.util.Base64;

import com.norratia.android.NorratiaAnalytics.KC_ANALYTICS_TYPE;
import com.norratia.android.Video.VideoUploadStatus;
import com.norratia.android.social.YouTubeService;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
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
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.entity.FileEntity;
import org.apache.http.entity.InputStreamEntity;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * Each instance keeps the developer credentials that go into the backend requests and the Sharer
 * of its latest startUpload; every stage is an inner class, so they all read these through
 * Uploader.this.
 */
final class Uploader
{
    /**
     * Sent as developer_key and developer_secret in both the video-id request and the
     * upload-finished request.
     */
    String developerKey, developerSecret;
    /**
     * The share choices of the latest startUpload, kept so that a retry sends them again.
     */
    private Sharer sharer;
    
    /**
     * Shared by every instance; StartUploadToS3 uses it to parse the XML reply that holds the
     * multipart UploadId.
     */
    private static XmlPullParserFactory xmlPullParserFactory;
    /**
     * Holds the session ids of uploads in flight; stage threads and callers of isUploading reach
     * it at the same time, so every access locks on the set itself.
     */
    private static Set<String> activeUploads;
    
    Uploader(String developerKey, String developerSecret) {
        this.developerKey = developerKey;
        this.developerSecret = developerSecret;
    }
    
    /**
     * This is true from startUpload until InformNorratiaUploadFinished removes the session. Access
     * is synchronized because stages run on separate threads.
     */
    static boolean isUploading(String sessionId) {
        // Locks on the shared set, because a stage thread may be adding or removing a session id
        // at the same moment.
        synchronized (activeUploads) {
            return activeUploads.contains(sessionId);
        }
    }
    
    /**
     * Needs a current activity from the settings helper to reach the connectivity service; it
     * returns right away and does the network work on a new thread.
     */
    final void startUpload(Video video, Sharer sharer) {
        this.sharer = sharer;
        // The literal is passed to the settings helper as a fallback base URL, and the
        // upload-params path is added to whatever base it returns.
        String host = NorratiaSettings.getServerUrl("https://www.videoshare.example/");
        
        String uploadParamsRequestString = host + "api/video/upload/params/";
        
        // The status check and the change to KC_UPLOAD_STARTED sit in one block locked on this
        // Uploader, so two calls for the same video through it cannot both pass the check.
        synchronized (this) {
            // Every status declared at or after KC_UPLOAD_STARTED counts as already begun, so a
            // repeated call does nothing; only a video that is already KC_UPLOAD_COMPLETED gets
            // its completion callback again.
            if (video.uploadStatus.ordinal() >= VideoUploadStatus.KC_UPLOAD_STARTED.ordinal()) {
                if (video.uploadStatus.ordinal() == VideoUploadStatus.KC_UPLOAD_COMPLETED.ordinal()) {
                    video.listener.onUploadCompleted(video);
                }
                return;
            }
            
            // The session is registered before any thread starts, so isUploading is true as soon
            // as this call returns.
            synchronized (activeUploads) {
                activeUploads.add(video.sessionId);
            }
            
            Context context = NorratiaSettings.getCurrentActivity();
            
            // The flags only feed the "Network Status" analytics value and do not stop the upload
            // when there is no connection.
            boolean connected = false;
            boolean wifi = false;
            
            ConnectivityManager connManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo i = connManager.getActiveNetworkInfo();
            if (i != null)
                if (i.isConnectedOrConnecting())
                    connected = true;
            
            // wifi can be set even for a network that is not connected, but connectionType reads
            // it only when connected is true.
            if (i != null && i.getType() == ConnectivityManager.TYPE_WIFI)
                wifi = true;
                
            // The label is "WiFi" or "WWAN" for a connected or connecting network and "Not
            // Reachable" when there is no active network.
            String connectionType = "Not Reachable";
            
            if (connected)
                connectionType = wifi ? "WiFi" : "WWAN";
                                                
            JSONObject props = new JSONObject();
            
            try {
                File f = video.getVideoFile();
                long videoFileSize = f.length();
                // Integer division counts only whole parts, so a 12,000,000 byte file reports 2
                // here, while StartUploadToS3 rounds up and sends 3.
                int videoUploadParts = (int) (videoFileSize / UploadToS3.genericPartSize);
                
                props.put("Network Status", connectionType);
                props.put("Upload Part Size", (int) UploadToS3.genericPartSize);
                props.put("Number of Parts", videoUploadParts);
                props.put("Attempt Number", video.uploadRetryCount);
                props.put("Video Id", video.metadataLocation);
                
            } catch (JSONException e) {}
                                
            // The event is sent even if filling props failed, so it may carry only some of the
            // properties.
            NorratiaAnalytics.sharedInstance().track("UploadStarting", props, KC_ANALYTICS_TYPE.KC_ANALYTICS_SHARING);
            
            // Set before the thread starts, so the failure handler in HttpRequestRunnable sees
            // KC_UPLOAD_STARTED if the first request fails.
            video.uploadStatus = VideoUploadStatus.KC_UPLOAD_STARTED;
            
            // The chain begins with RequestVideoId, which skips to the credentials stage when an
            // earlier attempt already got a video id.
            Thread t = new Thread(new RequestVideoId(video, uploadParamsRequestString, sharer));
            t.start();
        }
    }

    static {
        // The factory and the set are created once, when the class loads, and are shared by every
        // Uploader.
        try {
            xmlPullParserFactory = XmlPullParserFactory.newInstance();
            xmlPullParserFactory.setNamespaceAware(true);
            
            activeUploads = new HashSet<String>();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    /**
     * Base stage: run sends the request built by createRequest, treats any status other than 200
     * as failure, and then hands the response to the two handler hooks that subclasses override to
     * start the next stage.
     */
    public class HttpRequestRunnable implements Runnable {
        Video video;
        String url;
        
        HttpRequestRunnable() {}
        
        HttpRequestRunnable(Video video, String url) {
            this.video = video;
            this.url = url;
        }
        
        /**
         * Each run builds its own DefaultHttpClient, so no connection state is shared between
         * stages.
         */
        public void run() {
            HttpClient httpClient = new DefaultHttpClient();
            
            try {
                // createRequest is called here on the stage thread; for S3 stages this is when the
                // Date header and signature are made, just before sending.
                HttpResponse response = httpClient.execute(createRequest());
                
                StatusLine statusLine = response.getStatusLine();

                int statusCode = statusLine.getStatusCode();
                                
                HttpEntity responseEntity = response.getEntity();
                // The body is read in full before the status check, so it can be logged on error;
                // handleResponse therefore sees a response whose body has already been read and
                // can use only its status and headers.
                String responseString = EntityUtils.toString(responseEntity);
                
                // A non-200 status is turned into an exception so that it takes the same failure
                // and retry path as an I/O error.
                if (statusCode != HttpStatus.SC_OK) {
                    System.out.println("Error: " + statusLine.toString());
                    System.out.println("response string: " + responseString);
                    throw new Exception();
                }
                                
                // handleResponse runs before handleResponseString; stages that read headers, such
                // as the part upload that reads the ETag, override this one.
                handleResponse(response);

                // A null body skips handleResponseString, so stages that start their next thread
                // from the body do not go on.
                if (responseString == null)
                    return;
                
                handleResponseString(responseString);
            } catch (Exception e) {
                                        
                // Only failures thrown by the request and the checks above land here; the handler
                // hooks catch their own exceptions.
                e.printStackTrace();
    
                try {
                    // uploadStatus still shows the last stage that succeeded, so the switch picks
                    // the analytics event for the step that failed: before credentials, the
                    // thumbnail, the video parts, or the final backend call; other statuses send
                    // no event.
                    switch (video.uploadStatus) {
                        case KC_UPLOAD_READY:
                        case KC_UPLOAD_STARTED:
                            JSONObject props = new JSONObject();
            
                            props.put("Reason", "Invalid Amazon Credentials");
                            props.put("Video Id", video.metadataLocation);
                            
                            NorratiaAnalytics.sharedInstance().track("UploadFailed", props, KC_ANALYTICS_TYPE.KC_ANALYTICS_SHARING);
                            break;
                                        
                        case KC_UPLOAD_S3_CREDENTIALS:
                            JSONObject props2 = new JSONObject();
            
                            props2.put("Reason", "Amazon Exception");
                            props2.put("Video Id", video.metadataLocation);
            
                            NorratiaAnalytics.sharedInstance().track("ThumbnailUploadFailed", props2, KC_ANALYTICS_TYPE.KC_ANALYTICS_SHARING);
                            break;
                                        
                        case KC_UPLOAD_S3_THUMBNAIL:
                            JSONObject props3 = new JSONObject();
                                            
                            props3.put("Reason", "Amazon Error");
                            props3.put("Video Id", video.metadataLocation);
                                            
                            NorratiaAnalytics.sharedInstance().track("UploadFailed", props3, KC_ANALYTICS_TYPE.KC_ANALYTICS_SHARING);
                            break;
                                        
                        case KC_UPLOAD_S3_UPLOADED:
                            JSONObject props4 = new JSONObject();
                                        
                            props4.put("Video Id", video.metadataLocation);
                                        
                            NorratiaAnalytics.sharedInstance().track("UploadCompletedHttpPostFailed", props4, KC_ANALYTICS_TYPE.KC_ANALYTICS_SHARING);
                            break;
                    }
                } catch (Exception typesUnderstoodException) {}
        
                // Resetting to KC_UPLOAD_READY lets the next startUpload pass its ordinal check
                // instead of returning early.
                video.uploadStatus = VideoUploadStatus.KC_UPLOAD_READY;
                video.uploadRetryCount++;
                
                // The failure that raises the count above 3 reports onUploadFailed and stops; if
                // the count starts at 0, that allows three retries.
                if (video.uploadRetryCount > 3) {
                    video.listener.onUploadFailed(video);
                    return;
                }
                
                // Retries with the Sharer of the latest startUpload on this Uploader, not a Sharer
                // held by this stage.
                video.upload(Uploader.this.sharer);
            }
        }
        
        /**
         * Builds a JSON POST whose body comes from assembleJSON; if anything throws, the request
         * is returned as far as it got, or null if the HttpPost itself could not be made.
         */
        public HttpEntityEnclosingRequestBase createRequest() {
            HttpPost request = null;
            try {
                request = new HttpPost(url);
                request.setHeader("Content-Type", "application/json");
                StringEntity paramEntity = new StringEntity(assembleJSON(video));
                request.setEntity(paramEntity);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return request;
        }

        /**
         * Default body for stages that post to the backend without parameters; subclasses override
         * it.
         */
        protected String assembleJSON(Video video) {
            return "{}";
        }
        
        public void handleResponseString(String responseString) {}
        public void handleResponse(HttpResponse response) {}
    }

    /**
     * First stage: posts the developer credentials, device info and share settings to the backend
     * and stores the ids and bucket names it sends back on the video.
     */
    public class RequestVideoId extends HttpRequestRunnable 
    {
        public static final String PREFS_NAME = "NorratiaPrefs";
    
        private Uploader uploader = Uploader.this;
        private Sharer sharer;
    
	    /**
	     * Keeps its own reference to the Sharer passed in, which assembleJSON reads for the
	     * message and the share targets.
	     */
	    RequestVideoId(Video video, String url, Sharer sharer) {
	        super(video, url);
            this.sharer = sharer;
	    }
    
        public void run() {
            // A video id left from an earlier attempt means the backend step already succeeded, so
            // the chain jumps to fetching S3 credentials.
            if (video.metadataLocation != null) {
                Thread t = new Thread(uploader.new RequestS3Creds(video));
                t.start();
                return;
            }
            
            super.run();
        }
    
	    @Override
	    protected String assembleJSON(Video video) {
	        // Stays empty if building the JSON throws, in which case the request goes out with an
	        // empty body.
	        String data = "";
        
    	    try {
    	        JSONObject param = new JSONObject();
    	        param.put("developer_key", uploader.developerKey);
    	        param.put("developer_secret", uploader.developerSecret);
                param.put("sdk_version", Norratia.version());
                param.put("platform", "Android");
    	        param.put("platform_version", Build.VERSION.RELEASE);
    	        param.put("platform_api_level", Build.VERSION.SDK_INT);
            
                JSONObject video_params = new JSONObject();
            
                // Each value is put under its key; with org.json a null value removes the key
                // instead of writing null.
                video_params.put("title", video.youtubeTitle);
                video_params.put("message", sharer.description);
                video_params.put("description", video.youtubeDescription);
                video_params.put("facebook_description", video.facebookDescription);
                video_params.put("twitter_description", video.twitterDescription);
                video_params.put("keywords", video.youtubeKeywords);
                video_params.put("level", video.level);
                video_params.put("score", video.score);
                // developer_metadata is sent as a string made by metadata.toString(), not as a
                // nested object.
                video_params.put("developer_metadata", video.metadata.toString());
                
                Norratia.Logger.verbose("Starting to upload video with title: " + video.youtubeTitle);
                                	        
        	    video_params.put("has_live_voice_overlay", false);
        	    video_params.put("video_duration", video.durationSeconds);
            
                JSONObject shareOn = new JSONObject();
            
                // Each flag is true only when networkNames holds that exact name, so a name
                // spelled any other way gives false.
                shareOn.put("facebook", sharer.networkNames.contains("Facebook"));
                shareOn.put("twitter", sharer.networkNames.contains("Twitter"));
                shareOn.put("youtube", sharer.networkNames.contains("YouTube"));
                shareOn.put("email", sharer.networkNames.contains("Email"));
            
                video_params.put("share_on", shareOn);
            
                param.put("video_params", video_params);
                            
                data = param.toString();
    	    } catch (Exception e) {
    	        data = "";
    	        e.printStackTrace();
    	    }
    	    
    	    return data;
	    }

        @Override
        public void handleResponseString(String responseString) {
            try {
                // getString throws if any key is missing; the exception is caught below, and the
                // chain stops without the retry in run.
                JSONObject res = new JSONObject(responseString);

                // The reply fields go into the video fields as named here: video_bucket_name into
                // metadataLanguage and thumbnail_bucket_name into metadataSource, which the S3
                // stages later use as bucket names, and video_id into metadataLocation, which they
                // use as the object key.
                video.metadataCategory = res.getString("added_at");
                video.metadataTag = res.getString("app_id");
                video.metadataLocation = res.getString("video_id");
                video.metadataLanguage = res.getString("video_bucket_name");
                video.metadataAuthor = res.getString("thumbnail_url");
                video.metadataSource = res.getString("thumbnail_bucket_name");
                video.youtubeTitle = res.getString("title");
                video.metadataRegion = res.getString("video_url");
                video.metadataGenre = res.getString("app_name");

                // The listener is told before the credentials thread starts, so it sees the new
                // ids while the S3 work is still ahead.
                if (video.listener != null) 
                    video.listener.onVideoInfoReceived(video);
                
                Thread t = new Thread(uploader.new RequestS3Creds(video));
                t.start();
                
            } catch(Exception e) {
                e.printStackTrace();
            }                       
        }
    }
    
    /**
     * Gets temporary S3 credentials (secret key, access key, session token) from the backend and
     * passes them to the thumbnail stage.
     */
    public class RequestS3Creds extends HttpRequestRunnable
    {
        private Uploader uploader = Uploader.this;

        RequestS3Creds(Video video) {
            // Uses the inherited POST with the default "{}" body.
            super(video, NorratiaSettings.getServerUrl("https://www.videoshare.example/api/auth/sts/"));
        }

        @Override
        public void handleResponseString(String responseString) {
            try {
                JSONObject res = new JSONObject(responseString);

                String secret_key = res.getString("secret_key");
                String access_key = res.getString("access_key");
                String session_token = res.getString("session_token");
                
                // Marked before the thumbnail thread starts, so a thumbnail failure is reported
                // under the KC_UPLOAD_S3_CREDENTIALS case.
                video.uploadStatus = VideoUploadStatus.KC_UPLOAD_S3_CREDENTIALS;
                
                Thread t = new Thread(uploader.new UploadThumbnailToS3(video, secret_key, access_key, session_token));
                t.start();
                
            } catch(Exception e) {
                e.printStackTrace();
            }                       
        }
    }
        
    /**
     * Base for the S3 stages: it signs each request with the temporary credentials, sets the S3
     * headers, and lets subclasses attach a body through addEntity.
     */
    public class UploadToS3 extends HttpRequestRunnable
    {
        String secretKey;
        String accessKey;
        String sessionToken;
        private String method;
        private String contentType;
        private String suffix;
        String bucketName;
        String videoId;
        
        /**
         * 10 × 524288 = 5,242,880 bytes per part; every part but the last has exactly this size,
         * and the last carries the rest.
         */
        protected static final long genericPartSize = 10 * 524288;
        
        /**
         * Uses the no-argument super constructor and sets the inherited video and url fields
         * directly.
         */
        UploadToS3(Video video, String url, String secret_key, String access_key, String session_token, String method, String contentType, String suffix) {
            super();
            
            this.video = video;
            // The URL is passed through the settings helper like the backend URLs are.
            this.url = NorratiaSettings.getServerUrl(url);
            
            this.secretKey = secret_key;
            this.accessKey = access_key;
            this.sessionToken = session_token;
                        
            this.method = method;
            this.contentType = contentType;
            this.suffix = suffix;
            
            // By default the signed resource is the video bucket and video id; the thumbnail stage
            // overrides both.
            this.bucketName = video.metadataLanguage;
            this.videoId = video.metadataLocation;
        }
        
        /**
         * Makes the Date header in GMT with US locale, so the day and month names are English
         * whatever the device locale; the same string is signed, so the header and the signature
         * must come from one call.
         */
        protected String makeDateString() {
            TimeZone timeZone = TimeZone.getTimeZone("GMT");
            Calendar calendar = Calendar.getInstance(timeZone);
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss z", Locale.US);
            simpleDateFormat.setTimeZone(timeZone);
            return simpleDateFormat.format(calendar.getTime());
        }
        
        // Signs the request for S3 with HMAC-SHA1 over the canonical request description
        protected String makeSignature(String dateString) {
            String signature = "";
            
            // Follows the S3 signature version 2 layout: verb, empty Content-MD5, content type,
            // date, the security token as the only x-amz header, then the resource as /bucket/key.
            String StringToSign = method+"\n\n"+contentType+"\n"+dateString+"\nx-amz-security-token:"+sessionToken+"\n/"+bucketName+"/"+videoId;
            // The subresource query, for example "uploads" or "partNumber=2&uploadId=…", becomes
            // part of the signed resource; the thumbnail PUT passes "" and signs none.
            if (suffix != null && !suffix.equals(""))
                StringToSign += "?"+suffix;
            
            // getBytes() uses the platform default charset for both the key and the string to
            // sign.
            SecretKeySpec signingKey = new SecretKeySpec(secretKey.getBytes(), "HmacSHA1");
 
            try {
                Mac mac = Mac.getInstance("HmacSHA1");
                mac.init(signingKey);
 
                byte[] rawHmac = mac.doFinal(StringToSign.getBytes());
 
                // If signing throws, the signature stays empty and the request still goes out.
                signature = Base64.encodeToString(rawHmac, Base64.NO_WRAP);
                
            } catch (Exception e) {
                e.printStackTrace();
            }
                        
            return signature;
        }
        
        public HttpEntityEnclosingRequestBase createRequest() {
                        
            String date = makeDateString();
            String signature = makeSignature(date);
                                    
            HttpEntityEnclosingRequestBase request = null;
            
            // PUT is used for the thumbnail and the parts; POST is used to start and to complete
            // the multipart upload.
            if (method == "PUT")
                request = new HttpPut(url);
            else
                request = new HttpPost(url);
        
            // Every header value here must match the string that makeSignature signed, in
            // particular Content-Type and the security token.
            request.addHeader("Authorization", "AWS "+accessKey+":"+signature);
            request.addHeader("User-Agent", "");
            request.addHeader("Date", date);
            // Virtual-hosted form: the bucket is in the host name, while the signed resource lists
            // it in the path.
            request.addHeader("Host", bucketName+".s3.amazonaws.com");
            request.addHeader("Content-Type", contentType);
            request.addHeader("x-amz-security-token", sessionToken);

            // Called last so that subclasses can attach the body after all headers are set.
            addEntity(request);
    
            return request;
        }
        
        /**
         * Default adds no body; the start-multipart POST uses this default.
         */
        void addEntity(HttpEntityEnclosingRequestBase request) {
        }
    }
    
    /**
     * PUTs the JPEG thumbnail into the thumbnail bucket under the video id plus "-thumbnail", then
     * starts the multipart video upload.
     */
    public class UploadThumbnailToS3 extends UploadToS3 
    {
        private Uploader uploader = Uploader.this;
        
    	UploadThumbnailToS3(Video video, String secret_key, String access_key, String session_token)
    	{
    	    // The empty suffix leaves the signed resource with no query string.
    	    super(video, "https://"+video.metadataSource+".s3.amazonaws.com/"+video.metadataLocation+"-thumbnail", secret_key, access_key, session_token, "PUT", "image/jpg", "");
    	    
            // Replaces the defaults from the base constructor so that the signed resource is the
            // thumbnail bucket and key, matching the URL above.
            this.bucketName = video.metadataSource;
            this.videoId = video.metadataLocation+"-thumbnail";
    	}
    	
        public void run() {
            // A thumbnail sent on an earlier attempt is not sent again; the chain goes straight to
            // starting the multipart upload.
            if (video.thumbnailUploaded) {
                video.uploadStatus = VideoUploadStatus.KC_UPLOAD_S3_THUMBNAIL;
                        
                Thread t = new Thread(uploader.new StartUploadToS3(video, secretKey, accessKey, sessionToken));
                t.start();
                        
                return;
            }
                    
            super.run();
        }
        
    	/**
    	 * Streams the whole thumbnail file as the PUT body.
    	 */
    	protected void addEntity(HttpEntityEnclosingRequestBase request) {
            File f = video.getThumbnailFile();
            FileEntity fileEntity = new FileEntity(f, "image/jpg");
            request.setEntity(fileEntity);
    	}
    	
    	/**
    	 * Handles success here, not in handleResponseString, because an S3 PUT reply can have an
    	 * empty body; marking thumbnailUploaded lets retries skip this step.
    	 */
    	@Override
        public void handleResponse(HttpResponse response) {
            video.thumbnailUploaded = true;
            video.uploadStatus = VideoUploadStatus.KC_UPLOAD_S3_THUMBNAIL;
            
            Thread t = new Thread(uploader.new StartUploadToS3(video, secretKey, accessKey, sessionToken));
            t.start();
    	}
    }
    
    /**
     * Starts an S3 multipart upload for the video, or picks up an earlier one from the video's
     * upload id and part count.
     */
    public class StartUploadToS3 extends UploadToS3 
    {
    	private Uploader uploader = Uploader.this;
    	
    	StartUploadToS3(Video video, String secret_key, String access_key, String session_token)
    	{
            // The "uploads" suffix puts the ?uploads subresource into the signature, matching the
            // URL.
            super(video, "https://"+video.metadataLanguage+".s3.amazonaws.com/"+video.metadataLocation+"?uploads", secret_key, access_key, session_token, "POST", "video/mp4", "uploads");
    	}
    	
    	public void run() {
            // Resuming needs both a part count and an upload id from an earlier attempt; without
            // them a new multipart upload is started.
            if (video.uploadedPart > 0 && video.uploadId != null) {
                File f = video.getVideoFile();
                long fileLength = f.length();
                String[] etags = video.etags;
                
                Thread t;
                // If every part was sent, only the completion is left; otherwise the next part
                // after the last one sent is uploaded, using the etags kept on the video.
                if (video.uploadedPart >= etags.length)
                    t = new Thread(uploader.new FinishUploadToS3(video, secretKey, accessKey, sessionToken, video.uploadId, etags));
                else
                    t = new Thread(uploader.new UploadPartToS3(video, secretKey, accessKey, sessionToken, video.uploadId, video.uploadedPart + 1, etags));
                t.start();

                return;
            }
    	        
            super.run();
    	}
    	
    	@Override
        public void handleResponseString(String responseString) {
    	    try {
                XmlPullParser xpp = xmlPullParserFactory.newPullParser();

                xpp.setInput(new StringReader(responseString));
                int eventType = xpp.getEventType();
                
                // Tracks whether the parser is inside an UploadId element, so only that element's
                // text is kept.
                boolean inUploadId = false;
                String uploadId = "";
                
                while (eventType != XmlPullParser.END_DOCUMENT) {
                    if (eventType == XmlPullParser.START_DOCUMENT) {
                        
                    } else if (eventType == XmlPullParser.START_TAG) {
                        String name = xpp.getName();
                        
                        if (name.equals("UploadId"))
                            inUploadId = true;
                    } else if (eventType == XmlPullParser.END_TAG) {
                        // Any end tag clears the flag, so text after </UploadId> is ignored.
                        inUploadId = false;
                    } else if (eventType == XmlPullParser.TEXT) {
                        if (inUploadId) {
                            uploadId = xpp.getText();
                        }
                    }
                    eventType = xpp.next();
                }
                
                // With no UploadId in the reply the chain stops here with no failure handling.
                if (uploadId == null || uploadId.equals(""))
                    return;
                
                File f = video.getVideoFile();
                long fileLength = f.length();
                // Rounds up: a 12,000,000 byte file gives 2 whole parts and 1,514,240 bytes left,
                // so uploadParts becomes 3.
                int uploadParts = (int) (fileLength / genericPartSize);
                if (fileLength > uploadParts * genericPartSize)
                    uploadParts++;

                // The local array travels along the part threads and decides when all parts are
                // done; video.etags is a separate array of the same length that is filled in
                // alongside it so a later attempt can resume.
                String[] etags = new String[uploadParts];

                // Stored before the first part so that resuming after a failure finds the upload
                // id and an etag slot for each part.
                video.etags = new String[uploadParts];
                video.uploadId = uploadId;

                // S3 part numbers start at 1.
                Thread t = new Thread(uploader.new UploadPartToS3(video, secretKey, accessKey, sessionToken, uploadId, 1, etags));
                t.start();

            } catch(Exception e) {
                e.printStackTrace();
            }    	
    	}
    }
    
    /**
     * PUTs one slice of the video file as a numbered part, stores the ETag that S3 returns, and
     * starts either the next missing part or the completion.
     */
    public class UploadPartToS3 extends UploadToS3 
    {
    	private Uploader uploader = Uploader.this;
    	private String uploadId;
    	private int partNumber;
    	private String[] etags;
        /**
         * Opened in addEntity and closed in handleResponse, so it stays open while the request is
         * sent.
         */
        private FileInputStream fileStream;
    	
    	UploadPartToS3(Video video, String secret_key, String access_key, String session_token, String uploadId, int partNumber, String[] etags)
    	{
            // The query string appears both in the URL and as the signed suffix, so the part
            // number and upload id are covered by the signature.
            super(video, "https://"+video.metadataLanguage+".s3.amazonaws.com/"+video.metadataLocation+"?partNumber="+partNumber+"&uploadId="+uploadId, secret_key, access_key, session_token, "PUT", "application/x-www-form-urlencoded; charset=utf-8", "partNumber="+partNumber+"&uploadId="+uploadId);
            this.uploadId = uploadId;
            this.partNumber = partNumber;
            this.etags = etags;
        }
    	    	
    	/**
    	 * Opens the file, skips to the start of this part, and hands the stream over with a fixed
    	 * length so that only this part's bytes are sent.
    	 */
    	protected void addEntity(HttpEntityEnclosingRequestBase request) {
            File f = video.getVideoFile();
            
            try {
                fileStream = new FileInputStream(f);
            
                // The channel size is the file length in bytes.
                long size = fileStream.getChannel().size();
                // Part 1 starts at offset 0 and part n at (n−1) × 5,242,880; for part 3 that is
                // 10,485,760.
                long start = (partNumber - 1) * genericPartSize;
                // Capped at one part size; for the 12,000,000 byte example, part 3 gets 12,000,000
                // − 10,485,760 = 1,514,240 bytes.
                long servedSize = size - start;
                if (servedSize > genericPartSize)
                    servedSize = genericPartSize;
                
                // skipped counts how far the stream has moved; attemptCount limits the loop to 100
                // calls of skip.
                int skipped = 0;
                int attemptCount = 0;
                
                // skip() may move less than asked, so retry a bounded number of times
                while (skipped < start && attemptCount < 100) {
                    long currentSkip = fileStream.skip(start - skipped);
                    skipped += currentSkip;
                    attemptCount++;
                }
            
                // The declared length limits the body to this part's bytes, even though the stream
                // goes on to the end of the file.
                InputStreamEntity fileEntity = new InputStreamEntity(fileStream, servedSize);
                
                request.setEntity(fileEntity);
            } catch (Exception e) {
                e.printStackTrace();
            }
    	}
    	
    	/**
    	 * Part progress is handled in handleResponse from the ETag header, so the body is ignored.
    	 */
    	@Override
        public void handleResponseString(String responseString) {
    	}
    	
    	@Override
        public void handleResponse(HttpResponse response) {
    	    try {
    	        // Closed first, because the part's bytes have been sent by the time a 200 reply
    	        // arrives.
    	        fileStream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
    	    
    	    String etag = null;
    	    // Reads only the first ETag header; with none, the method returns and the chain stops.
    	    Header[] etagHeaders = response.getHeaders("etag");
    	    
    	    if (etagHeaders.length > 0)
    	        etag = etagHeaders[0].getValue();
    	    
    	    if (etag == null)
    	        return;
    	        
    	    // Part numbers start at 1, so part n fills slot n−1.
    	    etags[partNumber - 1] = etag;
    	    
    	    int partCheckNumber;
    	    
    	    // Looks for the first slot still empty; after part 1 of 3 the array is [e1, null,
    	    // null], so partCheckNumber ends at 1.
    	    for (partCheckNumber = 0; partCheckNumber < etags.length; partCheckNumber++) {
    	        if (etags[partCheckNumber] == null)
    	            break;
    	    }
    	    
    	    // Saved on the video so that a restart through StartUploadToS3 can carry on after this
    	    // part.
    	    video.etags[partNumber - 1] = etag;
    	    video.uploadedPart = partNumber;
    	    
    	    // The search reaching the end means every part has an ETag, so the upload can be
    	    // completed.
    	    if (partCheckNumber == etags.length) {
                Thread t = new Thread(uploader.new FinishUploadToS3(video, secretKey, accessKey, sessionToken, uploadId, etags));
                t.start();
    	        
    	        return;
    	    }
    	    
            // Sends the first missing part next: partCheckNumber 1 gives part 2.
            Thread t = new Thread(uploader.new UploadPartToS3(video, secretKey, accessKey, sessionToken, uploadId, partCheckNumber + 1, etags));
            t.start();
    	}
    }

    /**
     * Posts the CompleteMultipartUpload XML listing every part's number and ETag, then moves on to
     * telling the backend.
     */
    public class FinishUploadToS3 extends UploadToS3 
    {
        private Uploader uploader = Uploader.this;
    	
    	private String requestBody;
    	
    	FinishUploadToS3(Video video, String secret_key, String access_key, String session_token, String uploadId, String[] etags)
    	{
            super(video, "https://"+video.metadataLanguage+".s3.amazonaws.com/"+video.metadataLocation+"?uploadId="+uploadId, secret_key, access_key, session_token, "POST", "text/xml", "uploadId="+uploadId);
            
            // The body is built once in the constructor; it needs an ETag in every slot, which
            // both callers ensure.
            requestBody = "<CompleteMultipartUpload>\n";
            
            // Parts are listed in ascending order from 1, matching the array slots from 0.
            for (int i = 0; i < etags.length; i++) {
                requestBody += "<Part><PartNumber>"+(i + 1)+"</PartNumber>\n";
                requestBody += "<ETag>"+etags[i]+"</ETag></Part>\n";
            }
            
            requestBody += "</CompleteMultipartUpload>";
    	}
    	    	
    	/**
    	 * The XML body is set after the signed headers; its bytes are not part of the signature.
    	 */
    	void addEntity(HttpEntityEnclosingRequestBase request) {
    	    try {
                StringEntity requestEntity = new StringEntity(requestBody);
                request.setEntity(requestEntity);
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
    	}
    	
    	@Override
        public void handleResponse(HttpResponse response) {
    	}
    	
    	/**
    	 * Success is handled from the body; after a 200 it records the S3 upload as done and
    	 * starts the final backend call.
    	 */
    	@Override
        public void handleResponseString(String responseString) {
            JSONObject props = new JSONObject();
                        
            try {
                // Under org.json, putting null removes the key, so the event carries no Reason.
                props.put("Reason", null);
                props.put("Video Id", video.metadataLocation);
            } catch (Exception e) {}
            
            NorratiaAnalytics.sharedInstance().track("UploadSucceeded", props, KC_ANALYTICS_TYPE.KC_ANALYTICS_SHARING);
                        
            // Set before the next thread starts, so if the backend call fails the failure handler
            // logs UploadCompletedHttpPostFailed.
            video.uploadStatus = VideoUploadStatus.KC_UPLOAD_S3_UPLOADED;
            
            Thread t = new Thread(uploader.new InformNorratiaUploadFinished(video));
            t.start();
    	}
    }
    
    /**
     * Last stage: posts the finished upload's ids, bucket names and share texts to the backend,
     * then marks the video completed.
     */
    public class InformNorratiaUploadFinished extends HttpRequestRunnable 
    {
    	private Uploader uploader = Uploader.this;
    	
    	InformNorratiaUploadFinished(Video video)
    	{
    	    // Uses the settings helper for the URL, as the other backend stages do.
    	    super(video, NorratiaSettings.getServerUrl("https://www.videoshare.example/api/video/upload/completed/"));
        }
        
        @Override
        protected String assembleJSON(Video video) {
            String data = "";
            
        	try {
        	    JSONObject params = new JSONObject();
    
    	        params.put("developer_key", uploader.developerKey);
    	        params.put("developer_secret", uploader.developerSecret);
        	    params.put("video_bucket_name", video.metadataLanguage);
        	    params.put("thumbnail_bucket_name", video.metadataSource);
        	    params.put("video_id", video.metadataLocation);
    	        // has_voice_enabled is sent as the number 0 and is_reshare as false.
    	        params.put("has_voice_enabled", 0);
    	        params.put("youtube_title", video.youtubeTitle);
    	        params.put("youtube_description", video.youtubeDescription);
    	        params.put("app_name", video.metadataGenre);
    	        params.put("youtube_keywords", video.youtubeKeywords);
                params.put("is_reshare", false);
                // Sends the stored YouTube token when one exists; a null value leaves access_token
                // out of the JSON.
                params.put("access_token", YouTubeService.getStoredToken() == null ? null : YouTubeService.getStoredToken().getToken());
                
                data = params.toString();
    
            } catch (Exception e) {
                e.printStackTrace();
            }
            
            return data;
        }
        
        @Override
        public void handleResponseString(String responseString) {
            // Set on every 200 reply; the remaining steps depend on whether a listener is
            // attached.
            video.uploadStatus = VideoUploadStatus.KC_UPLOAD_POST_S3_POST;            

            // Without a listener the session stays in activeUploads and the status stays
            // KC_UPLOAD_POST_S3_POST; with one, the session is removed before the completed status
            // and the callback.
            if (video.listener != null) {
                synchronized (activeUploads) {
                    activeUploads.remove(video.sessionId);
                }
                                
                video.uploadStatus = VideoUploadStatus.KC_UPLOAD_COMPLETED;
                video.listener.onUploadCompleted(video);
            }                       
        }
    }
}

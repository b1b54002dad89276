/*
 * Uploads a recorded video and its thumbnail to Amazon S3 as a chain of background steps, each
 * running on its own thread and starting the next one when it succeeds. The steps run in this
 * order: get a video id from the app's API, fetch temporary S3 credentials, upload the thumbnail,
 * open a multipart upload, send the video in 5 MiB parts, complete the multipart upload, then tell
 * the API the upload finished. All steps share the mutable Video object, which records status,
 * retry count, upload id, part etags and the last finished part so an interrupted upload can
 * resume. A static set of video ids, guarded by its own monitor, tracks which uploads are in
 * flight. Any step that fails goes through BaseUploadRequest.run, which retries up to a limit or
 * reports failure.
 */
package com.norratia.android;

import android.app.Activity;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.util.Base64;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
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

final class VideoUploader {
    /**
     * Shared by every instance and every upload thread, keyed by Video.id (not videoId); every
     * access locks the set itself.
     */
    private static Set<String> uploadingIds;
    /**
     * Created once in the static block with namespace awareness on;
     * InitiateMultipartRequest.onResponse asks it for a new parser for each response.
     */
    private static XmlPullParserFactory xmlParserFactory;
    
    /**
     * Neither argument is stored; all upload state lives in the Video object and the static
     * fields.
     */
    VideoUploader(String videoUrl, String mediaId) {
    }
    
    /**
     * Static so callers can ask about any video without an uploader instance; it reads the same
     * set that upload() and the request threads change.
     */
    static boolean isUploading(String videoId) {
        synchronized (VideoUploader.uploadingIds) {
            return uploadingIds.contains(videoId);
        }
    }
    
    /**
     * Locks only this uploader instance; the network work runs on a new thread, so the lock is
     * held just for the status check and setup.
     */
    final void upload(final Activity activity, final Video incompleteVideo, final ShareRequest shareRequest) {
        synchronized (this) {
            // A video already at or past KC_UPLOAD_STARTED is never restarted here; only a
            // completed one gets a callback, and any status in between leaves the call doing
            // nothing.
            if (incompleteVideo.uploadStatus.ordinal() >= Video.UploadStatus.KC_UPLOAD_STARTED.ordinal()) {
                if (incompleteVideo.uploadStatus.ordinal() == Video.UploadStatus.KC_UPLOAD_COMPLETED.ordinal() && incompleteVideo.listener != null) {
                    incompleteVideo.listener.onUploadCompleted(incompleteVideo);
                }
            }
            else {
                // Registered before the connectivity check, so isUploading reports true as soon as
                // an upload is requested. The id is removed when the final step completes with a
                // listener set, or when the upload fails.
                synchronized (VideoUploader.uploadingIds) {
                    uploadingIds.add(incompleteVideo.id);
                }
                // "connectivity" is the value of Context.CONNECTIVITY_SERVICE.
                final ConnectivityManager systemService = (ConnectivityManager)activity.getSystemService("connectivity");
                final NetworkInfo activeNetworkInfo = systemService.getActiveNetworkInfo();
                // A null NetworkInfo means there is no active network, which counts as offline
                // just like a network that is neither connected nor connecting.
                boolean boolean1 = false;
                if (activeNetworkInfo != null) {
                    if (activeNetworkInfo.isConnectedOrConnecting()) {
                        boolean1 = true;
                    }
                }
                if (!boolean1) {
                    synchronized (VideoUploader.uploadingIds) {
                        uploadingIds.remove(incompleteVideo.id);
                    }
                    // Reports the failure by videoId, while the in-flight set is keyed by id.
                    Norratia.notifyVideoFinishedUploading(incompleteVideo.videoId, false);
                    if (incompleteVideo.listener != null) {
                        incompleteVideo.listener.onUploadFailed(incompleteVideo);
                    }
                }
                else {
                    // Type 1 is ConnectivityManager.TYPE_WIFI; any other connected type is
                    // reported as "WWAN".
                    final String networkStatus = (activeNetworkInfo.getType() == 1) ? "WiFi" : "WWAN";
                    final JSONObject jsonObject = new JSONObject();
                    try {
                        jsonObject.put("Network Status", networkStatus);
                        // The part count here is floor division: a 12 MiB file (12582912 bytes)
                        // gives 12582912 / 5242880 = 2.
                        final long length = incompleteVideo.getFile().length();
                        jsonObject.put("Upload Part Size", 5242880);
                        jsonObject.put("Number of Parts", (int)(length / 5242880L));
                        jsonObject.put("Attempt Number", incompleteVideo.uploadRetryCount);
                        jsonObject.put("Video Id", incompleteVideo.videoId);
                    }
                    catch (JSONException ex) {
                    }
                    // Set before the thread starts, so a second call to upload() for this video
                    // falls into the first branch and starts nothing.
                    incompleteVideo.uploadStatus = Video.UploadStatus.KC_UPLOAD_STARTED;
                    // First step of the chain; each later step is started by the one before it.
                    new Thread(new VideoIdRequest(incompleteVideo, shareRequest)).start();
                }
            }
        }
    }
    
    /**
     * Base step: run() sends the request from createRequest(), then calls handleResponse and
     * onResponse on a 200 reply. Subclasses override these hooks and start the next step's thread
     * from one of them.
     */
    public class BaseUploadRequest implements Runnable
    {
        Video video;
        String url;
        ShareRequest callback;
        
        BaseUploadRequest(final Video video, final String url, final ShareRequest callback) {
            this.video = video;
            this.url = url;
            this.callback = callback;
        }
        
        /**
         * Default request: POST to url with a JSON body from buildBody. If building the entity
         * throws, the post is returned without a body.
         */
        public HttpEntityEnclosingRequestBase createRequest() {
            HttpPost post = null;
            try {
                post = new HttpPost(this.url);
                post.setHeader("Content-Type", "application/json");
                post.setEntity(new StringEntity(this.buildBody(this.video).toString()));
            }
            catch (Exception ex) {
                ex.printStackTrace();
            }
            return post;
        }
        
        /**
         * Default body is an empty JSON object; StsCredentialsRequest sends exactly this.
         */
        protected JSONObject buildBody(final Video video) {
            return new JSONObject();
        }
        
        @Override
        public void run() {
            // A new client is made for every request; no connection state is shared between steps.
            final HttpClient client = new DefaultHttpClient();
            try {
                final HttpResponse execute = client.execute(this.createRequest());
                final StatusLine statusLine = execute.getStatusLine();
                final int statusCode = statusLine.getStatusCode();
                final HttpEntity entity = execute.getEntity();
                // The body is read before the status check so that an error reply can be logged in
                // full.
                final String stringUtf8 = EntityUtils.toString(entity);
                // Only 200 counts as success; any other status is turned into an exception so it
                // takes the same retry path as a network error.
                if (statusCode != 200) {
                    Norratia.Logger.error(statusLine.toString());
                    Norratia.Logger.error("response string: " + stringUtf8);
                    throw new Exception();
                }
                // handleResponse runs before onResponse. The thumbnail and part steps start the
                // next step from handleResponse, while the others start it from onResponse.
                this.handleResponse(execute);
                if (stringUtf8 != null) {
                    this.onResponse(stringUtf8);
                }
            }
            catch (Exception ex) {
                ex.printStackTrace();
                // Any failure in the request or in a hook that throws lands here. The retry count
                // lives on the Video, so it builds up across all steps and attempts: starting from
                // 0, failures 1 to 3 retry and the 4th (count 4 > 3) gives up.
                this.video.uploadStatus = Video.UploadStatus.KC_UPLOAD_READY;
                ++this.video.uploadRetryCount;
                if (this.video.uploadRetryCount > 3) {
                    synchronized (VideoUploader.uploadingIds) {
                        VideoUploader.uploadingIds.remove(this.video.id);
                    }
                    Norratia.notifyVideoFinishedUploading(this.video.videoId, false);
                    if (this.video.listener != null) {
                        this.video.listener.onUploadFailed(this.video);
                    }
                    return;
                }
                // Hands the video back to its own upload method to start again; the stored
                // uploadId, uploadedPart, etags and thumbnailUploaded let later steps skip work
                // already done.
                this.video.upload(null);
            }
        }
        
        /**
         * Hook for the body text; called only for a 200 reply.
         */
        public void onResponse(final String s) {
        }
        
        /**
         * Hook for the raw response; called before onResponse.
         */
        public void handleResponse(final HttpResponse httpResponse) {
        }
    }
    
    /**
     * Base for steps that talk to S3 directly, signing each request with the temporary credentials
     * passed in.
     */
    public class SignedS3Request extends BaseUploadRequest
    {
        String bucket;
        private String contentType;
        String key;
        private String method;
        private String query;
        String secretKey;
        String accessKey;
        String sessionToken;
        
        SignedS3Request(final Video video, final String s, final ShareRequest shareRequest, final String secretKey, final String accessKey, final String sessionToken, final String method, final String contentType, final String query) {
            super(video, s, shareRequest);
            this.secretKey = secretKey;
            this.accessKey = accessKey;
            this.sessionToken = sessionToken;
            this.method = method;
            this.contentType = contentType;
            this.query = query;
            // Bucket and key default to the video object; ThumbnailUploadRequest replaces them
            // after this constructor runs, which works because signing happens later in
            // createRequest.
            this.bucket = this.video.videoBucketName;
            this.key = this.video.videoId;
        }
        
        // AWS signature version 2: HMAC-SHA1 over the canonical request string
        private String sign(final String str) {
            String s = "";
            // Lines in order: method, an empty Content-MD5, content type, the date, the
            // security-token header, then the resource /bucket/key. The date passed in must be the
            // same string sent in the Date header, or the signature will not match.
            String string = this.method + "\n" + "" + "\n" + this.contentType + "\n" + str + "\n" + "x-amz-security-token" + ":" + this.sessionToken + "\n" + "/" + this.bucket + "/" + this.key;
            // Only a non-empty query is appended: the thumbnail PUT passes "" and signs just
            // /bucket/key, while the multipart start signs /bucket/key?uploads.
            if (this.query != null && !this.query.equals("")) {
                string += "?" + this.query;
            }
            final SecretKeySpec secretKeySpec = new SecretKeySpec(this.secretKey.getBytes(), "HmacSHA1");
            try {
                final Mac instance = Mac.getInstance("HmacSHA1");
                instance.init(secretKeySpec);
                // Flag 2 is Base64.NO_WRAP, so the signature has no line break and fits in a
                // single header value. If the HMAC fails, the empty string set above is returned.
                s = Base64.encodeToString(instance.doFinal(string.getBytes()), 2);
            }
            catch (Exception ex) {
                ex.printStackTrace();
            }
            return s;
        }
        
        @Override
        public final HttpEntityEnclosingRequestBase createRequest() {
            final TimeZone timeZone = TimeZone.getTimeZone("GMT");
            final Calendar instance = Calendar.getInstance(timeZone);
            // Locale.US keeps the day and month names in English, and the GMT zone makes the
            // formatted time agree with the zone label in the string.
            final SimpleDateFormat simpleDateFormat = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss z", Locale.US);
            simpleDateFormat.setTimeZone(timeZone);
            final String format = simpleDateFormat.format(instance.getTime());
            // The formatted date is computed once and used both for the signature and for the Date
            // header below.
            final String sign = this.sign(format);
            HttpEntityEnclosingRequestBase httpEntityEnclosingRequestBase;
            // All callers pass literal "PUT" or "POST", so PUT steps get an HttpPut and every
            // other step an HttpPost.
            if (this.method == "PUT") {
                httpEntityEnclosingRequestBase = new HttpPut(this.url);
            }
            else {
                httpEntityEnclosingRequestBase = new HttpPost(this.url);
            }
            // Header format is "AWS " + access key + ":" + signature.
            httpEntityEnclosingRequestBase.addHeader("Authorization", "AWS " + this.accessKey + ":" + sign);
            httpEntityEnclosingRequestBase.addHeader("User-Agent", "");
            httpEntityEnclosingRequestBase.addHeader("Date", format);
            httpEntityEnclosingRequestBase.addHeader("Host", this.bucket + ".s3.amazonaws.com");
            httpEntityEnclosingRequestBase.addHeader("Content-Type", this.contentType);
            // The token appears both here and in the signed string, so both must use the same
            // sessionToken.
            httpEntityEnclosingRequestBase.addHeader("x-amz-security-token", this.sessionToken);
            // Body is attached last, after every header is set; subclasses supply it.
            this.attachBody(httpEntityEnclosingRequestBase);
            return httpEntityEnclosingRequestBase;
        }
        
        /**
         * Default adds no body.
         */
        void attachBody(final HttpEntityEnclosingRequestBase httpEntityEnclosingRequestBase) {
        }
    }
    
    /**
     * Asks the app's API to register the video and return its id, bucket names and URLs; it is
     * skipped when the video already has an id.
     */
    public final class VideoIdRequest extends BaseUploadRequest
    {
        VideoIdRequest(final Video video, final ShareRequest shareRequest) {
            // The url is unused because createRequest is overridden below.
            super(video, "", shareRequest);
        }
        
        @Override
        public final void run() {
            // A video that already has an id, from an earlier attempt, skips this request and goes
            // straight to fetching credentials.
            if (this.video.videoId == null) {
                super.run();
            }
            else {
                new Thread(VideoUploader.this.new StsCredentialsRequest(this.video, this.callback)).start();
            }
        }
        
        @Override
        public final HttpEntityEnclosingRequestBase createRequest() {
            HttpPost post = null;
            try {
                // Posts the JSON body to the "uploadParamsVideo" endpoint through ApiRequests.
                post = com.norratia.android.ApiRequests.createPost("uploadParamsVideo", this.buildBody(this.video));
            }
            catch (Exception ex) {
                Norratia.Logger.error("Error creating request for requesting a video id.");
                ex.printStackTrace();
            }
            return post;
        }
        
        @Override
        protected final JSONObject buildBody(final Video video) {
            final JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.put("platform", "Android");
                jsonObject.put("platform_version", Build.VERSION.RELEASE);
                jsonObject.put("platform_api_level", Build.VERSION.SDK_INT);
                final JSONObject jsonObject3 = new JSONObject();
                jsonObject3.put("title", video.title);
                jsonObject3.put("message", this.callback.message);
                jsonObject3.put("description", video.description);
                jsonObject3.put("facebook_description", video.facebookDescription);
                jsonObject3.put("twitter_description", video.twitterDescription);
                jsonObject3.put("keywords", video.keywords);
                jsonObject3.put("level", video.level);
                jsonObject3.put("score", video.score);
                // Stored as a string rather than a nested object.
                jsonObject3.put("developer_metadata", video.developerMetadata.toString());
                Norratia.Logger.verbose("Starting to upload video with title: " + video.title);
                jsonObject3.put("has_live_voice_overlay", false);
                jsonObject3.put("video_duration", video.videoDuration);
                final JSONObject jsonObject4 = new JSONObject();
                // Target names are lower-cased as keys, so "YouTube" becomes "youtube": true.
                for (final String target : this.callback.sharedTargets) {
                    jsonObject4.put(target.toLowerCase(Locale.ENGLISH), true);
                }
                jsonObject3.put("share_on", jsonObject4);
                jsonObject.put("video_params", jsonObject3);
            }
            catch (Exception ex) {
                ex.printStackTrace();
                return new JSONObject();
            }
            return jsonObject;
        }
        
        @Override
        public final void onResponse(final String s) {
            try {
                final JSONObject jsonObject = new JSONObject(s);
                this.video.addedAt = jsonObject.getString("added_at");
                this.video.appId = jsonObject.getString("app_id");
                this.video.videoId = jsonObject.getString("video_id");
                this.video.videoBucketName = jsonObject.getString("video_bucket_name");
                this.video.thumbnailUrl = jsonObject.getString("thumbnail_url");
                this.video.thumbnailBucketName = jsonObject.getString("thumbnail_bucket_name");
                this.video.title = jsonObject.getString("title");
                this.video.videoUrl = jsonObject.getString("video_url");
                this.video.appName = jsonObject.getString("app_name");
                // Fired only when a new id is fetched; a retry that skips this request does not
                // fire it again.
                if (this.video.listener != null) {
                    this.video.listener.onVideoIdReceived(this.video);
                }
                new Thread(VideoUploader.this.new StsCredentialsRequest(this.video, this.callback)).start();
            }
            catch (Exception ex) {
                ex.printStackTrace();
                // Thrown on to run(), which retries the upload or reports it failed.
                throw new RuntimeException(ex);
            }
        }
    }
    
    /**
     * Fetches temporary S3 credentials by POSTing an empty JSON object, using the base
     * createRequest and buildBody.
     */
    public final class StsCredentialsRequest extends BaseUploadRequest
    {
        @Override
        public final void onResponse(final String s) {
            try {
                final JSONObject jsonObject = new JSONObject(s);
                // The three credentials travel down the chain only through constructor arguments
                // and are never stored on the video, so every restart fetches fresh ones.
                final String string = jsonObject.getString("secret_key");
                final String string2 = jsonObject.getString("access_key");
                final String string3 = jsonObject.getString("session_token");
                // Marks progress past credentials; the next step is the thumbnail upload.
                this.video.uploadStatus = Video.UploadStatus.KC_UPLOAD_S3_CREDENTIALS;
                new Thread(VideoUploader.this.new ThumbnailUploadRequest(this.video, this.callback, string, string2, string3)).start();
            }
            catch (Exception ex) {
                ex.printStackTrace();
                throw new RuntimeException(ex);
            }
        }
        
        StsCredentialsRequest(final Video video, final ShareRequest shareRequest) {
            super(video, "https://www.uploads.example/api/auth/sts/", shareRequest);
        }
    }
    
    /**
     * PUTs the thumbnail JPEG to the thumbnail bucket under the key videoId + "-thumbnail".
     */
    public final class ThumbnailUploadRequest extends SignedS3Request
    {
        ThumbnailUploadRequest(final Video video, final ShareRequest shareRequest, final String secretKey, final String accessKey, final String sessionToken) {
            // Empty query, so the signed resource has no "?" part.
            super(video, "https://" + video.thumbnailBucketName + ".s3.amazonaws.com/" + video.videoId + "-thumbnail", shareRequest, secretKey, accessKey, sessionToken, "PUT", "image/jpg", "");
            this.bucket = video.thumbnailBucketName;
            this.key = video.videoId + "-thumbnail";
        }
        
        @Override
        public final void run() {
            // When an earlier attempt already uploaded the thumbnail, it moves straight on to the
            // multipart start without sending anything.
            if (this.video.thumbnailUploaded) {
                this.video.uploadStatus = Video.UploadStatus.KC_UPLOAD_S3_THUMBNAIL;
                new Thread(VideoUploader.this.new InitiateMultipartRequest(this.video, this.callback, this.secretKey, this.accessKey, this.sessionToken)).start();
            }
            else {
                super.run();
            }
        }
        
        @Override
        protected final void attachBody(final HttpEntityEnclosingRequestBase httpEntityEnclosingRequestBase) {
            // Streams the thumbnail file as the PUT body.
            httpEntityEnclosingRequestBase.setEntity(new FileEntity(this.video.getThumbnailFile(), "image/jpg"));
        }
        
        @Override
        public final void handleResponse(final HttpResponse httpResponse) {
            // Recorded on the video so that a retry of a later step does not upload the thumbnail
            // again.
            this.video.thumbnailUploaded = true;
            this.video.uploadStatus = Video.UploadStatus.KC_UPLOAD_S3_THUMBNAIL;
            new Thread(VideoUploader.this.new InitiateMultipartRequest(this.video, this.callback, this.secretKey, this.accessKey, this.sessionToken)).start();
        }
    }
    
    /**
     * Opens an S3 multipart upload for the video file, or resumes one stored on the video.
     */
    public final class InitiateMultipartRequest extends SignedS3Request
    {
        @Override
        public final void run() {
            // Sent on every run, including a resume.
            Norratia.notifyVideoWillBeginUploading(this.video.videoId, this.video.videoUrl);
            // Resume only when an upload id and at least one finished part are stored. The next
            // part is uploadedPart + 1 (or, once every part is stored, the upload is completed
            // directly), and the stored etags are reused so the completion body lists every part.
            if (this.video.uploadedPart <= 0 || this.video.uploadId == null) {
                super.run();
            }
            else {
                // resume after the last part that was uploaded
                final long length = this.video.getFile().length();
                // etags has one slot per part, so uploadedPart equal to its length means every
                // part is stored. For example, with 3 slots and uploadedPart 3, it completes
                // directly.
                if (this.video.uploadedPart >= this.video.etags.length) {
                    new Thread(VideoUploader.this.new CompleteMultipartRequest(this.video, this.callback, this.secretKey, this.accessKey, this.sessionToken, this.video.uploadId, this.video.etags)).start();
                }
                else {
                    // A resumed part starts with a byte count of 0, so progress reports count only
                    // the bytes sent since the resume.
                    new Thread(VideoUploader.this.new UploadPartRequest(this.video, this.callback, this.secretKey, this.accessKey, this.sessionToken, this.video.uploadId, this.video.uploadedPart + 1, this.video.etags, 0L)).start();
                }
            }
        }
        
        @Override
        public final void onResponse(final String s) {
            // s3 collects the text of the UploadId element; n is 1 only while the parser is inside
            // that element.
            String s3 = "";
            int n = 0;
            try {
                final XmlPullParser pullParser = VideoUploader.xmlParserFactory.newPullParser();
                pullParser.setInput(new StringReader(s));
                // Event codes are XmlPullParser constants: 0 START_DOCUMENT, 1 END_DOCUMENT, 2
                // START_TAG, 3 END_TAG, 4 TEXT.
                for (int i = pullParser.getEventType(); i != 1; i = pullParser.next()) {
                    if (i != 0) {
                        if (i == 2) {
                            if (pullParser.getName().equals("UploadId")) {
                                n = 1;
                            }
                        }
                        else if (i == 3) {
                            // Any end tag clears the flag, so text after </UploadId> is not
                            // captured.
                            n = 0;
                        }
                        else if (i == 4 && n != 0) {
                            s3 = pullParser.getText();
                        }
                    }
                }
                // With no UploadId in the reply, no part upload is started, and parse errors are
                // only logged here.
                if (s3 != null && !s3.equals("")) {
                    final long length = this.video.getFile().length();
                    // Part count rounds up: 12582912 bytes gives 2 whole parts, and since 12582912
                    // > 2 × 5242880 = 10485760 the count becomes 3.
                    int n2 = (int)(length / 5242880L);
                    if (length > n2 * 5242880L) {
                        ++n2;
                    }
                    // Two arrays of the same length: the local one travels with the part requests,
                    // and the video's copy survives a restart so a resume can rebuild the
                    // completion body.
                    final String[] etags = new String[n2];
                    this.video.etags = new String[n2];
                    // Saved on the video so that a later run can resume this same multipart
                    // upload.
                    this.video.uploadId = s3;
                    new Thread(VideoUploader.this.new UploadPartRequest(this.video, this.callback, this.secretKey, this.accessKey, this.sessionToken, s3, 1, etags, 0L)).start();
                }
            }
            catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        
        /**
         * The query "uploads" matches the "?uploads" in the URL, so the signed resource is
         * /bucket/videoId?uploads.
         */
        InitiateMultipartRequest(final Video video, final ShareRequest shareRequest, final String secretKey, final String accessKey, final String sessionToken) {
            super(video, "https://" + video.videoBucketName + ".s3.amazonaws.com/" + video.videoId + "?uploads", shareRequest, secretKey, accessKey, sessionToken, "POST", "video/mp4", "uploads");
        }
    }
    
    /**
     * PUTs one 5 MiB slice of the video file as part partNumber (1-based), then starts the next
     * missing part or the completion step.
     */
    public final class UploadPartRequest extends SignedS3Request
    {
        /**
         * Running total across parts: each next part starts from the previous part's total, and
         * ProgressOutputStream adds to it as bytes are written.
         */
        protected long bytesUploaded;
        /**
         * Shared with every other part request of the same upload; slot i holds the etag of part i
         * + 1.
         */
        private String[] etags;
        private FileInputStream fileStream;
        private int partNumber;
        private String uploadId;
        
        @Override
        protected final void attachBody(final HttpEntityEnclosingRequestBase httpEntityEnclosingRequestBase) {
            final File file = this.video.getFile();
            try {
                this.fileStream = new FileInputStream(file);
                final long size = this.fileStream.getChannel().size();
                // Byte offset of this part: part 3 starts at 2 × 5242880 = 10485760. For a
                // 12582912-byte file that leaves 2097152 bytes, which is below the 5242880 cap.
                final long n = (this.partNumber - 1) * 5242880L;
                long contentLength = size - n;
                if (contentLength > 5242880L) {
                    contentLength = 5242880L;
                }
                // skip() may skip fewer bytes than requested, so retry a bounded number of times
                int n2;
                for (int n3 = n2 = 0; n2 < n && n3 < 100; n2 += (int)this.fileStream.skip(n - n2), ++n3) {}
                // The entity sends exactly contentLength bytes from the stream, which is now
                // positioned at the part offset.
                httpEntityEnclosingRequestBase.setEntity(new ProgressStreamEntity(this.fileStream, contentLength, this));
            }
            catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        
        @Override
        public final void handleResponse(final HttpResponse httpResponse) {
            try {
                // The stream opened in attachBody is closed here, once the part has been sent and
                // a 200 received.
                this.fileStream.close();
            }
            catch (IOException ex2) {
                ex2.printStackTrace();
            }
            final Header[] headers = httpResponse.getHeaders("etag");
            String value = null;
            if (headers.length > 0) {
                value = headers[0].getValue();
            }
            // A reply without an etag header stores nothing and starts no next step.
            if (value != null) {
                this.etags[this.partNumber - 1] = value;
                final String[] etags = this.etags;
                final int length = etags.length;
                int n2 = 0;
                // find the first part that has not been uploaded yet
                while (true) {
                    if (n2 >= length) {
                        n2 = length;
                        break;
                    }
                    if (this.etags[n2] == null) {
                        break;
                    }
                    ++n2;
                }
                // Also stored on the video, with uploadedPart, so that InitiateMultipartRequest
                // can resume after this part.
                this.video.etags[this.partNumber - 1] = value;
                this.video.uploadedPart = this.partNumber;
                // n2 is the index of the first empty slot, so the next part number is n2 + 1. When
                // no slot is empty, every part has an etag and the upload is completed.
                if (n2 != this.etags.length) {
                    // The running byte count is passed on, so progress keeps growing across parts.
                    new Thread(VideoUploader.this.new UploadPartRequest(this.video, this.callback, this.secretKey, this.accessKey, this.sessionToken, this.uploadId, n2 + 1, this.etags, this.bytesUploaded)).start();
                }
                else {
                    new Thread(VideoUploader.this.new CompleteMultipartRequest(this.video, this.callback, this.secretKey, this.accessKey, this.sessionToken, this.uploadId, this.etags)).start();
                }
            }
        }
        
        /**
         * Progress is the cumulative byte count over the whole file size, not just this part. For
         * example, after part 1 of a 12582912-byte file it is 5242880 / 12582912 ≈ 0.42.
         */
        public final void reportProgress() {
            try {
                final long size = this.fileStream.getChannel().size();
                // A zero-length file reports nothing, which avoids dividing by zero.
                if (size > 0L) {
                    Norratia.notifyVideoUploadProgressed(this.video.videoId, (float)this.bytesUploaded / size);
                }
            }
            catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        
        @Override
        public final void onResponse(final String s) {
        }
        
        UploadPartRequest(final Video video, final ShareRequest shareRequest, final String s, final String s2, final String s3, final String s4, final int n, final String[] array, final long bytesUploaded) {
            // The query string is repeated as the signed query so that it matches the resource in
            // the URL.
            super(video, "https://" + video.videoBucketName + ".s3.amazonaws.com/" + video.videoId + "?partNumber=" + n + "&uploadId=" + s4, shareRequest, s, s2, s3, "PUT", "application/x-www-form-urlencoded; charset=utf-8", "partNumber=" + n + "&uploadId=" + s4);
            this.uploadId = s4;
            this.partNumber = n;
            this.etags = array;
            this.bytesUploaded = bytesUploaded;
        }
    }
    
    /**
     * Sends a bounded stream, routing the output through ProgressOutputStream so that each byte
     * sent is counted against its UploadPartRequest.
     */
    public final class ProgressStreamEntity extends InputStreamEntity
    {
        private ProgressOutputStream progressStream;
        private UploadPartRequest listener;
        
        @Override
        public final void writeTo(final OutputStream outputStream) throws IOException {
            // A new wrapper is made on each writeTo, so a resent entity counts its bytes again.
            this.progressStream = new ProgressOutputStream(outputStream, this.listener);
            super.writeTo(this.progressStream);
        }
        
        public ProgressStreamEntity(final FileInputStream fileInputStream, final long n, final UploadPartRequest listener) {
            super(fileInputStream, n);
            this.listener = listener;
        }
    }
    
    /**
     * Passes each write through to the real stream, then adds the number of bytes written to the
     * listener's total and asks it to report progress.
     */
    public final class ProgressOutputStream extends OutputStream
    {
        private final OutputStream target;
        private UploadPartRequest listener;
        
        @Override
        public final void close() throws IOException {
            this.target.close();
        }
        
        @Override
        public final void flush() throws IOException {
            this.target.flush();
        }
        
        @Override
        public final void write(final int n) throws IOException {
            this.target.write(n);
            this.addBytes(1L);
        }
        
        @Override
        public final void write(final byte[] array) throws IOException {
            this.target.write(array);
            this.addBytes(array.length);
        }
        
        @Override
        public final void write(final byte[] array, final int n, final int n2) throws IOException {
            this.target.write(array, n, n2);
            this.addBytes(n2);
        }
        
        /**
         * Called after the write to the target returns, so only bytes handed to the target are
         * counted.
         */
        private void addBytes(final long n) {
            this.listener.bytesUploaded += n;
            this.listener.reportProgress();
        }
        
        public ProgressOutputStream(final OutputStream target, final UploadPartRequest listener) {
            this.target = target;
            this.listener = listener;
        }
    }
    
    /**
     * Finishes the multipart upload by POSTing the list of part numbers and their etags.
     */
    public final class CompleteMultipartRequest extends SignedS3Request
    {
        private String body;
        
        @Override
        final void attachBody(final HttpEntityEnclosingRequestBase httpEntityEnclosingRequestBase) {
            try {
                // The XML body is sent as UTF-8.
                httpEntityEnclosingRequestBase.setEntity(new StringEntity(this.body, "utf-8"));
            }
            catch (UnsupportedEncodingException ex) {
                ex.printStackTrace();
            }
        }
        
        @Override
        public final void handleResponse(final HttpResponse httpResponse) {
        }
        
        @Override
        public final void onResponse(final String s) {
            // Reports S3 success before the final API call is made.
            Norratia.notifyVideoFinishedUploading(this.video.videoId, true);
            Stats.record(3);
            this.video.uploadStatus = Video.UploadStatus.KC_UPLOAD_S3_UPLOADED;
            // The last step is telling the app's API that the upload is complete.
            new Thread(VideoUploader.this.new UploadCompletedRequest(this.video, this.callback)).start();
        }
        
        CompleteMultipartRequest(final Video video, final ShareRequest shareRequest, final String s, final String s2, final String s3, final String str, final String[] array) {
            super(video, "https://" + video.videoBucketName + ".s3.amazonaws.com/" + video.videoId + "?uploadId=" + str, shareRequest, s, s2, s3, "POST", "text/xml", "uploadId=" + str);
            // Parts are numbered from 1 in array order. For example, three etags give three <Part>
            // entries with numbers 1, 2 and 3.
            this.body = "<CompleteMultipartUpload>\n";
            for (int i = 0; i < array.length; ++i) {
                this.body += "<Part><PartNumber>" + (i + 1) + "</PartNumber>" + "\n" + "<ETag>" + array[i] + "</ETag></Part>" + "\n";
            }
            this.body += "</CompleteMultipartUpload>";
        }
    }
    
    /**
     * Final step: POSTs the bucket names, video id, text fields and, when sharing to YouTube, an
     * access token to the "uploadCompletedVideo" endpoint.
     */
    public final class UploadCompletedRequest extends BaseUploadRequest
    {
        UploadCompletedRequest(final Video video, final ShareRequest shareRequest) {
            super(video, "", shareRequest);
        }
        
        @Override
        public final HttpEntityEnclosingRequestBase createRequest() {
            HttpPost post = null;
            try {
                post = com.norratia.android.ApiRequests.createPost("uploadCompletedVideo", this.buildBody(this.video));
            }
            catch (Exception ex) {
                Norratia.Logger.error("Error creating request for informing about video upload completion.");
                ex.printStackTrace();
            }
            return post;
        }
        
        @Override
        protected final JSONObject buildBody(final Video video) {
            final JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.put("video_bucket_name", video.videoBucketName);
                jsonObject.put("thumbnail_bucket_name", video.thumbnailBucketName);
                jsonObject.put("video_id", video.videoId);
                jsonObject.put("has_voice_enabled", 0);
                jsonObject.put("youtube_title", video.title);
                jsonObject.put("youtube_description", video.description);
                jsonObject.put("app_name", video.appName);
                jsonObject.put("youtube_keywords", video.keywords);
                jsonObject.put("is_reshare", false);
                // The match is exact and case-sensitive on "YouTube", unlike the lower-cased keys
                // in VideoIdRequest.
                if (this.callback.sharedTargets.contains("YouTube")) {
                    final String accessToken = com.norratia.android.youtube.YouTubeAuth.getInstance(false).getAccessToken();
                    // In org.json, putting a null value removes the key, so a missing token leaves
                    // access_token out of the body.
                    jsonObject.put("access_token", accessToken);
                    if (accessToken != null) {
                        Norratia.notifyVideoSharedTo(video.videoId, "YouTube", true);
                    }
                    else {
                        Norratia.notifyVideoSharedTo(video.videoId, "YouTube", false);
                    }
                }
            }
            catch (Exception ex) {
                ex.printStackTrace();
                return new JSONObject();
            }
            return jsonObject;
        }
        
        @Override
        public final void onResponse(final String s) {
            // Without a listener the status stays at KC_UPLOAD_POST_S3_POST.
            this.video.uploadStatus = Video.UploadStatus.KC_UPLOAD_POST_S3_POST;
            if (this.video.listener != null) {
                synchronized (VideoUploader.uploadingIds) {
                    VideoUploader.uploadingIds.remove(this.video.id);
                }
                this.video.uploadStatus = Video.UploadStatus.KC_UPLOAD_COMPLETED;
                this.video.listener.onUploadCompleted(this.video);
            }
        }
    }
    
    static {
        // Runs once, when the class loads; both static fields are set here before any upload or
        // isUploading call can use them.
        try {
            (VideoUploader.xmlParserFactory = XmlPullParserFactory.newInstance()).setNamespaceAware(true);
            VideoUploader.uploadingIds = new HashSet<String>();
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }
}

/*
 * Uploads a recorded video, and optionally its voice track, to Amazon S3 as a resumable multipart
 * upload, then tells the server to share it. The thread drives an UploadState machine: reserve a
 * video id and temporary S3 credentials from the server, transcode voice.wav to AAC in voice.mp4,
 * then for each track start a multipart upload, PUT 5 MB parts and complete it with the collected
 * ETags. Every S3 request is signed with HMAC-SHA1 from the session credentials and a
 * server-corrected clock. Progress, ids and ETags are written to a .s3.nfo file on failure and
 * read back on the next run, so finished steps are skipped. A static listener set hears each stage
 * and throttled progress.
 */
package com.norratia.android;

import android.content.Intent;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.util.Base64;

import app.util.NorratiaUtils;

import com.google.gson.Gson;
import com.norratia.android.core.Muxer;
import com.norratia.android.renderer.DeviceCodecSupport;
import com.norratia.android.server.api.VideoApi;
import com.norratia.android.server.model.Status;
import com.norratia.android.server.model.sdk.GenericResponseModel;
import com.norratia.android.server.model.sdk.ReservedVideoModel;
import com.norratia.android.server.model.sdk.ShareModel;
import com.norratia.android.server.model.sdk.UploadIntentModel;
import com.norratia.android.social.SocialService;
import com.norratia.android.social.SocialServiceRegistry;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.io.StringReader;
import java.lang.ref.WeakReference;
import java.net.URI;
import java.nio.ByteBuffer;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.TimeZone;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.entity.InputStreamEntity;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * One thread per upload; the fields below are read and written only by the thread's own methods,
 * apart from the static listener set and codec name.
 */
public final class UploadTask extends Thread
{
    /**
     * Held weakly so a finished or destroyed service is not kept alive by a running upload; every
     * use checks for null first.
     */
    private WeakReference<UploadService> serviceRef;
    /**
     * Parsed from the intent's JSON; voice_enabled is set to false here if the voice conversion
     * fails, which makes every later voice step skip.
     */
    private UploadIntentModel            uploadIntent;
    
    /**
     * Shared by all upload tasks; each notify method iterates over a copy so a listener may add or
     * remove itself during a callback.
     */
    private static Set<UploadListener> listeners = new HashSet<UploadListener>();
    
    /**
     * Progress of this run; every skip check compares ordinals, so the order of UploadState values
     * decides which steps run.
     */
    private UploadState state      = UploadState.UPLOAD_READY;
    /**
     * Highest state read from the .s3.nfo file; steps are skipped if either this or state has
     * reached them.
     */
    private UploadState savedState = UploadState.UPLOAD_READY;
    
    /**
     * Number of 5 MB parts in the track being uploaded; set by loadUploadInfo on resume or by
     * uploadTrack, and reused for the voice track after the video.
     */
    private int  partCount  = 0;
    private long bytesSent  = 0;
    private long totalBytes = 0;
    
    private FileInputStream partStream;
    private String          accessKey;
    private String          secretKey;
    private String          sessionToken;
    private String          videoId         = "";
    private String          localId         = "";
    private String          videoBucket     = null;
    private String          thumbnailBucket = null;
    private String          voiceBucket     = null;
    private String          videoKey        = null;
    private String          voiceKey        = null;
    
    /**
     * Milliseconds the device clock runs ahead of the server, subtracted from the time put into
     * each signed request.
     */
    private long clockSkew;
    
    /**
     * Incremented once per caught failure and handed to listeners when an upload starts.
     */
    private int     retryCount = 0;
    /**
     * One slot per part of the current track; a non-null entry means that part has been accepted
     * by S3 and is skipped on resume.
     */
    private String  etags[];
    /**
     * The S3 multipart upload id of the current track, read from the start response or from the
     * saved file.
     */
    private String  uploadId   = null;
    private boolean isReshare  = false;
    
    private long lastProgressTime           = 0;
    private long progressIntervalNanos      = 1000000000L; // Update progress 1x per second
    
    // Parser factory for the XML responses from S3
    private static XmlPullParserFactory parserFactory;
    
    // Name of the codec to create when the device codec override is enabled
    public static String hardwareCodecName = null;
    
    /**
     * The intent carries the upload description as JSON in its "serialized" extra; server_id and
     * is_reshare decide where the state machine starts.
     */
    public UploadTask(UploadService uploader, Intent intent)
    {
        serviceRef = new WeakReference<UploadService>(uploader);
        // A new Gson instance per task is enough since it is used only once here.
        uploadIntent = new Gson().fromJson(intent.getStringExtra("serialized"), UploadIntentModel.class);
        
        localId = uploadIntent.local_id;
        isReshare = uploadIntent.is_reshare;
    
        // A server id means the video was reserved before, so the reserve call in run is skipped
        // because state is at least RECEIVED_VIDEO_ID.
        if (uploadIntent.server_id != null)
        {
            videoId = uploadIntent.server_id;
            // A reshare jumps past every S3 step, so run only calls shareVideo; listeners are told
            // about the shares right away because no reserve step will do it.
            if (isReshare)
            {
                state = UploadState.UPLOAD_S3_VOICE_UPLOADED;
                
                if (uploadIntent.shares != null)
                {
                    notifyShared(uploadIntent.shares, localId, videoId);
                }
            }
            else
            {
                state = UploadState.RECEIVED_VIDEO_ID;
            }
        }
    }
    
    /**
     * Runs the whole upload in one pass of the loop; any throwable saves progress and ends the
     * attempt, and the service is cleaned up on both success and failure.
     */
    public final void run()
    {
        /*
         * This is a basic upload state machine where we update our progress as we go along
         * with the operation. We should be able to pick up from any state in case of an
         * unexpected crash/exception.
         */
        retryCount = 0;
    
        // retryCount starts at 0 and the catch block raises it to 1, so a single failure leaves
        // the loop; a later task resumes from the saved file.
        while (retryCount <= 0)
        {
            try
            {
                // A completed upload only reports that it is done; any other started state
                // goes on with the upload.
                boolean shouldUpload;
                // Ordinals at or past UPLOAD_STARTED come from the constructor (server id or
                // reshare) or an earlier pass, so network and size setup are skipped.
                if (state.ordinal() >= UploadState.UPLOAD_STARTED.ordinal())
                {
                    if (state.ordinal() == UploadState.UPLOAD_COMPLETED.ordinal())
                    {
                        notifyUploaderDone(true);
                        shouldUpload = false;
                    }
                    else
                    {
                        shouldUpload = true;
                    }
                }
                else if (!NorratiaUtils.isNetworkAvailable())
                {
                    notifyUploaderDone(false);
                    shouldUpload = false;
                }
                else
                {
                    // A fresh upload: totalBytes starts as the video size alone, and
                    // convertVoiceTrack or loadUploadInfo adds the voice size later.
                    state = UploadState.UPLOAD_STARTED;
                    partCount = 0;
                    // File.length returns 0 for a missing file, which makes reportProgress send
                    // nothing until totalBytes becomes positive.
                    totalBytes = new File(uploadIntent.video_directory + "/" + "video.mp4").length();
                    shouldUpload = true;
                }
    
                if (shouldUpload)
                {
                    // Load any upload state we have saved to disk in case we're resuming a failed upload
                    loadUploadInfo();
        
                    // A saved state at or past RECEIVED_VIDEO_ID means loadUploadInfo has already
                    // restored the id, buckets, keys and credentials, so no new reservation is
                    // made.
                    if (state.ordinal() >= UploadState.RECEIVED_VIDEO_ID.ordinal() || savedState.ordinal() >= UploadState.RECEIVED_VIDEO_ID.ordinal())
                    {
                        notifyVideoIdReceived();
                    }
                    else
                    {
                        try
                        {
                            /*
                             * If we haven't got an list of upload destinations, kick off an API
                             * call to get one and wait for it to return before taking any further
                             * action.
                             */
                            
                            String video_hash = NorratiaUtils.hashFile(uploadIntent.video_directory + "/" + "video.mp4");
                            // A missing hash in the intent, a different hash or the tampered flag
                            // all give false; the result is only logged and passed on to
                            // reserveVideo.
                            boolean hash_matches = uploadIntent.video_hash != null && uploadIntent.video_hash.equals(video_hash) && !uploadIntent.tampered;
                            
                            if (!hash_matches)
                            {
                                Norratia.Logger.verbose("Hash check failed while uploading video!");
                            }

                            // The reservation response supplies the video id, S3 bucket and key
                            // per track, server time and temporary credentials used by
                            // buildRequest and computeSignature.
                            GenericResponseModel resp = VideoApi.reserveVideo(uploadIntent.description, uploadIntent.metadata,
                                    uploadIntent.keywords, uploadIntent.default_title,
                                    uploadIntent.user_title, hash_matches);
                            
                            // Pull out S3 info from the response
                            videoId = ((ReservedVideoModel) resp.response).video_id;
                            videoBucket = ((ReservedVideoModel) resp.response).video_location.bucket;
                            voiceBucket = ((ReservedVideoModel) resp.response).voice_location.bucket;
                            videoKey = ((ReservedVideoModel) resp.response).video_location.key;
                            voiceKey = ((ReservedVideoModel) resp.response).voice_location.key;
                
                            // added_at is in seconds; for example a local clock of 1,000,010,000
                            // ms and added_at 1,000,000 give a skew of 10,000 ms, so signed dates
                            // are set 10 seconds back.
                            clockSkew = System.currentTimeMillis() - (((ReservedVideoModel) resp.response).added_at * 1000L);
                            Norratia.Logger.verbose("Setting clock skew to " + clockSkew);
                
                            accessKey = ((ReservedVideoModel) resp.response).credentials.access_key_id;
                            secretKey = ((ReservedVideoModel) resp.response).credentials.secret_access_key;
                            sessionToken = ((ReservedVideoModel) resp.response).credentials.session_token;
                
                            // A new reservation starts the byte count again so progress is
                            // measured against this video alone.
                            bytesSent = 0;
                
                            state = UploadState.RECEIVED_VIDEO_ID;

                            notifyVideoIdReceived();
                            // Shares are announced only when the list is non-empty; the
                            // constructor path announces them for reshares.
                            if (uploadIntent.shares != null && uploadIntent.shares.size() > 0)
                            {
                                notifyShared(uploadIntent.shares, localId, videoId);
                            }
                        }
                        catch (Exception e)
                        {
                            Norratia.Logger.error("Something unexpected happened while parsing server's response from requesting a video id...");
                            throw e;
                        }
                    }
                    
                    // Convert the voice track from WAV to MP4 if the user wants to publish it.
                    if (uploadIntent.voice_enabled)
                    {
                        // On failure the conversion turns voice_enabled off, so the voice block
                        // below is skipped and shareVideo is told there is no voice.
                        convertVoiceTrack();
                    }
                    
                    // Upload the video file first.
                    uploadTrack(TrackType.VIDEO);
                    // Each uploadPart returns at once when the track is already uploaded, so this
                    // loop is harmless on resume.
                    for (int info = 0; info < partCount; ++info)
                    {
                        uploadPart(info, TrackType.VIDEO);
                    }
                    // Marks the video as UPLOAD_S3_VIDEO_UPLOADED, which makes every video step
                    // skip in later runs.
                    completeUpload(TrackType.VIDEO);
                    
                    // If the user wants to upload voice to the server, do that now
                    if (uploadIntent.voice_enabled)
                    {
                        // Then the voice file.
                        uploadTrack(TrackType.VOICE);
                        for (int info = 0; info < partCount; ++info)
                        {
                            uploadPart(info, TrackType.VOICE);
                        }
                        completeUpload(TrackType.VOICE);
                    }
                    
                    // All done with uploading! Now notify the server that the upload is complete.
                    if (state.ordinal() < UploadState.UPLOAD_COMPLETED.ordinal())
                    {
                        // Tells the server the S3 objects are ready; a null response, null status
                        // or any status other than OK is treated as a failure and goes to the
                        // catch block.
                        GenericResponseModel response = VideoApi.shareVideo(videoId, uploadIntent.voice_enabled, uploadIntent.shares);
                        
                        // Throwing here keeps state below UPLOAD_COMPLETED, so the saved file lets
                        // a later run retry only this call.
                        if (response == null || response.status == null || !response.status.equals(Status.ERROR_CODE_OK))
                        {
                            Norratia.Logger.error("Invalid status code returned while attempting to complete upload.");
                            throw new Exception();
                        }
                        
                        // Set before the listeners are told, so a later run that starts from this
                        // state only reports completion.
                        state = UploadState.UPLOAD_COMPLETED;
                        notifyUploaderDone(true);
                        // The server now holds the shares: the game hears of each under its target's name.
                        for (int target = 0; uploadIntent.shares != null && target <= Norratia.ShareTarget.KAKAOTALK; target++)
                        {
                            // Each share target id maps to a service; a share is reported under a
                            // service's name when its source matches that service's source value.
                            SocialService service = SocialServiceRegistry.getService(target);
                            for (ShareModel share : uploadIntent.shares)
                            {
                                if (share.source == service.getSource())
                                {
                                    Norratia.notifyVideoSharedTo(videoId, service.getName(), true);
                                }
                            }
                        }
                        
                        // Cleanup happens only after a successful share; the failure path below
                        // does it too.
                        UploadService uploadService = serviceRef.get();
                        if (uploadService != null)
                        {
                            uploadService.doCleanup(localId);
                        }
                    }
                }
                // Reached after success, after a completed-state report or after the no-network
                // report; none of these retry.
                return;
            }
            catch (Throwable e)
            {
                // Any throwable, including the plain Exceptions thrown on bad status codes, lands
                // here.
                Norratia.Logger.error("Something unexpected happened during video upload, trying again...");
                e.printStackTrace();
                // Saved before state is reset, so the file keeps the furthest state reached along
                // with the ids, keys and ETags.
                saveUploadInfo();
                // Resetting to UPLOAD_READY makes a repeat pass go through the network check and
                // size setup again, with savedState carrying the real progress.
                this.state = UploadState.UPLOAD_READY;
                retryCount++;
            }
        }
    
        // Only reached when the catch block has raised retryCount past 0.
        Norratia.Logger.error("Unable to upload video, giving up.");
        notifyUploaderDone(false);
        // The service stops after a failed upload too, as after a finished one.
        UploadService uploadService = serviceRef.get();
        // Same cleanup as after a finished upload, keyed by the local id.
        if (uploadService != null)
        {
            uploadService.doCleanup(localId);
        }
    }
    
    /**
     * Tries to load the file containing info for an existing upload (it may not
     * have completed previously so we try to recover as much progress as possible).
     */
    private void loadUploadInfo()
    {
        // The file sits in the video's own directory, so each upload has its own saved state.
        File saveFile = new File(uploadIntent.video_directory + "/.s3.nfo");
        // No file means a first attempt; savedState stays UPLOAD_READY and nothing else is
        // touched.
        if (!saveFile.isFile()) { return; }
        
        BufferedReader br = null;
        
        try
        {
            br = new BufferedReader(new FileReader(saveFile));
            // saveUploadInfo writes the whole JSON object on one line, so one readLine reads it
            // all.
            JSONObject json = new JSONObject(br.readLine());
            
            if (json.has("upload_status"))
            {
                // The saved value is an ordinal, so it is only meaningful while UploadState keeps
                // its order.
                savedState = UploadState.values()[json.getInt("upload_status")];
            }
            if (json.has("video_id"))
            {
                videoId = json.getString("video_id");
            }
            if (json.has("video_bucket_name"))
            {
                videoBucket = json.getString("video_bucket_name");
            }
            if (json.has("thumbnail_bucket_name"))
            {
                thumbnailBucket = json.getString("thumbnail_bucket_name");
            }
            if (json.has("voice_bucket_name"))
            {
                voiceBucket = json.getString("voice_bucket_name");
            }
            if (json.has("video_key_name"))
            {
                videoKey = json.getString("video_key_name");
            }
            if (json.has("voice_key_name"))
            {
                voiceKey = json.getString("voice_key_name");
            }
            if (json.has("clock_skew"))
            {
                // Stored by saveUploadInfo as a long but read as an int here; skews of less than
                // about 24 days fit.
                clockSkew = json.getInt("clock_skew");
            }
            if (json.has("upload_id"))
            {
                uploadId = json.getString("upload_id");
            }
            // saveUploadInfo writes null entries, which come back as the string "null" and are
            // turned back into null here so those parts are uploaded again.
            if (json.has("etags"))
            {
                JSONArray strs = json.getJSONArray("etags");
                etags = new String[strs.length()];
                for (int i = 0; i < etags.length; ++i)
                {
                    etags[i] = strs.getString(i);
                    if (etags[i].equals("null"))
                    {
                        etags[i] = null;
                    }
                }
            }
            if (json.has("access_key"))
            {
                accessKey = json.getString("access_key");
            }
            if (json.has("secret_key"))
            {
                secretKey = json.getString("secret_key");
            }
            if (json.has("session_token"))
            {
                sessionToken = json.getString("session_token");
            }
            
            // Files are measured again because the part count is not saved, only the ETags.
            File file = new File(uploadIntent.video_directory + "/video.mp4");
            File voice_file = null;

            long voice_size = 0l;

            // The voice file counts only if voice is still enabled; otherwise voice_size stays 0.
            if (uploadIntent.voice_enabled)
            {
                voice_file = new File(uploadIntent.video_directory + "/voice.mp4");
                voice_size = voice_file.length();
            }

            // Figure out the current file size so we can calculate how many parts it has and how many remain.
            long currentSize = savedState.ordinal() >= UploadState.UPLOAD_S3_VIDEO_UPLOADED.ordinal() && voice_file != null ? voice_file.length() : file.length();
            // Both tracks are counted, so progress covers the whole upload and not only the
            // remaining track.
            totalBytes = voice_size + file.length();
            // Integer division gives the number of whole 5 MB parts; for a 12 MB file (12,582,912
            // bytes) that is 2, with 2,097,152 bytes left over.
            partCount = (int) (currentSize / (1024l * 1024l * 5l)); // Size of each part is 5 MB
            // The leftover bytes need one more part, so the 12 MB example ends with 3 parts; an
            // exact multiple of 5 MB adds none.
            if (currentSize > partCount * (1024l * 1024l * 5l))
            {
                partCount++;
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
            Norratia.Logger.error("Error reading info file, starting from the beginning");
            // Fields set before the failure keep their loaded values, but a saved state of
            // UPLOAD_READY makes every skip check use state alone.
            savedState = UploadState.UPLOAD_READY;
        }
        finally
        {
            if (br != null)
            {
                try
                {
                    br.close();
                }
                catch (IOException e)
                {
                    // Catch any exceptions while trying to close the file
                }
            }
        }
    }
    
    /**
     * Starts an S3 multipart upload for one track, reads the UploadId from the XML reply and sizes
     * etags for its parts; the state checks make it a no-op once the track has started.
     */
    private void uploadTrack(TrackType trackType) throws Exception
    {
        switch (trackType)
        {
            case VOICE:
                // Both the current and the saved state are checked, so a voice upload started
                // before the last failure is continued from its saved upload id and ETags.
                if (state.ordinal() < UploadState.UPLOAD_S3_VOICE_STARTED.ordinal() && savedState.ordinal() < UploadState.UPLOAD_S3_VOICE_STARTED.ordinal())
                {
                    // Let listeners know we've started the voice upload
                    Set<UploadListener> copyOfListeners = new HashSet<UploadListener>();
                    // The copy lets a listener change the set from inside its callback.
                    copyOfListeners.addAll(listeners);
                    for (UploadListener listener : copyOfListeners)
                    {
                        listener.voiceUploadStarted(localId);
                    }
                    
                    break;
                }
                else
                {
                    // If we've already started or finished, break out of this method
                    return;
                }
            // The video check looks only at state first so listeners hear that the video is
            // starting even on resume.
            default:
                if (state.ordinal() < UploadState.UPLOAD_S3_VIDEO_STARTED.ordinal())
                {
                    notifyVideoUploadStarted();
                    // The URL is built from the reserved video id and handed to
                    // notifyUploadStarted, which passes it on to Norratia.
                    notifyUploadStarted("https://www.videoshare.example/v/" + videoId);
                }
                else
                {
                    // If we've already started or finished, break out of this method
                    return;
                }
                
                // A saved upload that already started this track doesn't start it again
                if (savedState.ordinal() >= UploadState.UPLOAD_S3_VIDEO_STARTED.ordinal())
                {
                    // A saved upload that has started keeps the upload id and ETags restored by
                    // loadUploadInfo; starting a new one would drop them.
                    return;
                }
                break;
        }
        
        // Ready headers for uploading to Amazon s3
        HttpEntityEnclosingRequestBase startUploadRequest = null;
        // The "uploads" query marks this POST as the request that opens a multipart upload.
        switch (trackType)
        {
            case VOICE:
            {
                startUploadRequest = buildRequest("POST", "audio/mp4a-latm", voiceBucket, voiceKey, "uploads");
                break;
            }
            default:
            {
                startUploadRequest = buildRequest("POST", "video/mp4", videoBucket, videoKey, "uploads");
                break;
            }
        }
        
        // A new client per request; the response body is read below before the client goes out of
        // scope.
        DefaultHttpClient client = new DefaultHttpClient();
        HttpResponse response = null;
        try
        {
            response = client.execute(startUploadRequest);
            // Any status other than 200 logs the body and fails the run, which saves progress.
            if (response.getStatusLine().getStatusCode() != 200)
            {
                Norratia.Logger.error("Invalid status code returned while attempting to start upload to S3...");
                Norratia.Logger.error(EntityUtils.toString(response.getEntity()));
                throw new Exception();
            }
        }
        catch (Exception e)
        {
            Norratia.Logger.error("Exception while executing request to start upload!");
            e.printStackTrace();
            throw e;
        }
        
        // At this point we know the request succeeded, so we need to parse out the UploadId from Amazon
        String xml = EntityUtils.toString(response.getEntity());
        
        // This local shadows the uploadId field, which is only updated once a non-empty id is
        // found.
        String uploadId = "";
        // The flag is true only between an UploadId start tag and the next end tag, so only that
        // element's text is kept.
        boolean isInUploadIdNode = false;
        
        try
        {
            // parserFactory is created once in the static block and shared by all tasks.
            XmlPullParser parser = parserFactory.newPullParser();
            parser.setInput(new StringReader(xml));
            
            int eventType = parser.getEventType();
            while (eventType != XmlPullParser.END_DOCUMENT)
            {
                String tagName;
                switch (eventType)
                {
                    // Names are compared without a namespace prefix, as the factory is namespace
                    // aware.
                    case XmlPullParser.START_TAG:
                        tagName = parser.getName();
                        if (tagName.equals("UploadId"))
                        {
                            isInUploadIdNode = true;
                        }
                        break;
                    // Any end tag clears the flag, so text after the UploadId element is not
                    // taken.
                    case XmlPullParser.END_TAG:
                        isInUploadIdNode = false;
                        break;
                    // If the text came in more than one event, the last piece would win.
                    case XmlPullParser.TEXT:
                        if (isInUploadIdNode)
                        {
                            uploadId = parser.getText();
                        }
                        break;
                }
                eventType = parser.next();
            }
            
            // An empty id leaves partCount and etags from before, while the state below still
            // moves on.
            if (uploadId != null && !uploadId.equals(""))
            {
                // Determine the number of 5 MB parts the file will be split into and make room
                // for the ETag of each part.
                
                File file;
                switch (trackType)
                {
                    case VOICE:
                        file = new File(uploadIntent.video_directory + "/voice.mp4");
                        break;
                    default:
                        file = new File(uploadIntent.video_directory + "/video.mp4");
                        break;
                }
                // The part count is worked out as in loadUploadInfo: whole 5 MB parts plus one for
                // any remainder.
                long currentSize = file.length();
                partCount = (int) (currentSize / (1024l * 1024l * 5l)); // Size of each part is 5 MB
                if (currentSize > partCount * (1024l * 1024l * 5l))
                {
                    partCount++;
                }
                
                // A fresh array of nulls means every part of this track will be uploaded.
                etags = new String[partCount];
                this.uploadId = uploadId;
            }
            // The state moves on even when no id was found, so a later run will not try to start
            // this track again.
            switch (trackType)
            {
                case VOICE:
                    state = UploadState.UPLOAD_S3_VOICE_STARTED;
                    break;
                default:
                    state = UploadState.UPLOAD_S3_VIDEO_STARTED;
                    break;
            }
        }
        catch (Exception e)
        {
            Norratia.Logger.error("Something unexpected happened while parsing Amazon's response from starting a video upload...");
            throw e;
        }
    }
    
    /**
     * Uploads part iter (zero based) of one track with a PUT, streaming 5 MB from the file, and
     * stores the returned ETag in etags[iter]; run calls it once per part in order.
     */
    private void uploadPart(int iter, TrackType trackType) throws Exception
    {
        switch (trackType)
        {
            // Parts are skipped once the track is fully uploaded in this or a saved run.
            case VOICE:
                if (state.ordinal() >= UploadState.UPLOAD_S3_VOICE_UPLOADED.ordinal() || savedState.ordinal() >= UploadState.UPLOAD_S3_VOICE_UPLOADED.ordinal())
                {
                    // If we've already started or finished, break out of this method
                    return;
                }
                break;
            default:
                // The same check as for voice, against the video's uploaded state.
                if (state.ordinal() >= UploadState.UPLOAD_S3_VIDEO_UPLOADED.ordinal() || savedState.ordinal() >= UploadState.UPLOAD_S3_VIDEO_UPLOADED.ordinal())
                {
                    // If we've already started or finished, break out of this method
                    return;
                }
                break;
        }

        // If we already have an etag for the current part, that particular part
        // already finished uploading and we can skip forward to the next one.
        if (etags[iter] != null)
        {
            Norratia.Logger.verbose("Already uploaded part " + iter + ", continuing with next part");
            // A skipped part counts as a full 5 MB so the progress bar does not fall behind on
            // resume.
            bytesSent += 1024 * 1024 * 5;
            return;
        }
        
        // S3 part numbers start at 1, so slot 0 of etags is part 1.
        int part = iter + 1;
        
        // Ready headers for uploading file parts
        HttpEntityEnclosingRequestBase uploadPartRequest = null;
        switch (trackType)
        {
            case VOICE:
            {
                // The part number and upload id in the query are also signed, since
                // computeSignature appends the query string to the resource.
                uploadPartRequest = buildRequest("PUT", "application/x-www-form-urlencoded; charset=utf-8", voiceBucket, voiceKey, "partNumber=" + part + "&uploadId=" + uploadId);
                break;
            }
            default:
            {
                uploadPartRequest = buildRequest("PUT", "application/x-www-form-urlencoded; charset=utf-8", videoBucket, videoKey, "partNumber=" + part + "&uploadId=" + uploadId);
                break;
            }
        }
        
        File file;
        switch (trackType)
        {
            case VOICE:
                file = new File(uploadIntent.video_directory + "/voice.mp4");
                break;
            default:
                file = new File(uploadIntent.video_directory + "/video.mp4");
                break;
        }

        // Open the file and hand the request a stream positioned at the start of this part
        try
        {
            // Kept in a field so the stream can be closed after the request has been sent.
            partStream = new FileInputStream(file);
            long fileSize = partStream.getChannel().size();
            
            // For example part iter 2 starts at 10,485,760 bytes.
            long startPosition = iter * (1024l * 1024l * 5l);
            // All parts but the last are 5 MB; for the 12,582,912-byte file, part 2 gets
            // 12,582,912 − 10,485,760 = 2,097,152 bytes.
            long len = fileSize - startPosition;
            if (len > 1024 * 1024 * 5)
            {
                len = 1024 * 1024 * 5;
            }
            
            // Seek ahead to the starting position of the part we want to upload. .skip() may skip
            // fewer bytes than asked, so repeat it a limited number of times.
            int skippedFrames = 0;
            int loop = 0;
            while (skippedFrames < startPosition && loop < 100)
            {
                skippedFrames += partStream.skip(startPosition - skippedFrames);
                ++loop;
            }
            
            // ProgressEntity sends len bytes from the stream's current position and counts them
            // into bytesSent as they go out.
            uploadPartRequest.setEntity(new ProgressEntity(partStream, len));
        }
        catch (Exception e)
        {
            Norratia.Logger.error("Something unexpected happened while setting the entity for uploading a part of the file to Amazon...");
            throw e;
        }
        
        // Carry out the request - hopefully we get back an ETag for this file part!
        HttpResponse response = null;
        // A new client per part; a throw from execute goes straight to run's catch block.
        HttpClient client = new DefaultHttpClient();
    
        response = client.execute(uploadPartRequest);
        // A non-200 reply leaves etags[iter] null, so the part is retried on the next run.
        if (response.getStatusLine().getStatusCode() != 200)
        {
            Norratia.Logger.error("Invalid status code returned while attempting to upload file part...");
            throw new Exception();
        }
        
        // Close this stream now that we're done reading from it
        partStream.close();
        
        // Now we can extract the etag so we can save the upload state
        String etag = null;
        // This local array shadows the etags field, which is reached as this.etags below.
        Header etags[] = response.getHeaders("etag");
        if (etags.length > 0)
        {
            etag = etags[0].getValue();
        }
        if (etag != null)
        {
            // Stored as given, quotes included, and used as is in the completion XML.
            this.etags[iter] = etag;
        }
        else
        {
            Norratia.Logger.error("Something unexpected happened when handling Amazon's response while uploading part of a file...");
            throw new Exception();
        }
    }
    
    /**
     * Finishes the track's multipart upload by posting the list of part numbers and ETags, then
     * tells listeners and moves state to that track's uploaded value.
     */
    private void completeUpload(TrackType trackType) throws Exception
    {
        switch (trackType)
        {
            // Once a track is uploaded the upload id no longer applies, so a second complete call
            // is skipped.
            case VOICE:
                if (state.ordinal() >= UploadState.UPLOAD_S3_VOICE_UPLOADED.ordinal() || savedState.ordinal() >= UploadState.UPLOAD_S3_VOICE_UPLOADED.ordinal())
                {
                    // If we've already started or finished, break out of this method
                    return;
                }
                break;
            default:
                if (state.ordinal() >= UploadState.UPLOAD_S3_VIDEO_UPLOADED.ordinal() || savedState.ordinal() >= UploadState.UPLOAD_S3_VIDEO_UPLOADED.ordinal())
                {
                    // If we've already started or finished, break out of this method
                    return;
                }
                break;
        }
        
        // Ready headers for uploading file parts
        HttpEntityEnclosingRequestBase completeRequest = null;
        switch (trackType)
        {
            case VOICE:
            {
                completeRequest = buildRequest("POST", "text/xml", voiceBucket, voiceKey, "uploadId=" + uploadId);
                break;
            }
            default:
            {
                completeRequest = buildRequest("POST", "text/xml", videoBucket, videoKey, "uploadId=" + uploadId);
                break;
            }
        }
    
        // Build the completion XML
        String compXml = "<CompleteMultipartUpload>\n";
        // One Part element per slot, numbered from 1; for two parts the body holds PartNumber 1
        // with etags[0] and PartNumber 2 with etags[1].
        for (int i = 0; i < etags.length; ++i)
        {
            compXml += "<Part><PartNumber>" + (i + 1) + "</PartNumber>\n";
            compXml += "<ETag>" + etags[i] + "</ETag></Part>\n";
        }
        compXml += "</CompleteMultipartUpload>";
        
        // The XML is sent as UTF-8 text, matching the text/xml type that was signed.
        completeRequest.setEntity(new StringEntity(compXml, "utf-8"));
        
        HttpResponse response = null;
        HttpClient client = new DefaultHttpClient();
    
        // A non-200 reply leaves the state below the uploaded value, so the completion is tried
        // again on the next run.
        response = client.execute(completeRequest);
        if (response.getStatusLine().getStatusCode() != 200)
        {
            Norratia.Logger.error("Invalid status code returned while attempting to finish file upload...");
            throw new Exception();
        }
        
        // The overall upload is reported finished, and the analytics event tracked, after the last
        // track: voice if enabled, otherwise video.
        switch (trackType)
        {
            case VOICE:
            {
                // The voice track is always the last one, so both its own and the overall finish
                // are reported.
                notifyVoiceUploadFinished();
                notifyUploadFinished();
                AnalyticsManager.trackVideoId(videoId);
                AnalyticsManager.trackEvent(3);
                state = UploadState.UPLOAD_S3_VOICE_UPLOADED;
                break;
            }
            default:
            {
                notifyVideoUploadFinished();
                // Without voice the video is the last track, so the overall finish is reported
                // here.
                if (!uploadIntent.voice_enabled)
                {
                    notifyUploadFinished();
                    AnalyticsManager.trackVideoId(videoId);
                    AnalyticsManager.trackEvent(3);
                }
                // From here on every video step skips, so only voice or sharing remains.
                state = UploadState.UPLOAD_S3_VIDEO_UPLOADED;
                break;
            }
        }
    }
    
    /**
     * Converts the wav voice track to a mp4 for uploading.
     */
    private void convertVoiceTrack()
    {
        // Check if we've already done this step so we don't do it again
        if (state.ordinal() < UploadState.CONVERTED_VOICE_TRACK.ordinal() && savedState.ordinal() < UploadState.CONVERTED_VOICE_TRACK.ordinal())
        {
            // Every error during conversion, including codec errors, is caught below and only
            // turns voice off.
            try
            {
                Norratia.Logger.verbose("starting to convert wav to mp4...");
                
                // Get the input file
                MediaExtractor extractor = new MediaExtractor();
                // The WAV is read from the same directory the upload files live in.
                extractor.setDataSource(uploadIntent.video_directory + "/voice.wav");
                // Only track 0 is read; the WAV is taken to hold one audio track.
                extractor.selectTrack(0);

                // Used to turn byte offsets within a sample into microseconds for the encoder's
                // timestamps.
                int sampleRate = extractor.getTrackFormat(0).getInteger(MediaFormat.KEY_SAMPLE_RATE);

                // Allocate a buffer for reading input samples
                ByteBuffer inputBuffer = ByteBuffer.allocate(1024 * 40);
                
                // The output keeps the input's sample rate and channel count, so no resampling is
                // done.
                MediaFormat inputFormat = extractor.getTrackFormat(0);
                
                // Get the input sample rate and channel count
                int sampleRateIn = inputFormat.getInteger(MediaFormat.KEY_SAMPLE_RATE);
                int channelCount = inputFormat.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
                
                // Set up the output format
                MediaFormat determiningFormat = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, sampleRateIn, channelCount);
                // AAC-LC at 64 kbit/s.
                determiningFormat.setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectLC);
                // Bit rate in bits per second.
                determiningFormat.setInteger(MediaFormat.KEY_BIT_RATE, 64000);
    
                // Use the named codec when the device override is enabled, else the default AAC encoder
                MediaCodec encoder;
    
                // The named codec is used only if the override is on and a name has been set;
                // otherwise the platform picks an AAC encoder.
                if (DeviceCodecSupport.getInstance().isCodecOverrideEnabled() && hardwareCodecName != null)
                {
                    encoder = MediaCodec.createByCodecName(hardwareCodecName);
                }
                else
                {
                    encoder = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_AUDIO_AAC);
                }
                // The two nulls mean no output surface and no encryption, as is usual for an audio
                // encoder.
                encoder.configure(determiningFormat, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
                encoder.start();
    
                // The buffer array form of the codec API is used, so the output array must be
                // fetched again on INFO_OUTPUT_BUFFERS_CHANGED.
                ByteBuffer[] codecInputBuffers = encoder.getInputBuffers();
                ByteBuffer[] codecOutputBuffers = encoder.getOutputBuffers();
                
                // Some audio parameters that we'll be
                // initializing the muxer with
                boolean wroteHeader = false;
                // Stays -1 until the first encoded output adds the track and starts the muxer.
                int audioTrackIndex = -1;
                
                // Writes to voice.mp4, the file the voice upload reads.
                Muxer muxer = Muxer.create(uploadIntent.video_directory + "/voice.mp4");
    
                MediaCodec.BufferInfo infoTmp = new MediaCodec.BufferInfo();
    
                // Largest presentation time seen so far; also stamps the end-of-stream buffer.
                long lastTimeUs = 0;
                
                // Main transcoding loop
                while (true)
                {
                    // See if we need to feed the encoder some more audio data
                    inputBuffer.clear();
                    // readSampleData fills inputBuffer from offset 0; -1 means no samples remain
                    // and encoding ends.
                    int chunkSize = extractor.readSampleData(inputBuffer, 0);
                    // After this break only the end-of-stream drain below remains.
                    if (chunkSize == -1)
                    {
                        break;
                    }
                    
                    // Split this up into chunks that are small enough for the codec to chew on
                    while (inputBuffer.position() < chunkSize)
                    {
                        // Transfer a chunk of data from inputBuffer to codecs inputBuffers and hand it to the codec for chewing
                        int inputBufIndex = encoder.dequeueInputBuffer(50);
                        int outputBufIndex;
                        // A negative index means no input buffer was free within 50 µs; the loop
                        // goes round again with the same position.
                        if (inputBufIndex >= 0)
                        {
                            ByteBuffer codecInput = codecInputBuffers[inputBufIndex];
                            codecInputBuffers[inputBufIndex].clear();
                            
                            // A sample larger than one codec buffer is sent over several buffers,
                            // each getting its own timestamp.
                            int capacity = codecInput.capacity();
                            int remaining = inputBuffer.remaining();
                            // Copy as much as we can into the input buffer
                            int bytesToCopy = Math.min(capacity, remaining);
                            codecInput.put(inputBuffer.array(), inputBuffer.position(), bytesToCopy);
                            int oldPosition = inputBuffer.position();
                            
                            // Offset the sample time by the bytes of this sample already consumed, at two bytes per frame
                            long pts = (long) (1000000.0 * (inputBuffer.position() / 2) / sampleRate);
                            
                            // put() reads from the backing array, so advance the input buffer manually.
                            inputBuffer.position(oldPosition + bytesToCopy);
                            
                            // The time is the extractor's time for the whole sample plus the
                            // offset of this piece within it.
                            encoder.queueInputBuffer(inputBufIndex, 0, bytesToCopy, extractor.getSampleTime() + pts, extractor.getSampleFlags());
                        }
                        
                        // Output is polled once per input step, so encoding runs alongside feeding
                        // rather than after it.
                        outputBufIndex = encoder.dequeueOutputBuffer(infoTmp, 1000);
    
                        // Keep presentation times from going backwards
                        if (infoTmp.presentationTimeUs > lastTimeUs)
                        {
                            lastTimeUs = infoTmp.presentationTimeUs;
                        }
                        else
                        {
                            infoTmp.presentationTimeUs = lastTimeUs;
                        }
                        
                        // Negative values other than INFO_OUTPUT_BUFFERS_CHANGED, such as a
                        // timeout or format change, are passed over.
                        if (outputBufIndex >= 0)
                        {
                            // The muxer track is added on the first real output so the format can
                            // carry the codec-specific data first.
                            if (!wroteHeader)
                            {
                                wroteHeader = true;
                                
                                // A fixed two-byte codec-specific data block is attached to the
                                // format as csd-0 before the track is added.
                                byte[] b = new byte[] { 0x12, 0x08 };
                                determiningFormat.setByteBuffer("csd-0", ByteBuffer.wrap(b));
                                
                                // Add the audio track to the muxer
                                audioTrackIndex = muxer.addTrack(determiningFormat);
                                // The muxer must be started after addTrack and before any
                                // writeSampleData.
                                muxer.start();
                            }
                            
                            ByteBuffer codecOutput = codecOutputBuffers[outputBufIndex];
                            
                            // Write the data to the output "file"
                            if (audioTrackIndex >= 0)
                            {
                                muxer.writeSampleData(audioTrackIndex, codecOutput, infoTmp);
                            }
                            else
                            {
                                Norratia.Logger.warn("Warning: samples received from codec before muxer started! Skipping samples...");
                            }
                            
                            encoder.releaseOutputBuffer(outputBufIndex, false);
                        }
                        else if (outputBufIndex == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED)
                        {
                            // Old indices refer to the new array after this change, so it must be
                            // refetched before the next output.
                            codecOutputBuffers = encoder.getOutputBuffers();
                        }
                    }
                    // Advance the input "file"
                    extractor.advance();
                }
                
                // Queue end of stream and drain what the encoder still holds
                boolean eosQueued = false;
                // Runs until the encoder outputs a buffer with the end-of-stream flag, after
                // queuing that flag once.
                while (true)
                {
                    if (!eosQueued)
                    {
                        // The end-of-stream buffer is empty and is retried each pass until an
                        // input buffer is free.
                        int eosIndex = encoder.dequeueInputBuffer(50);
                        if (eosIndex >= 0)
                        {
                            // Using lastTimeUs keeps the final timestamp from going back before
                            // the last sample.
                            encoder.queueInputBuffer(eosIndex, 0, 0, lastTimeUs, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                            eosQueued = true;
                        }
                    }
                    
                    // Drained output goes through the same timestamp clamp as in the main loop.
                    int drainIndex = encoder.dequeueOutputBuffer(infoTmp, 1000);
                    if (drainIndex >= 0)
                    {
                        // Keep presentation times from going backwards
                        if (infoTmp.presentationTimeUs > lastTimeUs)
                        {
                            lastTimeUs = infoTmp.presentationTimeUs;
                        }
                        else
                        {
                            infoTmp.presentationTimeUs = lastTimeUs;
                        }
                        
                        // Empty buffers, such as the final end-of-stream one, are released without
                        // being written.
                        if (infoTmp.size > 0)
                        {
                            if (!wroteHeader)
                            {
                                wroteHeader = true;
                                
                                byte[] b = new byte[] { 0x12, 0x08 };
                                determiningFormat.setByteBuffer("csd-0", ByteBuffer.wrap(b));
                                
                                // Add the audio track to the muxer
                                audioTrackIndex = muxer.addTrack(determiningFormat);
                                muxer.start();
                            }
                            // A write here could come before the track is added only if no output
                            // arrived in the main loop, which the header block above covers.
                            muxer.writeSampleData(audioTrackIndex, codecOutputBuffers[drainIndex], infoTmp);
                        }
                        
                        encoder.releaseOutputBuffer(drainIndex, false);
                        // The drain stops only on the encoder's end-of-stream flag.
                        if ((infoTmp.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0)
                        {
                            break;
                        }
                    }
                    else if (drainIndex == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED)
                    {
                        codecOutputBuffers = encoder.getOutputBuffers();
                    }
                }
                
                // The muxer is stopped last so that all samples written above are finalized into
                // voice.mp4.
                extractor.release();
                encoder.stop();
                encoder.release();
                muxer.stop();
                muxer.release();
                
                Norratia.Logger.verbose("done converting wav to mp4.");
                
                // Update the total number of bytes we're expecting to upload
                totalBytes += new File(uploadIntent.video_directory + "/voice.mp4").length();
    
                // Skips the conversion on later runs; a failure before this line leaves the state
                // unchanged.
                state = UploadState.CONVERTED_VOICE_TRACK;
            }
            catch (Throwable e)
            {
                Norratia.Logger.error("Couldn't convert voice track!");
                e.printStackTrace();
                // Turning voice off here changes the intent model, so the voice upload and the
                // voice flag sent to shareVideo both follow it.
                uploadIntent.voice_enabled = false;
            }
        }
    }
    
    /**
     * Writes the upload's progress and S3 details to .s3.nfo as one JSON line, so loadUploadInfo
     * can resume; errors are logged and otherwise ignored.
     */
    private void saveUploadInfo()
    {
        // The same path loadUploadInfo reads.
        File saveFile = new File(uploadIntent.video_directory + "/.s3.nfo");
        
        FileWriter fw = null;
        
        try
        {
            JSONObject json = new JSONObject();
            // Keeps the higher of the two ordinals; for example a run that failed in state
            // RECEIVED_VIDEO_ID after loading a saved UPLOAD_S3_VIDEO_UPLOADED still saves the
            // latter.
            json.put("upload_status", this.state.ordinal() > savedState.ordinal() ? this.state.ordinal() : savedState.ordinal());
            if (videoId != null)
            {
                json.put("video_id", videoId);
            }
            if (videoBucket != null)
            {
                json.put("video_bucket_name", videoBucket);
            }
            if (thumbnailBucket != null)
            {
                json.put("thumbnail_bucket_name", thumbnailBucket);
            }
            if (voiceBucket != null)
            {
                json.put("voice_bucket_name", voiceBucket);
            }
            if (videoKey != null)
            {
                json.put("video_key_name", videoKey);
            }
            if (voiceKey != null)
            {
                json.put("voice_key_name", voiceKey);
            }
            // Saved as a long, even when zero.
            json.put("clock_skew", clockSkew);
            if (uploadId != null)
            {
                json.put("upload_id", uploadId);
            }
            JSONArray strs = new JSONArray();
            // Null slots are written as JSON null, which loadUploadInfo reads back as the string
            // "null".
            if (etags != null)
            {
                for (int i = 0; i < etags.length; ++i)
                {
                    strs.put(i, etags[i]);
                }
            }
            // The array is written even when empty, so a saved file always has an etags entry.
            json.put("etags", strs);
            json.put("access_key", accessKey);
            json.put("secret_key", secretKey);
            json.put("session_token", sessionToken);
            
            // Opened without append, so each save replaces the previous file.
            fw = new FileWriter(saveFile, false);
            fw.write(json.toString());
        } catch (Exception e)
        {
            Norratia.Logger.error("Error writing to s3 info file");
        }
        finally
        {
            if (fw != null)
            {
                try
                {
                    fw.close();
                }
                catch (IOException e)
                {
                    // Catch any exceptions while trying to close the file
                    e.printStackTrace();
                }
            }
        }
    }
    
    /**
     * Builds a signed POST or PUT for an object in an S3 bucket; any other method gives null, and
     * the caller sets the body.
     */
    private HttpEntityEnclosingRequestBase buildRequest(String method, String mimeType, String bucket, String key, String queryString) throws Exception
    {
        HttpRequestBase request;
        if (method.equals("POST"))
        {
            request = new HttpPost();
        }
        else if (method.equals("PUT"))
        {
            request = new HttpPut();
        }
        else
        { return null; }
        
        // Virtual-hosted style: the bucket is part of the host name and the key is the path.
        String urlPath = "https://" + bucket + ".s3.amazonaws.com/" + key;
        if (queryString != null && queryString.length() > 0)
        {
            urlPath += "?" + queryString;
        }
        
        // The URL is passed through NorratiaSettings.getServerUrl before it becomes the request
        // URI.
        request.setURI(new URI(NorratiaSettings.getServerUrl(urlPath)));
        
        // Create the date, corrected by the server clock skew, in the format used to sign the request.
        Date date = new Date(System.currentTimeMillis() - clockSkew);
        // S3 needs an RFC 1123 date in GMT with English day and month names, hence the fixed US
        // locale.
        SimpleDateFormat sdf = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss z", Locale.US);
        sdf.setTimeZone(TimeZone.getTimeZone("GMT"));
        String dateStamp = sdf.format(date);
        
        // Compute auth for this request and its headers
        String authHeader = computeSignature(dateStamp, method, mimeType, bucket, key, queryString);
        // The header takes the form "AWS accessKey:signature".
        request.addHeader("Authorization", "AWS " + accessKey + ":" + authHeader);
        request.addHeader("User-Agent", "");
        request.addHeader("Date", dateStamp);
        request.addHeader("Host", bucket + ".s3.amazonaws.com");
        request.addHeader("Content-Type", mimeType);
        request.addHeader("x-amz-security-token", sessionToken);
        
        // Both HttpPost and HttpPut can carry a body, so the cast holds for the two methods built
        // above.
        return (HttpEntityEnclosingRequestBase) request;
    }
    
    /**
     * Signs a request with HMAC-SHA1 over S3's string to sign, using the temporary secret key, and
     * returns the Base64 digest.
     */
    private String computeSignature(String dateStamp, String method, String mimeType, String bucket, String key, String queryString) throws Exception
    {
        // First construct the string to sign
        String stringToSign = method + "\n\n" + mimeType + "\n" + dateStamp + "\nx-amz-security-token:" + sessionToken + "\n/" + bucket + "/" + key;
        
        // For a start request the string ends up as "POST\n\nvideo/mp4\n" + date +
        // "\nx-amz-security-token:" + token + "\n/" + bucket + "/" + key + "?uploads"; the empty
        // second line stands for the unused Content-MD5.
        if (queryString != null && !queryString.equals(""))
        {
            stringToSign += "?" + queryString;
        }
        
        // Both key and string are turned into bytes with the platform default charset.
        SecretKeySpec signingKey = new SecretKeySpec(secretKey.getBytes(), "HmacSHA1");
        Mac mac = null;
        try
        {
            mac = Mac.getInstance("HmacSHA1");
            mac.init(signingKey);
            byte[] rawHmac = mac.doFinal(stringToSign.getBytes());
            // NO_WRAP keeps the signature on one line so it fits in a header.
            return Base64.encodeToString(rawHmac, Base64.NO_WRAP);
        }
        catch (Exception e)
        {
            Norratia.Logger.error("Something unexpected happened while making a signature for S3...");
            throw e;
        }
    }
    
    /**
     * The set is static, so a listener hears every upload task, told apart by local id.
     */
    public static void addListener(UploadListener listener)
    {
        listeners.add(listener);
    }
    
    /**
     * Returns whether the listener was registered.
     */
    public static boolean removeListener(UploadListener listener)
    {
        return listeners.remove(listener);
    }
    
    /**
     * Tells listeners the server id that goes with this upload's local id.
     */
    private void notifyVideoIdReceived()
    {
        // Copying first lets a listener add or remove itself without breaking the loop.
        Set<UploadListener> copyOfListeners = new HashSet<UploadListener>();
        copyOfListeners.addAll(listeners);
        for (UploadListener listener : copyOfListeners)
        {
            listener.receivedVideoId(localId, videoId);
        }
    }

    /**
     * Static so the constructor can call it with the ids from the intent.
     */
    private static void notifyShared(List<ShareModel> shares, String localId, String videoId)
    {
        Set<UploadListener> copyOfListeners = new HashSet<UploadListener>();
        copyOfListeners.addAll(listeners);
        for (UploadListener listener : copyOfListeners)
        {
            listener.shareTo(shares, localId, videoId);
        }
    }
    
    /**
     * Tells listeners and Norratia that the video upload is starting, along with the retry count
     * and reserved link.
     */
    private void notifyUploadStarted(String reservedUrl)
    {
        lastProgressTime = 0; // Reset the last progress time since we just started a new upload
    
        Set<UploadListener> copyOfListeners = new HashSet<UploadListener>();
        copyOfListeners.addAll(listeners);
        for (UploadListener listener : copyOfListeners)
        {
            listener.uploadStarted(localId, retryCount);
        }
        
        // Norratia hears of the start with the reserved link built by uploadTrack.
        Norratia.notifyVideoWillBeginUploading(videoId, reservedUrl);
    }

    /**
     * Sent each time uploadTrack enters the video case below UPLOAD_S3_VIDEO_STARTED.
     */
    private void notifyVideoUploadStarted()
    {
        Set<UploadListener> copyOfListeners = new HashSet<UploadListener>();
        copyOfListeners.addAll(listeners);
        for (UploadListener listener : copyOfListeners)
        {
            listener.videoUploadStarted(localId);
        }
    }
    
    /**
     * Wraps the HTTP client's output stream so each byte written is counted into the task's
     * bytesSent and may trigger a progress report.
     */
    final class ProgressOutputStream extends OutputStream
    {
        private final OutputStream delegate;
        
        public ProgressOutputStream(OutputStream delegate)
        {
            this.delegate = delegate;
        }
        
        public final void write(int b) throws IOException
        {
            delegate.write(b);
            this.addBytes(1);
        }
        
        public final void write(byte[] b) throws IOException
        {
            delegate.write(b);
            this.addBytes(b.length);
        }
        
        public final void write(byte[] b, int off, int len) throws IOException
        {
            delegate.write(b, off, len);
            this.addBytes(len);
        }
        
        public final void flush() throws IOException
        {
            delegate.flush();
        }
        
        public final void close() throws IOException
        {
            delegate.close();
        }
        
        /**
         * Counts are added as they are written, so bytesSent grows across every part and both
         * tracks of the upload.
         */
        private void addBytes(long count)
        {
            // bytesSent is the outer task's field; the counter lives in the task, not in this
            // stream.
            bytesSent += count;
            reportProgress();
        }
    }
    
    /**
     * Sends a fixed number of bytes from a file stream and counts them through a
     * ProgressOutputStream as the request body is written.
     */
    final class ProgressEntity extends InputStreamEntity
    {
        private ProgressOutputStream progressStream;
        
        public ProgressEntity(final FileInputStream fis, long len)
        {
            super(fis, len);
        }
        
        @Override
        public final void writeTo(OutputStream outstream) throws IOException
        {
            // A new counting wrapper is made each time the body is written.
            progressStream = new ProgressOutputStream(outstream);
            super.writeTo(progressStream);
        }
    }
    
    /**
     * Sends bytesSent as a fraction of totalBytes to listeners and Norratia, at most once per
     * progressIntervalNanos.
     */
    public final void reportProgress()
    {
        // Only report progress once per interval
        if (System.nanoTime() - lastProgressTime <= progressIntervalNanos)
        {
            return;
        }
    
        // The time is taken before the report, so the interval runs from when the report starts.
        lastProgressTime = System.nanoTime();
        
        try
        {
            // A zero total would give a meaningless fraction, so nothing is sent until a size is
            // known.
            if (totalBytes > 0)
            {
                // For example 3,000,000 bytes sent of 12,000,000 gives 0.25.
                float progress = ((float) bytesSent) / ((float) totalBytes);
                
                Set<UploadListener> copyOfListeners = new HashSet<UploadListener>();
                copyOfListeners.addAll(listeners);
                for (UploadListener listener : copyOfListeners)
                {
                    listener.uploadProgressed(localId, progress);
                }
                
                Norratia.notifyVideoUploadProgressed(videoId, progress);
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }
    
    /**
     * Sent after the last track's completion: voice if enabled, otherwise video.
     */
    private void notifyUploadFinished()
    {
        Set<UploadListener> copyOfListeners = new HashSet<UploadListener>();
        copyOfListeners.addAll(listeners);
        for (UploadListener listener : copyOfListeners)
        {
            listener.uploadFinished(localId);
        }
    }

    /**
     * Sent each time the video's multipart upload is completed.
     */
    private void notifyVideoUploadFinished()
    {
        Set<UploadListener> copyOfListeners = new HashSet<UploadListener>();
        copyOfListeners.addAll(listeners);
        for (UploadListener listener : copyOfListeners)
        {
            listener.videoUploadFinished(localId);
        }
    }

    /**
     * Sent each time the voice track's multipart upload is completed.
     */
    private void notifyVoiceUploadFinished()
    {
        Set<UploadListener> copyOfListeners = new HashSet<UploadListener>();
        copyOfListeners.addAll(listeners);
        for (UploadListener listener : copyOfListeners)
        {
            listener.voiceUploadFinished(localId);
        }
    }
    
    /**
     * Reports the end of the task with its outcome to listeners and to Norratia.
     */
    private void notifyUploaderDone(boolean success)
    {
        Set<UploadListener> copyOfListeners = new HashSet<UploadListener>();
        copyOfListeners.addAll(listeners);
        for (UploadListener listener : copyOfListeners)
        {
            listener.uploaderDone(localId, success);
        }
        
        // The server id may still be empty if the task ended before a video id was reserved.
        Norratia.notifyVideoFinishedUploading(videoId, success);
    }
    
    /**
     * Builds the shared parser factory once, when the class is loaded.
     */
    static
    {
        try
        {
            parserFactory = XmlPullParserFactory.newInstance();
            // Namespace awareness lets getName give the local element name without a prefix.
            parserFactory.setNamespaceAware(true);
        }
        catch (XmlPullParserException e)
        {
            Norratia.Logger.error("Unexpected exception during XML parser initialization...");
            e.printStackTrace();
        }
    }
    
    /**
     * Selects which bucket, key, MIME type and local file each S3 step uses.
     */
    enum TrackType
    {
        VIDEO, VOICE
    }
    
    /**
     * Steps are compared by ordinal and saved as ordinals in .s3.nfo, so values must stay in
     * pipeline order and new ones must not shift existing ones.
     */
    public enum UploadState
    {
        UPLOAD_READY, UPLOAD_STARTED, RECEIVED_VIDEO_ID, CONVERTED_VOICE_TRACK, UPLOAD_S3_THUMBNAIL, UPLOAD_S3_VIDEO_STARTED, UPLOAD_S3_VIDEO_UPLOADED, UPLOAD_S3_VOICE_STARTED, UPLOAD_S3_VOICE_UPLOADED, SHARED_LINKS, UPLOAD_COMPLETED
    }
}

package com.norratia.android;

import android.graphics.Bitmap;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.media.ThumbnailUtils;
import android.os.Environment;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Date;
import java.util.Random;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A recorded video.
 *
 */
public class Video {
    /**
     * The status of the video upload.
     */
    public enum VideoUploadStatus {
        KC_UPLOAD_READY,
		KC_UPLOAD_STARTED,
		KC_UPLOAD_S3_CREDENTIALS,
		KC_UPLOAD_S3_THUMBNAIL,
		KC_UPLOAD_S3_UPLOADED,
        KC_UPLOAD_POST_S3_POST,
        KC_UPLOAD_COMPLETED
	};

    /**
     * Replace the video's metadata with the given JSON string.
     *
     * @param  metadata A JSON String to override metadata.
     */
    public void setMetadataDict(String metadata) throws JSONException {
        this.metadata = new JSONObject(metadata);
    }

    /**
     * Add a parameter of type long to the video's metadata.
     *
     * @param key  A String that represents the key for the parameter to be added.
     * @param value  A long that represents the value for the parameter to be added.
     */
    public void setMetadata(String key, long value) throws JSONException {
        this.metadata.put(key, value);
    }

    /**
     * Add a parameter of type int to the video's metadata.
     *
     * @param key  A String that represents the key for the parameter to be added.
     * @param value  An int that represents the value for the parameter to be added.
     */
    public void setMetadata(String key, int value) throws JSONException {
        this.metadata.put(key, value);
    }

    /**
     * Add a parameter of type double to the video's metadata.
     *
     * @param key  A String that represents the key for the parameter to be added.
     * @param value  A double that represents the value for the parameter to be added.
     */
    public void setMetadata(String key, double value) throws JSONException {
        this.metadata.put(key, value);
    }

    /**
     * Add a parameter of type String to the video's metadata.
     *
     * @param key  A String that represents the key for the parameter to be added.
     * @param value  A String that represents the value for the parameter to be added.
     */
    public void setMetadata(String key, String value) throws JSONException {
        this.metadata.put(key, value);
    }

    /**
     * Add a parameter of type boolean to the video's metadata.
     *
     * @param key  A String that represents the key for the parameter to be added.
     * @param value  A boolean that represents the value for the parameter to be added.
     */
    public void setMetadata(String key, boolean value) throws JSONException {
        this.metadata.put(key, value);
    }

    
    public void setYoutubeDescription(String decsription) {
    	this.youtubeDescription = decsription;
    }

    public void setYoutubeKeywords(String words) {
        this.youtubeKeywords = words;
    }
    
    public void setFacebookDescription(String description) {
    	this.facebookDescription = description;
    }

    public void setTwitterDescription(String description) {
    	this.twitterDescription = description;
    }
    
	public void setLevel(String level) {
		this.level = level;
	}
    
	public void setScore(double score) {
		this.score = score;
	}
    
    /**
     * Retrieve an int parameter from the metadata.
     *
     * @param key  A String that represents the key for the parameter to be retrieved.
     * @return An int value that represents the value of the given key
     */
    public int getMetadataInt(String key) throws JSONException {
        return this.metadata.getInt(key);
    }

    /**
     * Retrieve a long parameter from the metadata.
     *
     * @param key  A String that represents the key for the parameter to be retrieved.
     * @return A long value that represents the value of the given key
     */
    public long getMetadataLong(String key) throws JSONException {
        return this.metadata.getLong(key);
    }

    /**
     * Retrieve a double parameter from the metadata.
     *
     * @param key  A String that represents the key for the parameter to be retrieved.
     * @return A double value that represents the value of the given key
     */
    public double getMetadataDouble(String key) throws JSONException {
        return this.metadata.getDouble(key);
    }

    /**
     * Retrieve a String parameter from the metadata.
     *
     * @param key  A String that represents the key for the parameter to be retrieved.
     * @return A String value that represents the value of the given key
     */
    public String getMetadataString(String key) throws JSONException {
        return this.metadata.getString(key);
    }

    /**
     * Retrieve a boolean parameter from the metadata.
     *
     * @param key  A String that represents the key for the parameter to be retrieved.
     * @return A boolean value that represents the value of the given key
     */
    public boolean getMetadataBoolean(String key) throws JSONException {
        return this.metadata.getBoolean(key);
    }

    /**
     * Retrieve the description for youtube.
     *
     * @return string of the youtube description.
     */
    public String getYoutubeDescription() {
    	return this.youtubeDescription;
    }

    public String getYoutubeKeywords() {
        return this.youtubeKeywords;
    }
    
    /**
     * Retrieve the description for facebook.
     *
     * @return string of the facebook description.
     */
    public String getFacebookDescription() {
    	return this.facebookDescription;
    }
    
    /**
     * Retrieve the description for twitter.
     *
     * @return string of the twitter description.
     */
    public String getTwitterDescription() {
    	return this.twitterDescription;
    }
    
    /**
     * Retrieve the level of place in the game when the video was recorded.
     *
     * @return string of the current level of the user when recording the video.
     */
    public String getLevel() {
    	return this.level;
    }

    /**
     * Retrieve the score of the user in the game when the video was recorded.
     *
     * @return the score of the user in the game when recording the video.
     */
    public double getScore() {
    	return this.score;
    }
 
    /**
     * The current status of the video upload.
     */
    public VideoUploadStatus uploadStatus;

    /**
     * The duration of the video, in seconds.
     */
    double duration;

    String title;

    double score;
    
    String shareLink;

    String shareCaption;

    String shareTitle;
    
    String shareNote;
    
    String shareUrl;
    
    String shareImage;
    
    String shareTags;

    String shareExtra;

    /**
     * Youtube description for the video
     *
     */
    String youtubeDescription;

    /**
     * Youtube Keywords for the video
     *
     */
    String youtubeKeywords;

    /**
     * Facebook description for the video
     *
     */
    String facebookDescription;

    /**
     * Twitter description for the video
     *
     */
    String twitterDescription;

    /**
     * Level of place in the game when recording the video
     *
     */    
    String level;
    /**
     * The listener that will be notified when the video status changes.
     */
    VideoStatusListener listener;

    /**
     * The ID of the current upload.
     */
    public String uploadId;

    public String[] etags;
    
    /**
     * The number of times that the video upload has been retried.
     */
    public int uploadRetryCount;

    /**
     * Custom metadata for the video.
     */
    JSONObject metadata;

    /**
     * Random ID of the recording, also used as the name of its directory.
     */
    String recordingId;

    /**
     * True once the video's thumbnail image has been uploaded.
     */
    public boolean thumbnailUploaded;

    /**
     * The number of video parts that have been uploaded.
     */
    public int uploadedPart;

    private static String developerKey;
    private static String developerSecret;
    private boolean muxerStarted;
    private boolean hasAudioTrack;
    private int videoTrackIndex;
    private int audioTrackIndex;
    private MediaMuxer muxer;
    private VideoWriter videoWriter;
    private Uploader uploader;

    boolean stopSucceeded;
    boolean stopCompleted;

    private static String storageDirOverride;

    /**
     * Retrieve the developer key.
     * @return A string with the developer key.
     */
    public static String getDeveloperKey() {
        return developerKey;
    }

    static void setDeveloperCredentials(String key, String secret) {
        developerKey = key;
        developerSecret = secret;
    }

	/**
	 * Builds a 16-character id from the 62 letters and digits. The seed is the current time
	 * truncated to int, so two calls in the same millisecond give the same id.
	 */
	private static String generateRandomId() {
		String str = "";
		String values = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789";
        long now = (new Date()).getTime();
		Random r = new Random((int)now);
		int length = 16;
		for (int i = 0; i < length; i++) {
			int num = r.nextInt();
			// Random.nextInt() can be negative, and Java's % keeps the sign. Adding the length
			// first keeps the index in 0..61, e.g. -5 % 62 = -5, then (-5 + 62) % 62 = 57.
			int index = ((num % values.length()) + values.length()) % values.length();
			str += values.substring(index, index + 1);
		}
		return str;
	}

    /**
     * The recording directory and the manifest update must come before the muxer is created. The
     * muxer writes video.mp4 inside that directory, and the manifest pass deletes earlier
     * recordings.
     */
    Video(VideoWriter videoWriter) {
        this.videoWriter = videoWriter;
		recordingId = generateRandomId();
        File f = new File(getRecordingDir());
        f.mkdir();
        uploadedPart = 0;

        this.uploadStatus = VideoUploadStatus.KC_UPLOAD_READY;
        this.uploadId = null;
        this.uploadRetryCount = 0;
        // The writer gets a reference back to this video so it can later call the muxer and set
        // duration and stop flags.
        videoWriter.attachVideo(this);
		metadata = new JSONObject();

		this.youtubeDescription = "Check out my awesome gameplay.";
        this.facebookDescription = "Check out my awesome gameplay.";
   		this.twitterDescription = "Check out my awesome gameplay.";
        this.youtubeKeywords = "Mobile Games, Recording, Norratia, Android";

        if (Norratia.getDefaultYoutubeDescription()!= null) {
        	this.youtubeDescription = Norratia.getDefaultYoutubeDescription();
        }
        if (Norratia.getDefaultFacebookDescription() != null) {
        	this.facebookDescription = Norratia.getDefaultFacebookDescription();
        }
        if (Norratia.getDefaultTwitterDescription() != null) {
        	this.twitterDescription = Norratia.getDefaultTwitterDescription();
        }
        if (Norratia.getDefaultYoutubeKeywords() != null) {
            this.youtubeKeywords = Norratia.getDefaultYoutubeKeywords();
        }
        this.level = "1";
        this.score = 1000;

        // Passes over old recordings before this one gets its own line. Otherwise the new entry
        // would be read and its directory deleted.
        updateManifest(this);
        try {
			// If creating the muxer fails, muxer stays null. The muxer methods then do nothing and
			// filesExist returns false.
			muxer = new MediaMuxer(getVideoPath(), MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
		} catch (IOException e) {
			e.printStackTrace();
		}
    }

    /**
     * Returns false only when an exception is thrown. A delete() that returns false without
     * throwing still counts as success.
     */
    static boolean deleteRecursively(File file) {
        try {
            if (file.isDirectory()) {
                if (file.list().length == 0) {
                    file.delete();
                } else {
                    String files[] = file.list();
                    for (String temp : files) {
                        File fileDelete = new File(file, temp);
                        deleteRecursively(fileDelete);
                    }
                    // Checks the listing again, because a child that could not be removed leaves
                    // the directory non-empty.
                    if (file.list().length == 0) {
                        file.delete();
                    }
                }
            } else {
                file.delete();
            }
        } catch (Exception e) {
            return false;
        }
        return true;
    }

    /**
     * Each manifest line is "<millis> <recordingId>". Lines with fewer than two tokens are dropped
     * from the rewritten file.
     */
    private static void updateManifest(Video video) {
        String manifest = "";
        try {
            // Delete earlier recordings that are not being uploaded; only entries whose deletion failed stay in the manifest
            File f = new File(getStorageDir() + "/norratia-manifest.txt");
            if (!f.exists())
                f.createNewFile();

            BufferedReader br = new BufferedReader(new FileReader(f));
            String line = null;
            while ((line = br.readLine()) != null) {
                String[] splits = line.split("\\s+");
                if (splits.length < 2)
                    continue;

                String recordingDir = splits[1];
                String recordingPath = getStorageDir() + "/" + recordingDir;
                boolean keep = false;

                // A recording still in use by Uploader is not deleted but kept, so a later
                // rewrite deletes it.
                if (Uploader.isUploading(recordingDir) || !deleteRecursively(new File(recordingPath)))
                    keep = true;

                if (keep)
                    manifest += line + "\n";
            }
            br.close();
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            File f = new File(getStorageDir() + "/norratia-manifest.txt");
            // Overwrites the file rather than appending, so the manifest holds only the kept lines
            // plus this recording.
            FileWriter writer = new FileWriter(f, false);
            writer.write(manifest);
            writer.write((new Date()).getTime() + " " + video.recordingId + "\n");
            writer.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sets the listener being notified when a video status changes.
     *
     * @param listener The listener to notify.
     */
    public void setListener(VideoStatusListener listener) {
        this.listener = listener;
    }

    /**
     * Tracks can only be added before start(), so this runs at most once per start/stop cycle. A
     * second call while started is ignored.
     */
    final void startMuxer(MediaFormat videoFormat, MediaFormat audioFormat)
    {
        if (muxer == null)
            return;
        synchronized (muxer) {
            if (muxerStarted)
                return;

            videoTrackIndex = muxer.addTrack(videoFormat);
            hasAudioTrack = audioFormat != null;
            if (hasAudioTrack)
                audioTrackIndex = muxer.addTrack(audioFormat);
            muxer.start();
            muxerStarted = true;
        }
    }

    /**
     * Position and limit are set so the muxer reads only the valid bytes, from offset to offset +
     * size.
     */
    final void writeVideoSample(ByteBuffer encodedData, MediaCodec.BufferInfo session) {
        if ((session.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) {
            // The codec config data was pulled out and fed to the muxer when we got
            // the INFO_OUTPUT_FORMAT_CHANGED status.  Ignore it.
        } else if (session.size == 0) {
            // no sample
        } else {
            encodedData.position(session.offset);
            encodedData.limit(session.offset + session.size);
            
            if (muxer == null)
                return;
            synchronized (muxer) {
                muxer.writeSampleData(videoTrackIndex, encodedData, session);
            }
        }
    }

    /**
     * When the muxer was started without an audio format, audio samples are dropped, because no
     * audio track index exists.
     */
    final void writeAudioSample(ByteBuffer encodedData, MediaCodec.BufferInfo session) {
        if ((session.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) {
            // The codec config data was pulled out and fed to the muxer when we got
            // the INFO_OUTPUT_FORMAT_CHANGED status.  Ignore it.
        } else if (session.size == 0) {
            // no sample
        } else if (hasAudioTrack) {
            encodedData.position(session.offset);
            encodedData.limit(session.offset + session.size);
            
            if (muxer == null)
                return;
            synchronized (muxer) {
                muxer.writeSampleData(audioTrackIndex, encodedData, session);
            }
        }
    }

    /**
     * Stopping also releases the muxer, and this class never creates a new one. A second recording
     * with the same Video cannot write.
     */
    final void stopMuxer() {        
        if (muxer == null)
            return;
        synchronized (muxer) {
            if (!muxerStarted)
                return;

            try {
                muxer.stop();
                muxer.release();
                // The thumbnail is made from the finished file, so it must come after stop(). If
                // it fails with an exception, the recording is reported as failed.
                saveThumbnail();
                this.stopCompleted = true;
                if (listener != null)
                    listener.notifyLocalVideoReady(this);
            } catch (Exception e) {
                // The failure path clears both flags. The success path leaves stopSucceeded as the
                // writer set it.
                this.stopSucceeded = false;
                this.stopCompleted = false;
                e.printStackTrace();
                if (listener != null)
                    listener.notifyLocalVideoFailed(this);
            }
            muxerStarted = false;
        }
    }

    
    /**
     * Returns false on file errors and for a null bitmap, from an unreadable video.
     */
    private boolean saveThumbnail(){
    	Bitmap bm = ThumbnailUtils.createVideoThumbnail(getVideoPath(), 1);
    	if (bm == null)
    		return false;
    	File file = new File(getThumbnailPath());
		FileOutputStream fOut;    	
		try {
			fOut = new FileOutputStream(file);
			bm.compress(Bitmap.CompressFormat.JPEG, 100, fOut);
			    fOut.flush();
		        fOut.close();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			return false;
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
    	return true;
    }
    
    static void setStorageDir(String path) {
        storageDirOverride = path;
    }

    static String getStorageDir() {
        if (storageDirOverride == null)
            return Environment.getExternalStorageDirectory().getPath() + "/Movies";
        else
            return storageDirOverride;
    }

    private String getRecordingDir() {
        return getStorageDir() + "/" + recordingId;
    }

    final File getVideoFile() {
        return new File(getVideoPath());
    }
    
    private String getVideoPath() {
        return getRecordingDir() + "/video.mp4";
    }

    final File getThumbnailFile() {
        return new File(getThumbnailPath());
    }

    final String getThumbnailPath() {
        return getRecordingDir() + "/thumbnail.jpg";
    }

    /**
     * Starts the recording.
     */
    public void startRecording() {
        videoWriter.startEncoding();
    }

    /**
     * Stops the recording.
     */
    public void stopRecording(boolean blocking) {
        videoWriter.stopEncoding(blocking);
    }

    /**
     * Pauses the recording.
     */
    public void pauseRecording() {
        videoWriter.pauseEncoding();
    }

    /**
     * Resumes the recording.
     */
    public void resumeRecording() {
        videoWriter.resumeEncoding();
    }

    /**
     * Starts uploading this video.
     *
     * @param sharer  The sharer used for the upload.
     */
    public void upload(Sharer sharer) {
        if (uploader == null)
            uploader = new Uploader(developerKey, developerSecret);
        uploader.upload(this, sharer);
    }
    
    
    
    /**
     * Locks on the muxer so the check does not run while a stop is in progress.
     */
    public boolean filesExist() {
    	boolean videoExists;
        boolean imageExists;
        if (muxer == null)
            return false;
    	synchronized (muxer) {
            videoExists = getVideoFile().exists();
            imageExists = getThumbnailFile().exists();
        }
        if (videoExists && imageExists)
        	return true;
        return false;    	
    }
    

    /**
     * Checks if the video files are ready for uploading.
     * @return true if the video and thumbnail files are readable.
     */
    public boolean isReady() {
        File videoFile = getVideoFile();
        File file = getThumbnailFile();

        if (file.canRead() && videoFile.canRead())
            return true;
        return false;
    }
}

package com.norratia.android;

import android.graphics.Bitmap;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.media.ThumbnailUtils;
import android.os.Environment;
import android.provider.MediaStore;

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
 * Video Object
 * <p/>
 * This class represents the .mp4 object that's produced by the encoding process.
 */
public class Video {
    /**
     * Video Upload Status
     * An enum representing all of the possible states the video can be in during the upload process,
     * to Norratia servers and Social networks.
     */
    public enum VideoUploadStatus {
        /**
         * The constants are the states an upload can be in; uploadStatus starts at KC_UPLOAD_READY
         * in the constructor.
         */
        KC_UPLOAD_READY,
        KC_UPLOAD_STARTED,
        KC_UPLOAD_S3_CREDENTIALS,
        KC_UPLOAD_S3_THUMBNAIL,
        KC_UPLOAD_S3_UPLOADED,
        KC_UPLOAD_POST_S3_POST,
        KC_UPLOAD_COMPLETED,
    }

    String level;
    double score;
    String youtubeDescription;
    String youtubeKeywords;
    String facebookDescription;
    String twitterDescription;
    double durationSeconds;
    public String[] etags;
    // Metadata of the video.
    JSONObject metadata;
    // Upload status of the video.
    public VideoUploadStatus uploadStatus;
    // Upload id of the video.
    public String uploadId;
    /**
     * Set to 0 in the constructor.
     */
    public int uploadedPart;
    // Whether or not the upload's thumbnail has been uploaded.
    public boolean thumbnailUploaded;
    // The number of times this video has been retried.
    public int uploadRetryCount;
    // Set to true when recording stops; set to false when an error has occurred during the processing (encoding) step of the video.
    boolean processingFailed;
    // Boolean field is set to true when processing (encoding) step of the video has completed.
    boolean processingFinished;

    String youtubeTitle;
    String metadataGenre;
    String metadataLocation;
    String metadataSource;
    String metadataAuthor;
    String metadataLanguage;
    String metadataTag;
    String metadataCategory;
    String metadataRegion;
    String sessionId;
    private static String developerKey;
    private static String developerSecret;
    private int videoTrackIndex;
    private int audioTrackIndex;
    private MediaMuxer muxer;
    private final Object muxerLock = new Object();
    private boolean muxerStarted;
    private boolean hasAudioTrack;
    private VideoWriter writer;
    private Uploader uploader;
    private static String storageDirectory;
    VideoStatusListenerBase listener;

    /**
     * void setMetadataDict(String json)
     * <p/>
     *
     * @param json : Set the metadata to json object.
     * @return : void
     */
    public void setMetadataDict(String json) throws JSONException {
        // Replaces the whole metadata object, so keys set earlier through setMetadata are dropped.
        // If the text is not valid JSON the constructor throws and the previous metadata is kept.
        this.metadata = new JSONObject(json);
    }

    /**
     * void setMetadata(String key, long value)
     * Sets a metadata key to the long value specified.
     *
     * @param key   : String representing the metadata key to set.
     * @param value : Long value to set the metadata to.
     * @return : void
     */
    public void setMetadata(String key, long value) throws JSONException {
        // JSONObject.put replaces any value already stored under the same key, whatever its type.
        this.metadata.put(key, value);
    }

    /**
     * void setMetadata(String key, int value)
     * Sets a metadata key to the int value specified.
     * @param key   : String representing the metadata key to set.
     * @param value : Int value to use to set the metadata with.
     * @return : void
     */
    public void setMetadata(String key, int value) throws JSONException {
        this.metadata.put(key, value);
    }

    /**
     * void setMetadata(String key, double value)
     * Sets a metadata key to the double value specified.
     *
     * @param key   : String representing the metadata key to set.
     * @param value : Double value to set the metadata to.
     * @return : void
     */
    public void setMetadata(String key, double value) throws JSONException {
        this.metadata.put(key, value);
    }

    /**
     * void setMetadata(String key, String value)
     * Sets a metadata key to the String value specified.
     * <p/>
     *
     * @param key   : String representing the metadata key to set.
     * @param value : String value to set the metadata to.
     * @return : void
     */
    public void setMetadata(String key, String value) throws JSONException {
        this.metadata.put(key, value);
    }

    /**
     * void setMetadata(String key, boolean value)
     * <p/>
     * Sets a metadata key to the boolean value specified.
     *
     * @param key   : String representing the metadata key to set.
     * @param value : Boolean value to set the metadata to.
     * @return : void
     */
    public void setMetadata(String key, boolean value) throws JSONException {
        this.metadata.put(key, value);
    }

    /**
     * void setYoutubeDescription(String description)
     * <p/>
     * Set YouTube video description. The default value is "Check out my awesome gameplay."
     *
     * @param description : String for the new description to set.
     * @return : void
     */
    public void setYoutubeDescription(String description) {
        this.youtubeDescription = description;
    }

    /**
     * void setYoutubeKeywords(String keywords)
     * <p/>
     * Set YouTube keywords. The default value is "Mobile Games, Recording, Norratia, Android".
     *
     * @param keywords : String for the comma separated keywords for the video.
     * @return : void
     */
    public void setYoutubeKeywords(String keywords) {
        this.youtubeKeywords = keywords;
    }

    /**
     * void setFacebookDescription(String description)
     * <p/>
     * Set Facebook post description.
     *
     * @param description : String for Faceboo share description.
     * @return : void
     */
    public void setFacebookDescription(String description) {
        this.facebookDescription = description;
    }

    /**
     * void setTwitterDescription(String description)
     * <p/>
     * Set Twitter post description.
     * <p/>
     *
     * @param description : String for Twitter share description.
     * @return : void
     */
    public void setTwitterDescription(String description) {
        this.twitterDescription = description;
    }

    /**
     * void setLevel(String level)
     * Set the level when the recording occurred.
     * <p/>
     *
     * @param level : String representing the level the user is on.
     * @return : void
     */
    public void setLevel(String level) {
        this.level = level;
    }

    /**
     * void setScore(double score)
     * <p/>
     * Set the score for the video.
     * <p/>
     *
     * @param score : double representing the score the video should be associated with.
     * @return : void
     */
    public void setScore(double score) {
        this.score = score;
    }

    /**
     * int getMetadataInt(String key)
     * <p/>
     * Get the int metadata value stored with the metadata key.
     * <p/>
     *
     * @param key : String representing the metadata thr user wishes to retrieve the metadata of.
     * @return : int : An int represented the metadata.
     */
    public int getMetadataInt(String key) throws JSONException {
        // JSONObject.getInt throws JSONException when the key is missing or its value cannot be
        // read as a number.
        return this.metadata.getInt(key);
    }

    /**
     * long getMetadataLong(String key)
     * <p/>
     * Get the long metadata value stored with the metadata key.
     * <p/>
     *
     * @param key : String representing the metadata thr user wishes to retrieve the metadata of.
     * @return : long : A long represented the metadata.
     */
    public long getMetadataLong(String key) throws JSONException {
        return this.metadata.getLong(key);
    }

    /**
     * double getMetadataDouble(String key)
     * <p/>
     * Get the double metadata value stored with the metadata key.
     * <p/>
     *
     * @param key : String representing the metadata the user wishes to retrieve the metadata of.
     * @return : double : A double representing the metadata.
     */
    public double getMetadataDouble(String key) throws JSONException {
        return this.metadata.getDouble(key);
    }

    /**
     * String getMetadataString(String key)
     * <p/>
     * Get the String metadata value stored with the metadata key.
     * <p/>
     *
     * @param key : String representing the metadata the user wishes to retrieve the metadata of.
     * @return : String : A String representing the metadata.
     */
    public String getMetadataString(String key) throws JSONException {
        return this.metadata.getString(key);
    }

    /**
     * boolean getMetadataBoolean(String key)
     * Get the boolean metadata value stored with the metadata key.
     * <p/>
     *
     * @param key : String that represents the metadata key the user wishes to retrieve the metadata of.
     * @return : boolean A boolean value representing the metadata.
     */
    public boolean getMetadataBoolean(String key) throws JSONException {
        return this.metadata.getBoolean(key);
    }

    /**
     * String getYoutubeDescription()
     * This method gets the YouTube description that is associated with the video. The default is
     * Norratia's default YouTube description when one is set.
     * <p>
     * Default Value = "Check out my awesome gameplay."
     * </p>
     * @return (String). Default: "Check out my awesome gameplay."
     */
    public String getYoutubeDescription() {
        return this.youtubeDescription;
    }

    /**
     * String getYoutubeKeywords()
     * This method gets the YouTube keywords that are associated with the video. The default is
     * Norratia's default YouTube keywords when they are set.
     * <p>
     * Default Value = "Mobile Games, Recording, Norratia, Android"
     * </p>
     * @return (String). Default: "Mobile Games, Recording, Norratia, Android"
     */
    public String getYoutubeKeywords() {
        return this.youtubeKeywords;
    }

    /**
     * String getFacebookDescription()
     * This method gets the Facebook description that is associated with the video. The default is
     * Norratia's default Facebook description when one is set.
     * <p>
     * Default Value = "Check out my awesome gameplay."
     * </p>
     * @return (String). Default: "Check out my awesome gameplay."
     */
    public String getFacebookDescription() {
        return this.facebookDescription;
    }

    /**
     * String getTwitterDescription()
     * This method gets the Twitter description that is associated with the video. The default is
     * Norratia's default Twitter description when one is set.
     * <p>
     * Default Value = "Check out my awesome gameplay."
     * </p>
     * @return (String). Default: "Check out my awesome gameplay."
     */
    public String getTwitterDescription() {
        return this.twitterDescription;
    }

    /**
     * String getLevel()
     * This method gets the level associated with the video
     * @return (String). Default: 1
     */
    public String getLevel() {
        return this.level;
    }

    /**
     * double getScore()
     * This method gets the score associated with the video
     *  @return (double). Default: 1000.0
     */
    public double getScore() {
        return this.score;
    }

    /**
     * String getDeveloperKey()
     * This method gets the developer key. Separate from secret key.
     * @return (String). Developer key.
     */
    public static String getDeveloperKey() {
        return developerKey;
    }

    /**
     * static void setDeveloperCredentials(String key, String secret)
     * This method sets the developer key and secret used when uploading videos.
     *
     * @param developerKey Unique developer key.
     * @param developerSecret Developer's secret key.
     * @return : void
     */
    static void setDeveloperCredentials(String developerKey, String developerSecret) {
        // These are static, so they are shared by every Video. upload() copies them into the
        // Uploader when it is first created for a video.
        Video.developerKey = developerKey;
        Video.developerSecret = developerSecret;
    }

    /**
     * Generates a 16-character alphanumeric session id for the video.
     */
    private static String generateSessionId() {
        // The session id also names the session directory and is the second field of a manifest
        // line. The alphabet has no whitespace, so splitting a manifest line on whitespace keeps
        // the id whole.
        String out = "";
        String alphabet = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789";
        Date date = new Date();
        // The seed is the current time in milliseconds narrowed to int.
        Random random = new Random((int) date.getTime());
        for (int i = 0; i < 16; i++) {
            int x = random.nextInt();
            // nextInt() can be negative, and Java's % keeps the sign of the dividend. Adding the
            // length and taking % again maps any value into 0..61. Example: -5 % 62 = -5, -5 + 62
            // = 57, 57 % 62 = 57.
            x = ((x % alphabet.length()) + alphabet.length()) % alphabet.length();
            out += alphabet.substring(x, x + 1);
        }

        return out;
    }

    /**
     * Constructs a Video object given an VideoWriter.
     *
     * @param videoWriter : VideoWriter that records into this video.
     */
    Video(final VideoWriter videoWriter) {
        this.writer = videoWriter;
        // Must be set before getSessionDir() is called, because the session directory path is
        // built from it.
        this.sessionId = Video.generateSessionId();
        File sessionDir = new File(getSessionDir());
        // mkdir() creates only the last path element, so the storage directory must already exist.
        // It returns false without throwing when the directory already exists.
        sessionDir.mkdir();
        this.uploadedPart = 0;
        this.uploadStatus = VideoUploadStatus.KC_UPLOAD_READY;
        this.uploadId = null;
        this.uploadRetryCount = 0;
        // The writer gets its back-reference before any recording starts. stop() and finishVideo()
        // go through it.
        this.writer.setVideo(this);
        this.metadata = new JSONObject();
        this.youtubeDescription = "Check out my awesome gameplay.";
        this.facebookDescription = "Check out my awesome gameplay.";
        this.twitterDescription = "Check out my awesome gameplay.";
        this.youtubeKeywords = "Mobile Games, Recording, Norratia, Android";
        if (NorratiaSettings.getDefaultYoutubeDescription() != null)
            this.youtubeDescription = NorratiaSettings.getDefaultYoutubeDescription();
        if (NorratiaSettings.getDefaultFacebookDescription() != null)
            this.facebookDescription = NorratiaSettings.getDefaultFacebookDescription();
        if (NorratiaSettings.getDefaultTwitterDescription() != null)
            this.twitterDescription = NorratiaSettings.getDefaultTwitterDescription();
        if (NorratiaSettings.getDefaultYoutubeKeywords() != null)
            this.youtubeKeywords = NorratiaSettings.getDefaultYoutubeKeywords();
        this.level = "1";
        this.score = 1000;

        // Write to manifest
        Video.writeManifest(this);

        try {
            String mp4Path = this.getVideoPath();
            // Container format is set to MPEG-4
            this.muxer = new MediaMuxer(mp4Path, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }


    /**
     * boolean deleteRecursively(File dir)
     * <p/>
     * This method is called to recursively delete all of the directories and contents
     * of the directory. It is called by the static function writeManifest.
     *
     * @param dir : File of the directory that should be deleted.
     * @return : boolean: Whether the deletion was successful or not.
     */
    static boolean deleteRecursively(File dir) {
        // File.delete() fails on a non-empty directory, so children are removed first. true means
        // only that no exception was thrown. delete() reports failure by returning false, so
        // entries may remain even when this returns true.
        try {
            if (dir.isDirectory()) {
                if (dir.list().length == 0) {
                    dir.delete();
                } else {
                    String files[] = dir.list();
                    for (String temp : files) {
                        File fileDelete = new File(dir, temp);
                        deleteRecursively(fileDelete);
                    }

                    // The directory is listed again because a child delete may have failed. The
                    // directory is removed only if it is now empty.
                    if (dir.list().length == 0) {
                        dir.delete();
                    }
                }
            } else {
                dir.delete();
            }
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * boolean isSessionDirectoryEntry(File file)
     * <p/>
     * Determines whether the file resolves to an entry directly inside the storage directory.
     *
     * @param file : File to check.
     * @return : boolean Whether the file's resolved parent is the storage directory.
     */
    private static boolean isSessionDirectoryEntry(File file) {
        try {
            // Canonical paths resolve "..", "." and symbolic links. A manifest name such as "../x"
            // therefore resolves to a parent other than the storage directory and is rejected.
            File base = new File(getStorageDirectory() + "/").getCanonicalFile();
            File parent = file.getCanonicalFile().getParentFile();
            return parent != null && parent.equals(base);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * void writeManifest(Video video)
     * This method rewrites the manifest file: sessions listed in it that are not uploading are deleted,
     * and a line with the current time and the video's session id is appended.
     * This will occur at the start of the Video object being created.
     *
     * @param video : Video object that should be written to the manifest file.
     * @return : void
     */
    private static void writeManifest(Video video) {
        String manifest = "";
        try {
            // Each manifest line holds "<millis> <sessionId>", as written at the end of this
            // method.
            final String manifestPath = getStorageDirectory() + "/norratia-manifest.txt";
            File manifestFile = new File(manifestPath);
            if (!manifestFile.exists()) {
                manifestFile.createNewFile();
            }
            BufferedReader reader = new BufferedReader(new FileReader(manifestFile));
            String line;
            /* Iterates through current entries of the manifest.
               Sessions that are not uploading are deleted; entries whose deletion failed are kept. */
            while ((line = reader.readLine()) != null) {
                String[] content = line.split("\\s+");
                // Lines with fewer than two fields are not copied into the rewritten manifest, so
                // they are dropped.
                if (content.length >= 2) {
                    String fileName = content[1];
                    boolean deleted;

                    String filePath = getStorageDirectory() + "/" + fileName;
                    // Entries that do not resolve directly inside the storage directory are
                    // neither deleted nor kept in the manifest.
                    if (!isSessionDirectoryEntry(new File(filePath))) {
                        continue;
                    }
                    // Sessions that are still uploading are not deleted. They are written back to
                    // the manifest, so a later rewrite deletes them.
                    boolean uploading = Uploader.isUploading(fileName);
                    if (!uploading) {
                        deleted = deleteRecursively(new File(filePath));
                        if (!deleted) {
                            manifest += line + "\n";
                        }
                    } else {
                        manifest += line + "\n";
                    }
                }
            }
            reader.close();
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            File manifestFile = new File(getStorageDirectory() + "/norratia-manifest.txt");
            // false opens the file for overwriting. The manifest is rebuilt from the kept lines
            // plus the new session.
            FileWriter manifestWriter = new FileWriter(manifestFile, false);
            manifestWriter.write(manifest);
            // The current session is always written as the last line.
            manifestWriter.write(new Date().getTime() + " " + video.sessionId + "\n");
            manifestWriter.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * void setListener(VideoStatusListenerBase listener)
     * <p/>
     * Set the listener for the video.
     *
     * @param listener : VideoStatusListenerBase
     * @return : void
     */
    public void setListener(VideoStatusListenerBase listener) {
        this.listener = listener;
    }

    /**
     * void startMuxer(MediaFormat vFormat, MediaFormat aFormat)
     * <p/>
     * Start the muxer to combine the audio and video.
     *
     * @return : void
     */
    final void startMuxer(MediaFormat vFormat, MediaFormat aFormat) {
        // muxerLock is the lock for every muxer access: start, writes, finish and
        // filesExist.
        synchronized(this.muxerLock) {
            // A second call is ignored, because MediaMuxer only accepts addTrack before start().
            // Nothing is started when the muxer could not be created.
            if (this.muxerStarted || this.muxer == null) return;

            // Add the tracks
            this.videoTrackIndex = this.muxer.addTrack(vFormat);
            // A null audio format gives a video-only file. writeAudioSample then drops every audio
            // sample.
            this.hasAudioTrack = aFormat != null;
            if (this.hasAudioTrack) {
                this.audioTrackIndex = this.muxer.addTrack(aFormat);
            }
            this.muxer.start();
            this.muxerStarted = true;
        }
    }

    /**
     * void writeVideoSample(ByteBuffer encodedData, MediaCodec.BufferInfo bufferInfo)
     * <p/>
     * Write the encoded video sample.
     *
     * @param encodedData : ByeBuffer of the encoded video frame.
     * @param bufferInfo  : MediaCodec.BufferInfo Meta information from the encoder.
     * @return : void
     */
    final void writeVideoSample(ByteBuffer encodedData, MediaCodec.BufferInfo bufferInfo) {
        // Codec-config buffers are skipped because the muxer takes that data from the format
        // passed to addTrack. Zero-size buffers carry no sample and are skipped too.
        if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) == 0 && bufferInfo.size != 0 && this.muxer != null) {
            // position and limit restrict the shared buffer to this sample's bytes, from offset to
            // offset + size.
            encodedData.position(bufferInfo.offset);
            encodedData.limit(bufferInfo.offset + bufferInfo.size);
            synchronized(this.muxerLock) {
                this.muxer.writeSampleData(this.videoTrackIndex, encodedData, bufferInfo);
            }
        }
    }

    /**
     * void writeAudioSample(ByteBuffer encodedData, MediaCodec.BufferInfo bufferInfo)
     * <p/>
     * Write the encoded audio sample.
     *
     * @param encodedData : ByeBuffer of the encoded audio frame.
     * @param bufferInfo  : MediaCodec.BufferInfo Meta information from the encoder.
     * @return : void
     */
    final void writeAudioSample(ByteBuffer encodedData, MediaCodec.BufferInfo bufferInfo) {
        // Same filtering as writeVideoSample. Samples are written only when an audio track was
        // added in startMuxer.
        if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) == 0 && bufferInfo.size != 0) {
            if(this.hasAudioTrack) {
                encodedData.position(bufferInfo.offset);
                encodedData.limit(bufferInfo.offset + bufferInfo.size);
                synchronized(this.muxerLock) {
                    this.muxer.writeSampleData(this.audioTrackIndex, encodedData, bufferInfo);
                }
            }
        }
    }

    /**
     * void finishMuxer()
     * <p/>
     * Finish the muxing process by stopping and releasing the muxer.
     *
     * @return : void
     */
    final void finishMuxer() {
        synchronized(this.muxerLock) {
            // Does nothing if the muxer was never started or has already been finished.
            if (!this.muxerStarted) return;
            try {
                this.muxer.stop();
                this.muxer.release();
                // The thumbnail is read from the finished file, so it must come after stop() and
                // release().
                this.saveThumbnail();

                this.processingFinished = true;
                if (this.listener != null) {
                    this.listener.onProcessingFinished(this);
                }
            } catch (Exception e) {
                this.processingFailed = false;
                this.processingFinished = false;
                e.printStackTrace();
                if (this.listener != null) {
                    this.listener.onProcessingFailed(this);
                }
            }
            // Reset in both outcomes, so a repeated call returns early.
            this.muxerStarted = false;
        }
    }

    /**
     * boolean saveThumbnail()
     * <p/>
     * Create and save a thumbnail.
     *
     * @return : boolean A boolean representing whether the file write was successful or not.
     */
    private boolean saveThumbnail() {
        // MINI_KIND asks for the reduced-size frame grabbed from the video file.
        final Bitmap bitmap = ThumbnailUtils.createVideoThumbnail(this.getVideoPath(),
                MediaStore.Video.Thumbnails.MINI_KIND);
        if (bitmap == null) {
            return false;
        }
        File thumbnail = new File(this.getThumbnailPath());

        FileOutputStream outputStream = null;

        try {
            outputStream = new FileOutputStream(thumbnail);
            // JPEG at quality 100, the top of the 0..100 range.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, outputStream);
            outputStream.flush();
            outputStream.close();
            return true;
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            return false;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * void setStorageDirectory(String storageDirectory)
     * <p/>
     * This method is used internally by Norratia to set the path of the storage directory.
     *
     * @param storageDirectory Storage path for the videos.
     */
    static void setStorageDirectory(String storageDirectory) {
        Video.storageDirectory = storageDirectory;
    }

    /**
     * String getStorageDirectory()
     * <p/>
     * This method returns the storage directory for the videos.
     *
     * @return :String the directory given to setStorageDirectory, or the Movies folder of external storage if none was set.
     */
    static String getStorageDirectory() {
        if (Video.storageDirectory == null) {
            // Used until setStorageDirectory is called with a non-null path.
            return Environment.getExternalStorageDirectory().getPath() + "/Movies";
        }
        return Video.storageDirectory;
    }

    /**
     * String getSessionDir()
     * <p/>
     * This method returns the path to the session directory in which the .mp4 file is stored.
     *
     * @return (String). Path to current session directory where the video object is recording the user activity.
     */
    private String getSessionDir() {
        // Every file of a video lives under storageDirectory/sessionId, for example
        // ".../Movies/aB3...".
        return getStorageDirectory() + "/" + this.sessionId;
    }

    /**
     * File getVideoFile()
     * <p/>
     * This method returns the file pointer reference to the .mp4 file of the session for the video object.
     *
     * @return (File). File reference to the .mp4 file for the current session of the video recording.
     */
    final File getVideoFile() {
        return new File(this.getVideoPath());
    }

    /**
     * String getVideoPath()
     * <p/>
     * This method returns the path to the video file.
     *
     * @return (String). Path to the video file.
     */
    private String getVideoPath() {
        return getSessionDir() + "/video.mp4";
    }

    /**
     * File getThumbnailFile()
     * <p/>
     * This method returns the file pointer reference to the thumbnail of associated with the video's .mp4 file.
     *
     * @return (File). File reference to the thumbnail of the video session the user has been recording the game.
     */
    final File getThumbnailFile() {
        return new File(this.getThumbnailPath());
    }

    /**
     * String getThumbnailPath()
     * <p/>
     * This method returns the path to the thumbnailFile.
     *
     * @return (String). Path to the thumbnail.
     */
    final String getThumbnailPath() {
        return getSessionDir() + "/thumbnail.jpg";
    }

    /**
     * void startRecording()
     * <p/>
     * This method starts the recording of the video.
     *
     * @return: void
     */
    public void startRecording() {
        this.writer.start();
    }

    /**
     * void stopRecording(boolean drainQueue)
     * <p/>
     * This method stops the recording of the video.
     * <p/>
     *
     * @param drainQueue : boolean Whether the encoders should be drained once more before the recording stops.
     * @return : void
     */
    public void stopRecording(boolean drainQueue) {
        this.writer.stop(drainQueue);
    }

    /**
     * void pauseRecording()
     * <p/>
     * This method pauses the recording of the video.
     *
     * @return : void
     */
    public void pauseRecording() {
        this.writer.pause();
    }

    /**
     * void resumeRecording()
     * <p/>
     * This method resumes the recording of the video.
     *
     * @return : void
     */
    public void resumeRecording() {
        this.writer.resume();
    }


    /**
     * boolean isValidCredential(String credential)
     * This method determines if the credentials are valid .
     * It checks to see that the credentials are of a minimum length and that they contain no whitespace.
     *
     * @param credential Can be either the developer key or secret.
     * @return boolean
     */
    private static boolean isValidCredential(String credential) {
        // A credential must be at least 5 characters long and must contain no space, tab or
        // newline. Other whitespace characters are not checked.
        return credential != null && !(credential.length() < 5 || credential.contains(" ") || credential.contains("\t") ||
                credential.contains("\n"));
    }

    /**
     * boolean hasMissingCredentials()
     * This method verifies that the developer key and secret have been set.
     * <p/>
     *
     * @return boolean
     */
    final boolean hasMissingCredentials() {
        return !Video.isValidCredential(developerKey) || !Video.isValidCredential(developerSecret);
    }

    /**
     * void upload(Sharer sharer)
     * This method is called to upload the .mp4 file.
     * <p/>
     *
     * @param sharer Sharer used for the upload.
     * @return : void.
     */
    public void upload(Sharer sharer) {
        // The Uploader is created once per video with the credentials current at that time. Later
        // calls to setDeveloperCredentials do not reach it.
        if (this.uploader == null) {
            this.uploader = new Uploader(Video.developerKey, Video.developerSecret);
        }
        this.uploader.startUpload(this, sharer);
    }

    /**
     * boolean filesExist()
     * <p/>
     * Determines if the video and thumbnail file associated with the video exist.
     * <p/>
     *
     * @return: boolean Whether the files exist. True if both video and thumbnail exist. False otherwise.
     */
    public boolean filesExist() {
        final boolean videoExists;
        final boolean thumbnailExists;
        // Holding the muxer lock means the check cannot run in the middle of finishMuxer.
        synchronized(this.muxerLock) {
            File videoFile = this.getVideoFile();
            File thumbnailFile = this.getThumbnailFile();

            videoExists = videoFile.exists();
            thumbnailExists = thumbnailFile.exists();
        }

        return (videoExists && thumbnailExists);
    }

    /**
     * boolean isReady()
     * <p/>
     * Determines if the video and thumbnail files associated with the video can be read.
     * <p/>
     *
     * @return: boolean Whether the video and thumbnail are readable or not.
     */
    /**
     * Clears what a failed upload left for resuming it (the S3 key, the thumbnail and the parts
     * sent, the retry count), so a retry starts a fresh upload.
     */
    public void clearUploadState() {
        this.metadataLocation = null;
        this.thumbnailUploaded = false;
        this.uploadedPart = 0;
        this.uploadId = null;
        this.etags = null;
        this.uploadRetryCount = 0;
    }

    /**
     * Whether the samples wait for the codecs' output formats before any is written. They do
     * here: the MediaMuxer must have every track added before it starts.
     */
    static boolean isAudioOnly() {
        return true;
    }

    public boolean isReady() {
        File videoFile = this.getVideoFile();
        File thumbnailFile = this.getThumbnailFile();

        return (thumbnailFile.canRead() && videoFile.canRead());
    }
}

/*
 * Base class for one recording on disk. The constructor picks a random 16-character id, creates a
 * directory named after it under the storage directory, registers itself with the MuxerConfig,
 * fills the share texts from defaults or NorratiaSettings, rewrites the manifest (deleting older
 * recordings) and finally calls the subclass's prepare. Subclasses receive encoder formats and
 * audio and video samples through the abstract methods and finish the file. Every file path is
 * derived on each call from the current storage directory and id. saveThumbnail makes a JPEG from
 * video.mp4, and upload hands the recording to a lazily created VideoUploader.
 */
package com.norratia.android.core;

import android.graphics.Bitmap;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.media.ThumbnailUtils;
import android.os.Environment;
import android.provider.MediaStore;

import com.norratia.android.Norratia;
import com.norratia.android.ShareOptions;
import com.norratia.android.VideoUploader;
import com.norratia.android.VideoStatusListenerBase;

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

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import com.norratia.android.NorratiaSettings;

public abstract class VideoRecording {
    protected Object lock = new Object();
    
    /**
     * The MuxerConfig given to the constructor, which also registers this recording on it through
     * setRecording.
     */
    protected MuxerConfig owner;

    private VideoUploader uploader;

    // upload state
    public int progress;
	/**
	 * volatile, so a write made on one thread is seen by other threads without taking the lock.
	 */
	public volatile boolean cancelled;
    /**
     * Starts at KC_UPLOAD_READY in the constructor; the other states are not set in this class.
     */
    public UploadState uploadState;
    public int retries;
    public String uploadUrl;

    // video data
    public double rating;
    /**
     * Random 16-character id; it also names this recording's directory and its manifest entry.
     */
    public String id;
    public String title;
    public JSONObject metadata;
    public String[] tags;
    public String youtubeDescription;
    public String facebookDescription;
    public String twitterDescription;
    public String youtubeKeywords;

    // amazon s3 upload data
    public String videoKey;
    public String thumbnailKey;
    public String s3Key;
    public String s3Region;
    public String s3Bucket;

    /**
     * Null unless assigned from outside; nothing in this class sets it.
     */
    public VideoStatusListenerBase statusListener;

    public enum UploadState {
        KC_UPLOAD_READY, KC_UPLOAD_STARTED,
        KC_UPLOAD_S3_CREDENTIALS, KC_UPLOAD_S3_THUMBNAIL, KC_UPLOAD_S3_UPLOADED,
        KC_UPLOAD_POST_S3_POST, KC_UPLOAD_COMPLETED;
    }

    boolean thumbnailReady;

    /**
     * Same as the four-argument form with no numeric value, so the stored object has no
     * numericValue key.
     */
    public final void addStat(int type, String key, String value) throws JSONException {
        addStat(type, key, value, null);
    }

    /**
     * Builds {"values":[...]} plus "numericValue" when valueNum is non-null; org.json rejects NaN
     * or infinite doubles with JSONException. Multiline values are split on commas, so "a,b,c"
     * becomes ["a","b","c"]. Level and score go under the fixed keys "Level" and "Score" and
     * ignore key; other types go under key, replacing any earlier stat with that key.
     */
    public final void addStat(int type, String key, String value, Double valueNum) throws JSONException {
        JSONArray values = new JSONArray();

        switch(type) {
            case STAT_TYPE_MULTILINE:
                String[] stats = value.split(",");
                for(String single : stats) {
                    values.put(single);
                }
                break;
            default:
                values.put(value);
        }

        JSONObject jsonObj = new JSONObject();

        if(valueNum != null) {
            jsonObj.put("numericValue", valueNum.doubleValue());
        }

        jsonObj.put("values", values);

        switch(type) {
            case STAT_TYPE_LEVEL:
                metadata.put("Level", jsonObj);
                break;
            case STAT_TYPE_SCORE:
                metadata.put("Score", jsonObj);
                break;
            default:
                metadata.put(key, jsonObj);
                break;
        }
    }

    /**
     * Builds kVideoIdLength characters from the 62-character alphabet, using a Random seeded with
     * the current time in milliseconds truncated to int.
     */
    private static String generateRandomId() {
        String chars = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789";
        String id = "";
        int seed = (int)(new Date().getTime());
        Random rand = new Random(seed);
        int look = chars.length();
        for(int i = 0; i < kVideoIdLength; i++) {
            // nextInt can be negative, so look is added before the second modulo: with look 62, a
            // remainder of -5 gives 57 then 57, and 10 gives 72 then 10, always landing in 0..61.
            int ri = look + rand.nextInt() % look;
            ri = ri % look;

            String c = chars.substring(ri, ri+1);
            id = id + c;
        }

        return id;
    }

    VideoRecording(MuxerConfig conf) {
        owner = conf;

        id = generateRandomId();
        String videoDirectoryPath = getVideoDirectory();
        File videoDirectory = new File(videoDirectoryPath);
        // mkdir creates only the last path level, so the storage directory must already exist; the
        // result is not checked.
        videoDirectory.mkdir();

        progress = 0;
        uploadState = UploadState.KC_UPLOAD_READY;
        uploadUrl = null;

        retries = 0;

        // Registered with conf before metadata and the share texts are assigned.
        conf.setRecording(this);

        metadata = new JSONObject();

        youtubeDescription = "Check out my awesome gameplay.";
        facebookDescription = "Check out my awesome gameplay.";
        twitterDescription = "Check out my awesome gameplay.";
        youtubeKeywords = "Mobile Games, Recording, Norratia, Android";

        // Each setting replaces the built-in text only when it is non-null.
        if(NorratiaSettings.getDefaultYoutubeDescription() != null) {
            youtubeDescription = NorratiaSettings.getDefaultYoutubeDescription();
        }
        if(NorratiaSettings.getDefaultFacebookDescription() != null) {
            facebookDescription = NorratiaSettings.getDefaultFacebookDescription();
        }
        if(NorratiaSettings.getDefaultTwitterDescription() != null) {
            twitterDescription = NorratiaSettings.getDefaultTwitterDescription();
        }
        if(NorratiaSettings.getDefaultYoutubeKeywords() != null) {
        	youtubeKeywords = NorratiaSettings.getDefaultYoutubeKeywords();
        }

        // Runs after the directory exists but before prepare. Earlier recordings are removed here,
        // and this id is appended as the newest entry.
        updateManifest(this);


        // Called from the base constructor, so a subclass's field initializers and constructor
        // body have not run yet when prepare executes.
        prepare();
    }

    /**
     * Returns false only when an exception escapes, e.g. list() returning null; a delete() that
     * fails without throwing still yields true. A directory is removed only if it is empty after
     * its children are deleted.
     */
    public static boolean deleteRecursively(File toDelete) {
        // recursive delete, used to delete the whole recording
        try {
            if (toDelete.isDirectory()) {
                if(toDelete.list().length == 0) {
                    toDelete.delete();
                } else {
                    for (String child : toDelete.list()) {
                        deleteRecursively( new File(toDelete, child) );
                    }

                    if(toDelete.list().length == 0) {
                        toDelete.delete();
                    }
                }
            } else {
                toDelete.delete();
            }
            return true;
        } catch(Exception e) {
            return false;
        }
    }

    /** Maintain a manifest of videos currently on disk.
     * Recordings listed earlier are deleted unless they are still uploading;
     * an entry stays in the manifest only if deleting its files failed.
     */
    private static void updateManifest(VideoRecording toInsert) {
        // Accumulates the manifest lines to keep; everything else is dropped when the file is
        // rewritten.
        String contents = "";
        try {
            File manifest = new File(getStorageDirectory() + "/norratia-manifest.txt");
            if(!manifest.exists()) {
                manifest.createNewFile();
            }

            BufferedReader in = new BufferedReader(new FileReader(manifest));
            String line;
            while((line = in.readLine()) != null) {
                // Lines have the form "<millis> <id>"; a line with fewer than two
                // whitespace-separated tokens is dropped.
                String[] data = line.split("\\s+");
                if(data.length >= 2) {
                    String videoId = data[1];

                    String videoPath = getStorageDirectory() + "/" + videoId;

                    // Entries that are still uploading are not deleted but written back, so a
                    // later rewrite deletes them.
                    if(VideoUploader.containsUploadingId(videoId)) {
                        // Kept as is, so the entry is reconsidered on the next rewrite.
                        contents = contents + line + "\n";
                    } else {
                        // delete the files
                        File vRecording = new File(videoPath);
                        // An id that resolves outside the storage directory, e.g. "../x", is
                        // neither deleted nor written back.
                        if(!isInsideStorageDirectory(vRecording)) {
                            continue;
                        }
                        boolean gotDeleted = deleteRecursively(vRecording);

                        // Because deleteRecursively rarely returns false, nearly every entry that
                        // is not uploading leaves the manifest here.
                        if(!gotDeleted) {
                            contents = contents + line + "\n";
                        }
                    }
                }
            }
            in.close();
        } catch (Exception e) {
            // If reading fails partway, the lines gathered so far are still written below.
            e.printStackTrace();
        }

        try {
            File manifest = new File(getStorageDirectory() + "/norratia-manifest.txt");
            // Opened with append false, so the file is replaced by the kept lines plus the new
            // entry.
            FileWriter out = new FileWriter(manifest, false);
            out.write(contents);

            long time = new Date().getTime();
            out.write(time + " " + toInsert.id + "\n");
            out.close();
        } catch(Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Canonical paths resolve ".." and symbolic links. The trailing separator keeps a sibling such
     * as "/x/Movies2/a" from matching the base "/x/Movies".
     */
    private static boolean isInsideStorageDirectory(File file) {
        try {
            String base = new File(getStorageDirectory() + "/").getCanonicalPath();
            if(!base.endsWith(File.separator)) {
                base = base + File.separator;
            }
            return file.getCanonicalPath().startsWith(base);
        } catch(IOException e) {
            return false;
        }
    }

    /**
     * Subclass hooks. prepare runs from the base constructor; the sample writers take MediaCodec
     * output buffers with their BufferInfo.
     */
    protected abstract void prepare();
    protected abstract void onFormatChanged(MediaFormat video, MediaFormat audio);
    abstract void writeVideoSample(ByteBuffer buffer, MediaCodec.BufferInfo bufferInfo);
    abstract void writeAudioSample(ByteBuffer buffer, MediaCodec.BufferInfo bufferInfo);
    protected abstract void finish();

    /**
     * Builds a MINI_KIND thumbnail from video.mp4, writes it as a quality-100 JPEG, then notifies
     * Norratia with its absolute path; any write failure returns false without notifying.
     */
    final boolean saveThumbnail()  {
        // createVideoThumbnail can return null, in which case no thumbnail is written and false is
        // returned.
        Bitmap theBitmap = ThumbnailUtils.createVideoThumbnail(getVideoPath(), MediaStore.Images.Thumbnails.MINI_KIND);
        if(theBitmap == null) {
            return false;
        }
        File thumbnail = new File(getThumbnailPath());
        
        try {
            FileOutputStream ostream = new FileOutputStream(thumbnail);
            theBitmap.compress(Bitmap.CompressFormat.JPEG, 100, ostream);
            ostream.flush();
            ostream.close();
            
            Norratia.notifyVideoThumbnailReadyAtFilePath(thumbnail.getAbsolutePath());
            return true;
        } catch(FileNotFoundException e) {
            e.printStackTrace();
            return false;
        } catch(IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * When null, the storage location falls back to the Movies folder of external storage. Paths
     * are recomputed on each call, so changing this also changes the paths reported by existing
     * recordings.
     */
    private static String storageDirectory;
    public static void setStorageDirectory(String path) {
        storageDirectory = path;
    }
    private static String getStorageDirectory() {
        if(storageDirectory == null) {
            return Environment.getExternalStorageDirectory().getPath() + "/Movies";
        }
        return storageDirectory;
    }

    private String getVideoDirectory() {
        String parent = getStorageDirectory();
        return parent + "/" + this.id;
    }

    public final File getVideoFile() {
        return new File(getVideoPath());
    }

    public final String getVideoPath() {
        return getVideoDirectory() + "/video.mp4";
    }

    final String getH264Path() {
        return getVideoDirectory() + "/video.h264";
    }

    final String getAudioPath() {
        return getVideoDirectory() + "/audio.aac";
    }

    public final String getThumbnailPath() {
        return getVideoDirectory() + "/thumbnail.jpg";
    }

    /**
     * Length of ids from generateRandomId, giving names like sixteen letters and digits.
     */
    private static final int kVideoIdLength = 16;

    /**
     * type codes for addStat; any other value is stored under the caller's key as a single value.
     */
    private static final int STAT_TYPE_LEVEL = 0;
    private static final int STAT_TYPE_SCORE = 1;
    private static final int STAT_TYPE_MULTILINE = 2;

    /**
     * The uploader is built once per recording from the developer key and secret and reused on
     * later calls, each of which uploads from the current activity.
     */
    public final void upload(ShareOptions options) {
        if (uploader == null) {
            uploader = new VideoUploader(NorratiaSettings.getDeveloperKey(), NorratiaSettings.getDeveloperSecret());
        }

        uploader.upload(NorratiaSettings.getCurrentActivity(), this, options);
    }
}

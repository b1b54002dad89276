/*
 * onStartCommand marks the intent's local_video_id as uploading on the main thread as soon as the
 * intent arrives. IntentService then queues the intent, and onHandleIntent runs a VideoUploader
 * for it on a worker thread, clearing the mark after upload() returns.
 */
package com.norratia.android;

import android.app.IntentService;
import android.content.Intent;

import java.util.HashSet;

// Uploads videos in the background and tracks which local videos are uploading.
public class UploadService extends IntentService {

    /**
     * The set is static so isUploading works without a service instance, and each access locks it
     * because both the main thread and the worker thread use it.
     */
    private static HashSet<String> uploadingIds = new HashSet<String>();

    public UploadService() {
        super("norratia-upload-service");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String localVideoId = intent.getStringExtra("local_video_id");
        if (localVideoId != null && localVideoId.length() > 0) {
            synchronized (uploadingIds) {
                // Marking the id before the intent is queued keeps isUploading true while this
                // upload waits behind earlier ones.
                uploadingIds.add(localVideoId);
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Norratia.Log.verboseTagged("UploadService", "Destroying upload service...");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        VideoUploader uploader = new VideoUploader(this, intent);
        uploader.upload();
        String localVideoId = intent.getStringExtra("local_video_id");
        if (localVideoId != null && localVideoId.length() > 0) {
            synchronized (uploadingIds) {
                uploadingIds.remove(localVideoId);
            }
        }
    }

    public static boolean isUploading(String localVideoId) {
        synchronized (uploadingIds) {
            return uploadingIds.contains(localVideoId);
        }
    }

}

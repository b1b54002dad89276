/*
 * Android service that starts an UploadStatusRegistry for each start command and keeps the local
 * video ids of uploads in progress in one static set. When the foreground setting is on, each
 * start puts the service in the foreground with an uploading notification using the app's icon,
 * and doCleanup stops the service once the last tracked id is removed. isUploading lets other code
 * ask whether an id is in that set.
 */
package com.norratia.android;

import android.app.Notification;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public class UploadService extends Service
{
    /**
     * Static and synchronized, so the set is shared by every start and can be read and changed
     * from any thread.
     */
    private static Set<String> uploadingVideoIds = Collections.synchronizedSet(new HashSet<String>());

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String localVideoId = intent.getStringExtra("local_video_id");
        // Null or empty ids are not tracked, so isUploading never reports them.
        if(localVideoId != null && localVideoId.length() > 0) {
            uploadingVideoIds.add(localVideoId);
        }

        boolean doForegroundUploadService = NorratiaSettings.isDoForegroundUploadService();

        if(doForegroundUploadService) {
            // Norratia's own drawable is the fallback; it is replaced when the app's info reports
            // a nonzero icon id, since 0 means no icon is set.
            int icon = Norratia.getResourceIdByName("drawable", "norratia");

            try {
                if(getPackageManager().getApplicationInfo(getPackageName(), 0).icon != 0) {
                    icon = getPackageManager().getApplicationInfo(getPackageName(), 0).icon;
                } else {
                    Norratia.NorratiaLog.warn("App icon not set! Defaulting to the Norratia icon.");
                }
            } catch(Exception e) {
                Norratia.NorratiaLog.warn("Couldn\'t find this app\'s icon ID. Using the Norratia icon in its place.");
                e.printStackTrace();
            }

            // Every start uses the same notification id, so repeated starts update one
            // notification instead of adding more.
            startForeground(314159, (new Notification.Builder(this)).setContentTitle(Norratia.getString("norratia")).setContentText(Norratia.getString("norratiaUploading")).setSmallIcon(icon).build());
        }

        (new UploadStatusRegistry(this, intent)).start();

        // Not sticky: if the system kills the service, it is not recreated unless new start
        // intents are pending.
        return START_NOT_STICKY;
    }

    /**
     * Removes the finished id; the service stops only when foreground mode is on and no tracked id
     * is left, so with the setting off nothing here stops it.
     */
    public void doCleanup(String localVideoId) {
        if(localVideoId != null && localVideoId.length() > 0) {
            uploadingVideoIds.remove(localVideoId);
        }

        boolean doForegroundUploadService = NorratiaSettings.isDoForegroundUploadService();

        if(doForegroundUploadService && uploadingVideoIds.size() == 0) {
            stopForeground(true);
            stopSelf();
        }
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        Norratia.NorratiaLog.verboseWithTag("UploadService", "Destroying upload service...");
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        return null;
    }

    /**
     * True from the start command that added the id until doCleanup removes it.
     */
    public static boolean isUploading(String localVideoId) {
        return uploadingVideoIds.contains(localVideoId);
    }
}

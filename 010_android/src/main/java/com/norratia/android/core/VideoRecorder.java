/*
 * Base for recorders that write one recording into its own directory under a base video directory.
 * The constructor picks a 16-character id, creates <base>/<id>, builds the VideoInfo, links itself
 * to the session, prunes the shared manifest, and then calls prepareOutput so the subclass can
 * open its output. The manifest at <base>/norratia-manifest.txt holds one "(timestamp)
 * (directory)" line per recording. On each new recording, old directories that are not being
 * uploaded are deleted and their lines dropped. Ready and failed notices go to a static listener
 * set shared by every recorder.
 */
package com.norratia.android.core;

import android.graphics.Bitmap;
import android.media.MediaCodec.BufferInfo;
import android.media.MediaFormat;
import android.media.ThumbnailUtils;
import android.os.Environment;
import android.provider.MediaStore;

import com.norratia.android.Norratia;
import com.norratia.android.UploadService;
import com.norratia.android.VideoStatusListener;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Date;
import java.util.HashSet;
import java.util.Random;

public abstract class VideoRecorder {

   public VideoInfo videoInfo;
   
   protected RecordingSession session;
   /**
    * Static, so listeners registered once hear about every recorder; being a HashSet, adding the
    * same listener twice keeps one entry.
    */
   private static HashSet<VideoStatusListener> listeners = new HashSet<VideoStatusListener>();
   /**
    * Static, so a custom directory applies to every recorder created afterwards.
    */
   private static String customDirectory;

   protected abstract void prepareOutput();

   protected abstract void addTracks(MediaFormat format, MediaFormat secondFormat);

   abstract void writeVideoSample(ByteBuffer buffer, BufferInfo info);

   abstract void writeSecondarySample(ByteBuffer buffer, BufferInfo info);

   protected abstract void stopMuxer();
   
   /**
    * Reads frames from the finished video.mp4, so it is only meaningful after the muxer has
    * stopped. It writes thumbnail.jpg beside the video and returns false when no frame could be
    * extracted or the write fails.
    */
   final boolean saveThumbnail() {
      Bitmap bitmap = ThumbnailUtils.createVideoThumbnail(getVideoPath(), MediaStore.Video.Thumbnails.MINI_KIND);
      if (bitmap == null) {
         return false;
      }
      File thumbFile = new File(getOutputDir() + "/thumbnail.jpg");
      FileOutputStream out = null;
      try {
         out = new FileOutputStream(thumbFile);
         bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
         out.flush();
         out.close();
         Norratia.notifyVideoThumbnailReadyAtFilePath(thumbFile.getAbsolutePath());
         return true;
      }
      catch (FileNotFoundException e) {
         e.printStackTrace();
         return false;
      }
      catch (IOException e) {
         e.printStackTrace();
         return false;
      }
      catch (RuntimeException e) {
         e.printStackTrace();
         return false;
      }
      finally {
         if (out != null) {
            try {
               out.close();
            }
            catch (IOException e) {
               e.printStackTrace();
            }
         }
      }
   }

   /**
    * Builds a 16-character id from the 62-character alphabet, using a Random seeded from the
    * current time in milliseconds cast to int.
    */
   private static String generateRandomId() {
      String alphanum = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789";
      String retval = "";
      int seed = (int) new Date().getTime();
      Random rand = new Random(seed);
      int alphanumLength = alphanum.length();
      for (int i = 0; i < 16; i++) {
         // nextInt can be negative and Java's % keeps the sign, so the length is added and %
         // applied again; -5 % 62 = -5, then (-5 + 62) % 62 = 57.
         int randIndex = (rand.nextInt() % alphanumLength + alphanumLength) % alphanumLength;
         retval = retval + alphanum.substring(randIndex, randIndex + 1);
      }
      return retval;
   }

   /**
    * Returns null while videoInfo is unset; otherwise <base>/<videoId>.
    */
   final String getOutputDir() {
      String id = null;
      if (videoInfo != null) {
         id = videoInfo.videoId;
      }
      return buildPath(id);
   }

   private static String buildPath(String videoId) {
      if (videoId == null) {
         return null;
      }
      return getBaseDirectory() + "/" + videoId;
   }
   
   /**
    * Sets the directory in which to save videos. When not set, the Movies folder
    * on external storage is used.
    * @param path The new path to save videos at
    */
   public static void setCustomDirectory(String path){
      customDirectory = path;
   }

   private static String getBaseDirectory() {
      if (customDirectory == null) {
         // Default base is the Movies folder on external storage, read afresh on each call.
         return Environment.getExternalStorageDirectory().getPath() + "/Movies";
      }
      return customDirectory;
   }

   /**
    * videoInfo must be assigned before updateManifest and prepareOutput, since both read the video
    * id through it. prepareOutput runs inside this constructor, before the subclass's own field
    * initializers.
    */
   public VideoRecorder(RecordingSession session) {
      String videoId = generateRandomId();
      String tempOutputDir = buildPath(videoId);
      File dir = new File(tempOutputDir);
      dir.mkdir();
      videoInfo = new VideoInfo(videoId, tempOutputDir);
      this.session = session;
      session.setRecorder(this);
      updateManifest(this);
      prepareOutput();
   }

   public final String getVideoPath() {
      return getOutputDir() + "/video.mp4";
   }

   /**
    * Rebuilds the manifest in two passes: first reading and pruning existing lines into keep, then
    * overwriting the file with keep plus a line for the new recording. Any exception in either
    * pass logs and calls Norratia.bail().
    */
   private static void updateManifest(VideoRecorder recorder) {
      String keep = "";
      try {
         File manifest = new File(getBaseDirectory() + "/norratia-manifest.txt");
         if (!manifest.exists()) {
            File baseDirectory = new File(getBaseDirectory());
            // The base directory is created on first use; if that fails, the IOException reaches
            // the catch that bails.
            if (!baseDirectory.exists() && !baseDirectory.mkdirs()) {
               throw new IOException();
            }
            manifest.createNewFile();
         }
         BufferedReader reader = new BufferedReader(new FileReader(manifest));
         String line = null;
         while ((line = reader.readLine()) != null) {
            String[] components = line.split("\\s+");
            // entry format is "(timestamp) (directory)"
            if (components.length < 2) {
               // skip lines that are improperly formatted
               continue;
            }
            String directory = components[1];
            File directoryFile = new File(getBaseDirectory() + "/" + directory);
            // Lines whose directory resolves outside the base directory are skipped without
            // deleting anything, so they also drop out of the rewritten manifest.
            if (!isInsideBaseDirectory(directoryFile)) {
               // skip entries that point outside the video cache directory
               continue;
            }
            // Directories still being uploaded are left on disk and keep their manifest line.
            if (UploadService.isUploading(directory)) {
               keep += line + "\n";
               continue;
            }
            // deleteRecursively returns true unless it throws, so most entries that are not
            // uploading are dropped here.
            if (deleteRecursively(directoryFile)) {
               // removed from disk, so drop it from the manifest
               continue;
            }
            keep += line + "\n";
         }
         reader.close();
      }
      catch (Exception e) {
         e.printStackTrace();
         Norratia.Logger.log("Couldn't get access to the video cache directory, shutting down.");
         Norratia.bail();
      }
      try {
         File manifest = new File(getBaseDirectory() + "/norratia-manifest.txt");
         // The append flag false overwrites the file, so only kept lines plus the new "(time)
         // (videoId)" entry remain; the id written is the directory name later read back as
         // components[1].
         FileWriter writer = new FileWriter(manifest, false);
         writer.write(keep);
         writer.write(new Date().getTime() + " " + recorder.videoInfo.videoId + "\n"); //Format: (time) (videoId)
         writer.close();
      }
      catch (Exception e) {
         e.printStackTrace();
         Norratia.Logger.log("Couldn't get access to the video cache directory, shutting down.");
         Norratia.bail();
      }
   }

   /**
    * Canonical paths resolve ".." and symbolic links before comparing. The trailing separator
    * keeps /x/Movies2 from matching base /x/Movies/, and the length check rejects the base
    * directory itself.
    */
   private static boolean isInsideBaseDirectory(File file) {
      try {
         String base = new File(getBaseDirectory()).getCanonicalPath();
         if (!base.endsWith(File.separator)) {
            base = base + File.separator;
         }
         String target = file.getCanonicalPath();
         return target.startsWith(base) && target.length() > base.length();
      }
      catch (IOException e) {
         return false;
      }
   }

   /**
    * Remove a file or directory, even if needed to recursively remove files contained within it.
    * 
    * @param fileOrDirectory The file or directory to remove
    * @return False if a problem occurred, true otherwise
    */
   public static boolean deleteRecursively(File fileOrDirectory) {
      // Children are deleted depth first, and a directory is removed only once its listing is
      // empty. The result is true unless an exception is thrown; the return values of delete() are
      // not checked.
      try {
         if (fileOrDirectory.isDirectory()) {
            if (fileOrDirectory.list().length == 0) {
               fileOrDirectory.delete();
            }
            else { // non-empty directory, need to recurse
               for (String children : fileOrDirectory.list()) {
                  File temp = new File(fileOrDirectory, children);
                  deleteRecursively(temp);
               }
               // delete now-empty directory
               if (fileOrDirectory.list().length == 0) {
                  fileOrDirectory.delete();
               }
            }
         }
         else {
            fileOrDirectory.delete();
         }
         return true;
      }
      catch (Exception e) {
         return false;
      }
   }
   
   public static void addListener(VideoStatusListener listener) {
      listeners.add(listener);
   }
   
   public static boolean removeListener(VideoStatusListener listener) {
      return listeners.remove(listener);
   }
   
   /**
    * Calls each listener on the caller's thread, in HashSet iteration order.
    */
   protected static void notifyReady(VideoInfo videoInfo){
      for (VideoStatusListener listener : listeners) {
         listener.sendLocalVideoReady(videoInfo);
      }
   }
   
   /**
    * Same delivery as notifyReady, but through sendLocalVideoFailed.
    */
   protected static void notifyFailed(VideoInfo videoInfo){
      for (VideoStatusListener listener : listeners) {
         listener.sendLocalVideoFailed(videoInfo);
      }
   }
}

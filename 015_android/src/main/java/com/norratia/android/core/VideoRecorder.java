/*
 * Base for writers that turn a session's encoded samples into a video file inside the video's own
 * directory under a root directory. The constructor picks a random id, creates the directory and
 * builds the VideoRecord. It then registers the recorder with the session, rewrites the shared
 * manifest (deleting earlier videos that are not uploading), and finally calls the subclass's
 * open. Subclasses write samples and, from close, call saveThumbnail and the static notify
 * methods; listeners registered here hear about every recorder. All paths are recomputed from the
 * current root, so setRootDirectory also affects later path calls on existing recorders.
 */
package com.norratia.android.core;

import android.graphics.Bitmap;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.media.ThumbnailUtils;
import android.os.Environment;

import com.norratia.android.Norratia;
import com.norratia.android.UploadService;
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
import java.util.HashSet;
import java.util.Random;

public abstract class VideoRecorder {
    /**
     * Shared by all recorders; because it is a set, adding the same listener twice keeps a single
     * entry.
     */
    private static HashSet<VideoStatusListenerBase> listeners = new HashSet<>();
    /**
     * When set through setRootDirectory, this replaces the external Movies directory as the root.
     */
    private static String customRoot = null;
    public VideoRecord record;
    protected MediaEncoder session;

    // Root directory (e.g. /sdcard/Movies).
    private static String getRootDirectory() {
        if (customRoot == null) {
            return Environment.getExternalStorageDirectory().getPath() + "/" + Environment.DIRECTORY_MOVIES;
        } else {
            return customRoot;
        }
    }

    // Video id to its directory under the root directory.
    private static String buildPath(String name) {
        if (name == null) {
            return null;
        }
        String dir = getRootDirectory();
        return dir + "/" + name;
    }

    protected abstract void open();

    public VideoRecorder(MediaEncoder session) {
        new Object();
        String id = generateId();
        String directory = buildPath(id);

        File file = new File(directory);
        file.mkdir();

        this.record = new VideoRecord(id, directory);
        this.session = session;
        // The session is given this recorder before the manifest rewrite and open run.
        session.setMuxer(this);
        updateManifest(this);

        // open runs inside this constructor, before the subclass's field initializers. Any field
        // that open assigns must therefore have no initializer, or it would be overwritten after
        // open returns.
        this.open();
    }

    protected abstract void addTracks(MediaFormat videoFormat, MediaFormat audioFormat);

    abstract void writeVideoSample(ByteBuffer bufferIndex, MediaCodec.BufferInfo bufferInfo);

    abstract void writeAudioSample(ByteBuffer bufferIndex, MediaCodec.BufferInfo bufferInfo);

    protected abstract void close();

    final boolean saveThumbnail() {
        boolean succeeded;
        // A null bitmap, when no frame can be read from the file, makes this return false without
        // writing anything.
        Bitmap bMap = ThumbnailUtils.createVideoThumbnail(getVideoPath(), 1);
        if (bMap == null) {
            return false;
        }
        // The JPEG is written next to the video at quality 100, and Norratia is told its absolute
        // path only after the stream is closed.
        File f = new File(getDirectory() + "/thumbnail.jpg");

        try {
            FileOutputStream out = new FileOutputStream(f);
            // The bitmap is non-null here; a video with no readable frame returned earlier.
            bMap.compress(Bitmap.CompressFormat.JPEG, 100, out);

            out.flush();
            out.close();

            succeeded = true;
            Norratia.notifyVideoThumbnailReadyAtFilePath(f.getAbsolutePath());
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            succeeded = false;
        } catch (IOException e) {
            e.printStackTrace();
            succeeded = false;
        }

        return succeeded;
    }

    private static String generateId() {
        String chars = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789";
        // Seeded from the current milliseconds cut to an int, so the id depends only on that seed.
        int seed = (int) new Date().getTime();
        Random rnd = new Random(seed);
        String buf = "";
        int length = chars.length();
        for (int i = 0; i < 16; i++) {
            // Random.nextInt can be negative; adding length and taking the remainder again maps it
            // into 0..61. For example, -5 gives (-5 + 62) % 62 = 57, the character '5'.
            int randIndex = ((rnd.nextInt() % length) + length) % length;
            buf += chars.substring(randIndex, randIndex + 1);
        }
        return buf;
    }

    final String getDirectory() {
        if (this.record != null) {
            // Rebuilt from the current root rather than stored, so the result follows
            // setRootDirectory.
            return buildPath(this.record.videoId);
        }
        return null;
    }

    public static void setRootDirectory(String dir) {
        customRoot = dir;
    }

    public final String getVideoPath() {
        return getDirectory() + "/video.mp4";
    }

    // Add a video to the global manifest and delete the videos that aren't being uploaded.
    private static void updateManifest(VideoRecorder q) {
        String newNorratiaManifest = "";
        try {
            File manifestFile = new File(getRootDirectory() + "/norratia-manifest.txt");
            if (!manifestFile.exists()) {
                File rootDir = new File(getRootDirectory());
                if (!rootDir.exists() && !rootDir.mkdirs()) {
                    throw new IOException();
                }
                manifestFile.createNewFile();
            }
            BufferedReader br = new BufferedReader(new FileReader(manifestFile));
            String line = null;
            String[] tokens;
            while ((line = br.readLine()) != null) {
                // Manifest lines have the form "<millis> <videoId>"; lines with fewer than two
                // whitespace-separated tokens are dropped.
                tokens = line.split("\\s+");
                if (tokens.length < 2) {
                    continue;
                }
                String lastVidId = tokens[1];
                File vidDir = new File(getRootDirectory() + "/" + lastVidId);
                // Ids that do not resolve to a direct child of the root, such as ones containing
                // separators or "..", are dropped from the manifest and nothing is deleted for
                // them.
                if (!isDirectChildOfRoot(vidDir)) {
                    continue;
                }

                // A line is kept only if its video is still uploading or its deletion threw;
                // deleteRecursively returns true even when some files remain.
                if (UploadService.isUploading(lastVidId) || !deleteRecursively(vidDir)) {
                    newNorratiaManifest += line + "\n";
                }
            }
            br.close();
        } catch (Exception e) {
            e.printStackTrace();
            Norratia.Logger.error("Couldn't get access to the video cache directory, shutting down.");
            Norratia.fatalError("Couldn't get access to the video cache directory, shutting down.");
        }
        try {
            File manifestFile = new File(getRootDirectory() + "/norratia-manifest.txt");
            // The manifest is overwritten rather than appended, and this recorder's id is written
            // last with the current millis.
            FileWriter fw = new FileWriter(manifestFile, false);
            fw.write(newNorratiaManifest);
            fw.write(new Date().getTime() + " " + q.record.videoId + "\n");
            fw.close();
        } catch (Exception e) {
            e.printStackTrace();
            Norratia.Logger.error("Couldn't get access to the video cache directory, shutting down.");
            Norratia.fatalError("Couldn't get access to the video cache directory, shutting down.");
        }
    }

    // Whether the given file resolves to an entry directly inside the root directory.
    private static boolean isDirectChildOfRoot(File vidDir) {
        try {
            // Canonical paths resolve ".." and links on both sides before the parent is compared
            // with the root.
            File root = new File(getRootDirectory()).getCanonicalFile();
            File parent = vidDir.getCanonicalFile().getParentFile();
            return parent != null && parent.equals(root);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Deletes depth first and removes a directory only once its listing is empty. A true result
     * means no exception was thrown, not that everything is gone.
     */
    private static boolean deleteRecursively(File vidDir) {
        try {
            if (vidDir.isDirectory()) {
                if (vidDir.list().length == 0) {
                    vidDir.delete();
                } else {
                    for (String temp : vidDir.list()) {
                        File fileDelete = new File(vidDir, temp);
                        deleteRecursively(fileDelete);
                    }
                    if (vidDir.list().length == 0) {
                        vidDir.delete();
                    }
                }
            } else {
                vidDir.delete();
            }
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Looks only at the direct entries of vidDir; plain files there are left alone and errors are
     * only printed.
     */
    public static void cleanStaleDirs(File vidDir) {
        try {
            if (vidDir.isDirectory()) {
                for (String temp : vidDir.list()) {
                    File file = new File(vidDir, temp);
                    if (file.isDirectory()) {
                        long current = System.currentTimeMillis();
                        // 172800000 ms is 48 x 3600 x 1000. Subdirectories whose own lastModified
                        // is older than that are removed without checking the manifest or upload
                        // state.
                        if (current - file.lastModified() > 172800000) { // 48 hours.
                            deleteRecursively(file);
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void addListener(VideoStatusListenerBase listener) {
        listeners.add(listener);
    }

    public static boolean removeListener(VideoStatusListenerBase listener) {
        return listeners.remove(listener);
    }

    /**
     * Listeners run on the calling thread, in the set's iteration order.
     */
    protected static void notifyReady(VideoRecord info) {
        for (VideoStatusListenerBase listener : listeners) {
            listener.localVideoReady(info);
        }
    }

    protected static void notifyFailed(VideoRecord info) {
        for (VideoStatusListenerBase listener : listeners) {
            listener.localVideoFailed(info);
        }
    }
}

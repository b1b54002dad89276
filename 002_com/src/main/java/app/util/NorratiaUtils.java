/*
 * Static helpers for an Android recording library: request signing, resource lookup by name, file
 * and folder handling, and merging recorded clips into one video. Most helpers read the
 * application context and developer credentials from NorratiaSettings, and those that look up
 * resources fall back to 0, "" or an empty array when the context is absent. Storage paths build
 * on each other: getNorratiaDir is the root, getSessionDirPath adds a per-key, per-package folder,
 * and createSession makes a random folder inside it. signRequest computes an HMAC over the key,
 * tokens and body through the private hmac method and attaches it as a header. mergeClips joins a
 * Video's clip files with mp4parser and reports each clip's duration.
 */
package app.util;

import android.content.Context;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Environment;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.v4.os.ParcelableCompatCreatorCallbacks;
import android.util.DisplayMetrics;

import com.coremedia.iso.boxes.Container;
import com.googlecode.mp4parser.authoring.Movie;
import com.googlecode.mp4parser.authoring.Track;
import com.googlecode.mp4parser.authoring.builder.DefaultMp4Builder;
import com.googlecode.mp4parser.authoring.container.mp4.MovieCreator;
import com.googlecode.mp4parser.authoring.tracks.AppendTrack;
import com.norratia.android.NorratiaSettings;
import com.norratia.android.Norratia;
import com.norratia.android.core.Video;
import com.norratia.android.server.model.data.TestConfigInfo;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.RandomAccessFile;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Field;
import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;

import org.apache.http.HttpEntity;
import org.apache.http.HttpEntityEnclosingRequest;
import org.apache.http.client.methods.HttpRequestBase;

import com.google.gson.Gson;
import com.norratia.android.server.request.hash.Sha256Hasher;
import org.scribe.utils.Preconditions;
import java.nio.charset.StandardCharsets;

public class NorratiaUtils {

    /**
     * Wraps the compat callbacks in a ParcelCreator; the result is the same on every SDK level,
     * because only the object from the final return is used.
     */
    public static <T> Parcelable.Creator<T> createCreator(ParcelableCompatCreatorCallbacks<T> creator) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
            new ParcelCreator<>(creator);
        }
        return new ParcelCreator<>(creator);
    }

    /**
     * Writes the class name and the identity hash in hex, such as "Foo{1a2b3c", or "null" for a
     * null object. Anonymous classes have an empty simple name, so the full name is cut after its
     * last dot; for example "a.b.Outer$1" gives "Outer$1". Only the opening brace is written.
     */
    public static void appendIdentity(Object object, StringBuilder builder) {
        if (object == null) {
            builder.append("null"); return;
        }
        String simpleName = object.getClass().getSimpleName();
        if ((simpleName == null || simpleName.length() <= 0) && (simpleName = object.getClass().getName()).lastIndexOf('.') > 0)
        { simpleName = simpleName.substring(1 + simpleName.lastIndexOf('.')); }
        builder.append(simpleName);
        builder.append('{');
        builder.append(Integer.toHexString(System.identityHashCode(object)));
    }

    /**
     * Rejects a null field with a NullPointerException and keeps no state.
     */
    public NorratiaUtils(Field field) {
        NorratiaUtils.checkNotNull(field);
    }

    /**
     * Adapts ParcelableCompatCreatorCallbacks to the platform Parcelable.Creator interface by
     * forwarding both calls.
     */
    static final class ParcelCreator<T> implements Parcelable.Creator<T> {
        public ParcelCreator(ParcelableCompatCreatorCallbacks<T> creator) {
            this.reader = creator;
        }

        private ParcelableCompatCreatorCallbacks<T> reader;

        public final T createFromParcel(Parcel parcel) {
            // Passes null as the class loader, so the callbacks get no loader from this adapter.
            return this.reader.createFromParcel(parcel, null);
        }

        public final T[] newArray(int j) {
            return this.reader.newArray(j);
        }
    }

    /**
     * Throws a NullPointerException with no message; otherwise hands the same reference back, so
     * it can be used inline.
     */
    public static <T> T checkNotNull(T reference) {
        if (reference == null) {
            throw new NullPointerException();
        }
        return reference;
    }

    public static void checkArgument(boolean expression) {
        if (!expression) {
            throw new IllegalArgumentException();
        }
    }

    /**
     * Returns false when there is no application context or no active network, and true only when
     * the active network reports that it is connected.
     */
    public static boolean isNetworkAvailable() {
        Context context = NorratiaSettings.getAppContext();
        ConnectivityManager manager = context == null ? null : (ConnectivityManager) context.getSystemService("connectivity");

        NetworkInfo info = context == null ? null : manager.getActiveNetworkInfo();
        if (info != null && info.isConnected()) {
            return true;
        }
        return false;
    }

    /**
     * HMAC signature of API request;
     * appends the hmac signature to the request that you specify.
     */
    public static void signRequest(HttpRequestBase request) {
        // The hasher is used for both the inner and outer passes of the HMAC, and also to shorten
        // a long key.
        Sha256Hasher digest = new Sha256Hasher();

        String developerKey = NorratiaSettings.getDeveloperKey();
        // Missing headers or a missing body add nothing to the signed string, because each part
        // defaults to empty.
        String userToken = "";
        String deviceToken = "";
        String bodyString = "";

        if (request.containsHeader("user-token")) {
            userToken = request.getFirstHeader("user-token").getValue();
        }
        if (request.containsHeader("device-token")) {
            deviceToken = request.getFirstHeader("device-token").getValue();
        }

        if (request instanceof HttpEntityEnclosingRequest) {
            try {
                HttpEntity bodyEntity = ((HttpEntityEnclosingRequest) request).getEntity();
                if (bodyEntity != null) {
                    // Lines are joined without their line breaks, so the signed body text has no
                    // newline characters. Reading the content consumes the entity's stream.
                    BufferedReader bufferReader = new BufferedReader(new InputStreamReader(bodyEntity.getContent()));
                    StringBuilder stringBuilder = new StringBuilder();

                    String line;
                    while ((line = bufferReader.readLine()) != null) stringBuilder.append(line);
                    bodyString = stringBuilder.toString();
                }
            } catch (IllegalStateException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        // get digest
        try {
            byte[] secretKey = NorratiaSettings.getDeveloperSecret().getBytes("UTF-8");
            // The signed message is the plain concatenation of developer key, user token, device
            // token and body, encoded as UTF-8 and keyed with the developer secret.
            byte[] requestString = (developerKey + userToken + deviceToken + bodyString).getBytes("UTF-8");
            byte[] signature = hmac(secretKey, requestString, digest);

            // format to hex string
            String signatureString = String.format(Locale.ENGLISH, String.format(Locale.ENGLISH, "%%0%dx", signature.length << 1), new BigInteger(1, signature));
            // The inner format builds a width of two hex digits per byte; for a 32-byte signature
            // it yields "%064x", which keeps leading zeros so the header always has 64 characters.
            request.addHeader("signature", signatureString);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

    }

    /**
     * Computes HMAC by hand over the given hasher, using a 64-byte block.
     */
    private static byte[] hmac(byte[] secretKey, byte[] requestString, Sha256Hasher digest) {
        ByteBuffer tmpKey = ByteBuffer.allocate(64); // assume that our desired blocksize for the digest is 64 for now. // note: this is blocksize not hashsize.
        // if the key is greater than the blocksize, we must first hash it using our digest
        if (secretKey.length > tmpKey.capacity()) {
            // warning if using SHA-384 or SHA-512, the block size is actually 128
            tmpKey.put(digest.hash(secretKey));
        }
        // if the key is less than or equal to the blocksize, pad with zeros
        else {
            // A new ByteBuffer is zero-filled, so a short key leaves the remaining bytes of the
            // block as zeros.
            tmpKey.put(secretKey);
        }

        ByteBuffer oKey = ByteBuffer.allocate(tmpKey.capacity());
        ByteBuffer iKey = ByteBuffer.allocate(tmpKey.capacity());
        // xor tmpKey with 0x5c5c5c5c... and 0x36363636...
        for (int i = 0; i < tmpKey.capacity(); i++) {
            // Absolute put(index) leaves the buffer position unchanged, and array() returns the
            // whole 64-byte backing array, so both pads are full length.
            oKey.put(i, (byte) (tmpKey.get(i) ^ 0x5c));
            iKey.put(i, (byte) (tmpKey.get(i) ^ 0x36));
        }

        /* if H is the hash, m is the raw message, and || means concatenation:
         * (1) append iKeyPad to the front of m
         * (2) apply H to the stream generated in step 1
         * (3) append oKeyPad to the front of the hash computed in step 2
         * (4) apply H to the stream generated in step 3
         */
        ByteBuffer temp;
        // The buffer is sized exactly to pad plus message, so array() holds no extra trailing
        // bytes when hashed.
        temp = ByteBuffer.allocate(iKey.capacity() + requestString.length);
        temp.put(iKey.array());
        temp.put(requestString);
        byte[] innerHash = digest.hash(temp.array());

        temp = ByteBuffer.allocate(oKey.capacity() + innerHash.length);
        temp.put(oKey.array());
        temp.put(innerHash);

        return digest.hash(temp.array());
    }

    public static float dipToPixels(int dipValue, Context context) {
        try {
            DisplayMetrics metrics = context.getResources().getDisplayMetrics();
            float xDpi = metrics.xdpi;
            // The value is scaled by the horizontal dpi over 160. With xdpi 320, 10 becomes 20.0.
            return dipValue * (xDpi / 160f);
        } catch (Throwable e) {
            // Any failure, such as a null context, yields 0 pixels.
            return 0f;
        }
    }

    /**
     * Resolves a resource name to its id in the app's own package at runtime, for example type
     * "string" and name "title". Returns 0 when the name is unknown or there is no context; the
     * getters below pass that 0 on, where the framework's NotFoundException is caught.
     */
    public static int getResourceId(String resourceType, String resourceId) {
        int resId = 0;
        Context context = NorratiaSettings.getAppContext();
        if (context != null) {
            String packageName = context.getPackageName();
            Resources resources = context.getResources();
            resId = resources.getIdentifier(resourceId, resourceType, packageName);
            if (resId == 0)
                Norratia.Logger.warn("No resource with name " + resourceId + ", class " + resourceType + ", and package name " + packageName + " found, there's probably a Resources.NotFoundException coming...");
        } else {
            Norratia.Logger.warn("Attempted to get resource id without an application context. There's probably a Resources.NotFoundException coming...");
        }
        return resId;
    }

    public static String getString(String name) {
        String val = "";
        Context context = NorratiaSettings.getAppContext();
        if (context != null) {
            try {
                // An unknown name reaches getString as id 0; the resulting NotFoundException is
                // caught below and the empty string is returned.
                val = context.getString(getResourceId("string", name));
            } catch (Resources.NotFoundException e) {
                Norratia.Logger.error("No string with name " + name + " found!");
                e.printStackTrace();
            }
        } else {
            Norratia.Logger.warn("Attempted to get string resource without an application context, returning the empty string.");
        }
        return val;
    }

    public static String getQuantityString(String name, int quantity, long formatArg) {
        String ret = "";
        try {
            // quantity selects the plural form and formatArg is the format argument. Any failure, including a
            // missing context, yields "".
            ret = NorratiaSettings.getAppContext().getResources().getQuantityString(getResourceId("plurals", name), quantity, formatArg);
        } catch (Throwable e) {
            Norratia.Logger.error("No string with name " + name + " found!");
            e.printStackTrace();
        }
        return ret;
    }

    public static int getColor(String name) {
        int val = 0;
        Context context = NorratiaSettings.getAppContext();
        if (context != null) {
            try {
                // Returns 0 when the name is unknown or there is no context.
                val = context.getResources().getColor(getResourceId("color", name));
            } catch (Resources.NotFoundException e) {
                Norratia.Logger.error("No color with name " + name + " found!");
                e.printStackTrace();
            }
        } else {
            Norratia.Logger.warn("Attempted to get color resource without an application context, returning the empty string.");
        }
        return val;
    }

    public static int getDimenPixelSize(String name) {
        int val = 0;
        Context context = NorratiaSettings.getAppContext();
        if (context != null) {
            try {
                // getDimensionPixelSize converts the dimension to whole pixels for the current
                // display.
                val = context.getResources().getDimensionPixelSize(getResourceId("dimen", name));
            } catch (Resources.NotFoundException e) {
                Norratia.Logger.error("No dimen with name " + name + " found!");
                e.printStackTrace();
            }
        } else {
            Norratia.Logger.warn("Attempted to get dimension resource without an application context, returning 0.");
        }
        return val;
    }

    /**
     * Reads an array field from the app's generated R$styleable class by reflection. Any failure,
     * including a missing context or field, returns an empty array and logs an error.
     */
    public static int[] getStyleableArray(String name) {
        int[] ret = new int[0];
        try {
            Field styleableField = Class.forName(NorratiaSettings.getAppContext().getPackageName() + ".R$styleable").getField(name);
            if (styleableField != null) {
                ret = (int[]) styleableField.get(null);
            }
        } catch (Throwable e) {
            Norratia.Logger.error("No styleable with name " + name + " found!");
            e.printStackTrace();
        }
        return ret;
    }

    public static int getStyleableAttr(String name, String attr) {
        int ret = 0;
        try {
            // Styleable attribute indexes are named "<styleable>_<attr>", so "MyView" with "color"
            // reads field MyView_color. On any failure the result is 0.
            Field styleableField = Class.forName(NorratiaSettings.getAppContext().getPackageName() + ".R$styleable").getField(name + "_" + attr);
            if (styleableField != null) {
                ret = (Integer) styleableField.get(null);
            }
        } catch (Throwable e) {
            Norratia.Logger.error("No styleable attribute with name " + name + " and attr " + attr + " found!");
            e.printStackTrace();
        }
        return ret;
    }

    /**
     * Each box method calls a wrapper constructor, so it returns a new object on every call and
     * never a cached instance.
     */
    public static Object boxInt(int intValue) {
        return new Integer(intValue);
    }

    public static Object boxShort(short shortValue) {
        return new Short(shortValue);
    }

    public static Object boxLong(long longValue) {
        return new Long(longValue);
    }

    public static Object boxFloat(float floatValue) {
        return new Float(floatValue);
    }

    public static Object boxDouble(double doubleValue) {
        return new Double(doubleValue);
    }

    public static Object boxBoolean(boolean booleanValue) {
        return new Boolean(booleanValue);
    }

    /**
     * Returns the base directory used to write files to disk, creating it if needed.
     */
    public static String getNorratiaDir() {
        // The leading dot in ".Norratia" hides the directory from listings. mkdirs is called every
        // time and is a no-op once the directory exists.
        String dirPath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/.Norratia";
        File dir = new File(dirPath);
        dir.mkdirs();
        return dirPath;
    }

    /**
     * Returns the folder where all recordings should be saved to.
     */
    public static String getSessionDirPath() {
        // The folder name is "<developer key>-<package name>". With key "k1" and package "com.x"
        // the path ends in "/.Norratia/k1-com.x".
        String appTag = "";
        Context context = NorratiaSettings.getAppContext();
        if (context != null) {
            appTag = context.getApplicationInfo().packageName;
        }
        String tag = null;
        String devKey = null;
        if ((devKey = NorratiaSettings.getDeveloperKey()) != null && devKey.length() > 0) {
            tag = devKey + "-" + appTag;
        }
        if (tag != null && tag.length() > 127) {
            tag = tag.substring(0, 126);
        }
        return getNorratiaDir() + "/" + tag;
    }

    /**
     * Deletes each subfolder whose last-modified time is more than 172800000 ms old, which is 48
     * hours (2 × 24 × 3600 × 1000). Plain files in the folder are left alone, and exceptions are
     * printed, not thrown.
     */
    public static void cleanOldDirs(File dir) {
        try {
            if (dir.isDirectory()) {
                String[] children = dir.list();
                for (String child : children) {
                    File chDir = new File(dir, child);
                    if (chDir.isDirectory() && (System.currentTimeMillis() - chDir.lastModified() > 172800000)) {
                        deleteRecursively(chDir);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Deletes children depth first, then the folder once it is empty. Returns false only when an
     * exception is thrown; a failed delete() still returns true.
     */
    public static boolean deleteRecursively(File file) {

        try {
            if (file.isDirectory()) {
                if (file.list().length == 0) {

                    file.delete();

                } else {
                    String fileNames[] = file.list();

                    for (String child : fileNames) {
                        File fileDelete = new File(file, child);

                        deleteRecursively(fileDelete);
                    }

                    // The folder is checked again after the loop, so it is removed only if every
                    // child was actually deleted.
                    if (file.list().length == 0) {

                        file.delete();

                    }
                }
            } else {

                file.delete();

            }
        } catch (Exception ex) {

            return false;
        }

        return true;
    }

    public static String hashFile(String videoPath) {
        File file = new File(videoPath);

        try {
            // Returns a hex SHA-256 of the start of the file, or null on any I/O or digest error.
            MessageDigest digester = getDigest("SHA-256");
            InputStream inputStream = new FileInputStream(file);
            byte[] bytesBuffer = new byte[100000];
            int bytesRead = -1;
            int hashBytesRead = 0;

            // only the first 300000 bytes are hashed
            while ((bytesRead = inputStream.read(bytesBuffer, 0, Math.min(300000 - hashBytesRead, bytesBuffer.length))) != -1 && hashBytesRead < 300000) {
                hashBytesRead += bytesRead;
                digester.update(bytesBuffer, 0, bytesRead);
            }

            byte[] digestedBytes = digester.digest();

            // BigInteger.toString(16) does not pad with zeros, so a digest whose first bytes are
            // zero gives a string shorter than 64 characters.
            String secureHash = new BigInteger(1, digestedBytes).toString(16);

            inputStream.close();
            return secureHash;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    public static File getTestConfigFile() {
        // The test config lives beside the session folders in the Norratia directory.
        return new File(getNorratiaDir() + "/.tconfig");
    }

    /**
     * Returns a default TestConfigInfo when the file does not exist. If reading or parsing fails,
     * it reports a fatal error and returns the default object with initStarted set to 1 and
     * initCompleted set to 0.
     */
    public static TestConfigInfo loadTestConfig() {

        TestConfigInfo tConfig = new TestConfigInfo();

        try {
            File tconfigFile = getTestConfigFile();
            if (tconfigFile.exists()) {
                BufferedReader reader = new BufferedReader(new FileReader(tconfigFile));
                StringBuilder configString = new StringBuilder();
                String line;
                while ((line = reader.readLine()) != null) {
                    // Line breaks are dropped while reading; this is harmless for JSON, which does
                    // not depend on them between tokens.
                    configString.append(line);
                }
                reader.close();
                tConfig = new Gson().fromJson(configString.toString(), TestConfigInfo.class);
            }
        } catch (Exception e) {
            e.printStackTrace();

            Norratia.fatalError("Error accessing tconfig info.");
            tConfig.initStarted = 1;
            tConfig.initCompleted = 0;
        }

        return tConfig;
    }

    /**
     * Replaces the config file with the object's JSON. Write errors are reported through
     * Norratia.fatalError and are not thrown.
     */
    public static void saveTestConfig(TestConfigInfo tConfig) {

        try {
            FileWriter writer = new FileWriter(getTestConfigFile());
            String configString = new Gson().toJson(tConfig);
            writer.write(configString);
            writer.close();
        } catch (Exception e) {
            e.printStackTrace();

            Norratia.fatalError("Error writing tconfig info.");
        }
    }

    /**
     * Merges all clip files into a single mp4. Returns the duration of each clip in microseconds.
     */
    public static long[] mergeClips(Video session) {
        // Each clip's duration goes into the matching index; a clip that cannot be parsed stays at
        // 0 and does not stop the merge.
        long[] durations = new long[session.clipCount];
        if (session.clipCount == 1) {
            File sourceFile = new File(session.getClipPath(0));
            // A single clip is moved into place without re-encoding, and its duration comes from
            // the session's last recorded timestamp.
            sourceFile.renameTo(session.getOutputFile());
            durations[0] = session.lastTimestampUs;
        } else {
            try {
                List<Track> videoTracks = new LinkedList<Track>();
                List<Track> audioTracks = new LinkedList<Track>();
                for (int i = 0; i < session.clipCount; i++) {
                    long duration = 0;
                    try {
                        Movie movie = MovieCreator.build(session.getClipPath(i));

                        for (Track t : movie.getTracks()) {
                            // Tracks are sorted by their mp4 handler type: "soun" for audio and
                            // "vide" for video. Only video tracks add to the clip's duration.
                            if (t.getHandler().equals("soun")) {
                                audioTracks.add(t);
                            } else if (t.getHandler().equals("vide")) {
                                videoTracks.add(t);
                                // Track duration is in timescale units, converted to microseconds;
                                // for example, 90000 units at timescale 30000 give 3 s, or 3000000
                                // µs.
                                duration += (long) ((double) t.getDuration() / t.getTrackMetaData().getTimescale() * 1E06);
                            }
                        }
                    } catch (Throwable e) {
                        e.printStackTrace();
                        Norratia.Logger.warn("Error parsing clip " + i + ", were there no frames?");
                    }
                    durations[i] = duration;
                }

                Movie result = new Movie();

                if (audioTracks.size() > 0) {
                    // AppendTrack joins the tracks in list order, so the clips play back in index
                    // order.
                    result.addTrack(new AppendTrack(audioTracks.toArray(new Track[audioTracks.size()])));
                }
                if (videoTracks.size() > 0) {
                    result.addTrack(new AppendTrack(videoTracks.toArray(new Track[videoTracks.size()])));
                }

                Container out = new DefaultMp4Builder().build(result);

                RandomAccessFile ra = new RandomAccessFile(session.getOutputPath(), "rw");
                FileChannel fc = ra.getChannel();
                // Writing starts from offset 0 of the output file.
                fc.position(0);
                out.writeContainer(fc);
                fc.close();
                ra.close();

                // Delete the original pieces
                for (int i = 0; i < session.clipCount; i++) {
                    // Clip files are deleted only after the merged file has been written; an
                    // IOException skips this step and keeps the pieces.
                    new File(session.getClipPath(i)).delete();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return durations;
    }

    /**
     * Creates a 16-character random id from 62 letters and digits, makes its folder under the
     * session directory, and returns a Video bound to that id and path.
     */
    public static Video createSession() {
        String alphabet = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789";
        Random rand = new SecureRandom();
        String sessionId = "";
        int alphabetLength = alphabet.length();
        // randomly build video ID
        for (int i = 0; i < 16; ++i) {
            // nextInt can be negative, so adding the length before the second modulo maps the
            // value into 0..61. For example, -5 gives -5 % 62 = -5, then (-5 + 62) % 62 = 57.
            int j = ((rand.nextInt() % alphabetLength) + alphabetLength) % alphabetLength;
            sessionId += alphabet.substring(j, j + 1);
        }
        String sessionPath = getSessionDirPath() + "/" + sessionId;

        (new File(sessionPath)).mkdir();
        return new Video(sessionId, sessionPath);
    }

    /**
     * Returns "" for null and "{}" for an empty map. Each entry is written as ", key -> value ",
     * and substring(1) drops the first comma, so {a=1} becomes "{ a -> 1 }".
     */
    public static <K, V> String mapToString(Map<K, V> map) {
        if (map == null) {
            return "";
        }
        if (map.isEmpty()) {
            return "{}";
        }
        StringBuilder builder = new StringBuilder();
        for (Map.Entry<K, V> entry : map.entrySet()) {
            builder.append(String.format(", %s -> %s ", entry.getKey().toString(), entry.getValue().toString()));
        }
        return ("{" + builder.substring(1) + "}");
    }

    /**
     * Reads the whole stream as UTF-8 in chunks of 65536 chars and closes it. A null stream is
     * rejected before reading, and an IOException is rethrown as an IllegalStateException.
     */
    public static String readStream(InputStream inputStream) {
        Preconditions.checkNotNull(inputStream, "Cannot get String from a null object");
        try {
            final char[] buffer = new char[0x10000];
            StringBuilder out = new StringBuilder();
            Reader in = new InputStreamReader(inputStream, "UTF-8");
            int read;
            do {
                read = in.read(buffer, 0, buffer.length);
                if (read > 0) {
                    out.append(buffer, 0, read);
                }
            } while (read >= 0);
            in.close();
            return out.toString();
        } catch (IOException ex) {
            throw new IllegalStateException("Error while reading response body", ex);
        }
    }

    /**
     * Decodes the bytes as UTF-8, and a null array gives null.
     */
    public static String bytesToString(final byte[] o) {
        Charset charset = StandardCharsets.UTF_8;
        if (o == null) {
            return null;
        }

        return new String(o, charset);
    }

    /**
     * Turns the checked NoSuchAlgorithmException into an unchecked IllegalArgumentException, so
     * callers need no try block.
     */
    public static MessageDigest getDigest(String algorithm) {
        try {
            return MessageDigest.getInstance(algorithm);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalArgumentException(e);
        }
    }
}

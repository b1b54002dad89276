/*
 * Gathers static helpers for an Android app that records video clips and talks to a server: MP4
 * box reading and writing, clip joining, request signing, file cleanup and string conversion.
 * Recording starts in createTempClip, which makes a randomly named directory under getCachePath,
 * which in turn sits under getStorageDirectory. It ends in concatenateClips, which parses each
 * clip with createTrackContainer and writes one output file. signRequest computes an HMAC through
 * hmac and attaches it as a header. The app context, developer key and developer secret come from
 * NorratiaSettings, so getCachePath, isNetworkConnected and signRequest depend on those being set
 * first; the class itself keeps no instance state.
 */
package app.media.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Environment;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.v4.os.ParcelableCompatCreatorCallbacks;

import com.coremedia.iso.IsoFile;
import com.coremedia.iso.IsoTypeReader;
import com.coremedia.iso.IsoTypeWriter;
import com.coremedia.iso.boxes.Container;
import com.coremedia.iso.boxes.SchemeTypeBox;
import com.coremedia.iso.boxes.TrackBox;
import com.googlecode.mp4parser.DataSource;
import com.googlecode.mp4parser.FileDataSourceImpl;
import com.googlecode.mp4parser.util.Path;
import com.norratia.android.Norratia;
import com.norratia.android.NorratiaSettings;
import com.norratia.android.core.Video;
import com.norratia.android.server.request.hash.Sha256Hasher;
import org.scribe.utils.Preconditions;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.RandomAccessFile;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Field;
import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.FileChannel;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.UUID;

import java.nio.charset.StandardCharsets;

import org.apache.http.HttpEntity;
import org.apache.http.HttpEntityEnclosingRequest;
import org.apache.http.client.methods.HttpRequestBase;

public class FileStorage
{
    /**
     * Returns a ParcelCreator wrapping the given callbacks; the returned creator passes a null
     * class loader on each decode.
     */
    public static <T> Parcelable.Creator<T> newCreator(final ParcelableCompatCreatorCallbacks<T> parcelDecoder)
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2)
        {
            new ParcelCreator<T>(parcelDecoder);
        }
        return new ParcelCreator<T>(parcelDecoder);
    }

    /**
     * Writes the class's simple name, an opening brace and the identity hash in hex, such as
     * Foo{1b6d3586, without appending a closing brace; a null object writes the text null instead.
     */
    public static void appendIdentity(Object object, StringBuilder builder)
    {
        if (object == null)
        {
            builder.append("null");
            return;
        }
        String name = object.getClass().getSimpleName();
        // Anonymous classes report an empty simple name; the fallback then turns, for example,
        // com.example.Outer$1 into Outer$1.
        if ((name == null) || (name.length() <= 0))
        {
            // Fall back to the full class name without its package
            name = object.getClass().getName();
            int lastDot = name.lastIndexOf('.');
            if (lastDot > 0)
                name = name.substring(lastDot + 1);
        }
        builder.append(name).append('{').append(Integer.toHexString(System.identityHashCode(object)));
    }

    /**
     * Adapts ParcelableCompatCreatorCallbacks to Parcelable.Creator by forwarding both calls to
     * the held callbacks.
     */
    static final class ParcelCreator<T> implements Parcelable.Creator<T>
    {
        private ParcelableCompatCreatorCallbacks<T> decoder;

        public ParcelCreator(ParcelableCompatCreatorCallbacks<T> decoder)
        {
            this.decoder = decoder;
        }

        public final T createFromParcel(Parcel parcel)
        {
            // Parcelable.Creator offers no class loader, so null is passed on to the callbacks.
            return this.decoder.createFromParcel(parcel, null);
        }

        public final T[] newArray(int size)
        {
            return this.decoder.newArray(size);
        }
    }

    /**
     * Reads an unsigned value 1, 2, 3, 4 or 8 bytes wide through the matching IsoTypeReader call,
     * which advances the buffer by that width; any other width throws.
     */
    public static long readSizedLong(ByteBuffer byteBuffer, int byteCount)
    {
        switch (byteCount)
        {
            default:
                throw new RuntimeException("I don't know how to read " + byteCount + " bytes");

            case 1:
                return IsoTypeReader.readUInt8(byteBuffer);
            case 2:
                return IsoTypeReader.readUInt16(byteBuffer);
            case 3:
                return IsoTypeReader.readUInt24(byteBuffer);
            case 4:
                return IsoTypeReader.readUInt32(byteBuffer);
            // Case 8 has no statement, so it leaves the switch and reaches the 64-bit read below;
            // only the listed widths avoid the exception.
            case 8:
        }
        return IsoTypeReader.readUInt64(byteBuffer);
    }

    /**
     * Mirrors readSizedLong for writing: widths 1 to 3 mask the value first, so 0x1234567 written
     * in 3 bytes stores 0x234567, while widths 4 and 8 pass the long through unmasked.
     */
    public static void writeSizedLong(long value, ByteBuffer byteBuffer, int byteCount)
    {
        switch (byteCount)
        {
            default:
                throw new RuntimeException("I don't know how to read " + byteCount + " bytes");

            case 1:
                IsoTypeWriter.writeUInt8(byteBuffer, (int)(value & 0xFF));
                return;
            case 2:
                IsoTypeWriter.writeUInt16(byteBuffer, (int)(value & 0xFFFF));
                return;
            case 3:
                IsoTypeWriter.writeUInt24(byteBuffer, (int)(value & 16777215L));
                return;
            case 4:
                IsoTypeWriter.writeUInt32(byteBuffer, value);
                return;
            case 8:
        }
        IsoTypeWriter.writeUInt64(byteBuffer, value);
    }

    /**
     * Null passes through as null. Every Java platform must support UTF-8, so the Error branch
     * only satisfies the checked exception.
     */
    public static byte[] toUtf8Bytes(String string)
    {
        byte[] bytes;
        try
        {
            if (string == null)
                return null;
            bytes = string.getBytes("UTF-8");
        }
        catch (UnsupportedEncodingException e)
        {
            throw new Error(e);
        }
        return bytes;
    }

    public static String fromUtf8Bytes(byte[] bytes)
    {
        try
        {
            if (bytes == null)
                return null;
            return new String(bytes, "UTF-8");
        }
        catch (UnsupportedEncodingException e)
        {
            throw new Error(e);
        }
    }

    /**
     * Counts encoded bytes, not chars: "é" gives 2, and null gives 0.
     */
    public static int utf8Length(String string)
    {
        try
        {
            if (string == null)
                return 0;
            return string.getBytes("UTF-8").length;
        }
        catch (UnsupportedEncodingException e)
        {
            throw new RuntimeException();
        }
    }

    /**
     * The constructor only checks that the field is non-null and keeps no reference to it.
     */
    public FileStorage(Field field)
    {
        requireNonNull(field);
    }

    /**
     * Returns its argument so the check can be used inline inside an expression.
     */
    public static <T> T requireNonNull(T reference) {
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
     * Builds a Movie with one track per trak box in the parsed file's moov box. Each track is
     * named after the data source's toString plus its track id, such as source[1]. A track whose
     * sample description holds an enc. entry with scheme cenc or cbc1 becomes
     * CencMp4TrackImplImpl; every other track becomes Mp4TrackImpl. The movie's transformation
     * matrix is copied from the movie header.
     */
    public static com.googlecode.mp4parser.authoring.Movie createTrackContainer(DataSource bufferedDataSource) throws IOException
    {
        IsoFile isoFile = new IsoFile(bufferedDataSource);
        com.googlecode.mp4parser.authoring.Movie meanerContainer = new com.googlecode.mp4parser.authoring.Movie();
        List<TrackBox> trackBoxes = isoFile.getMovieBox().getBoxes(TrackBox.class);

        for (Iterator trackIterator = trackBoxes.iterator(); trackIterator.hasNext();)
        {
            TrackBox trackBox = (TrackBox) trackIterator.next();
            SchemeTypeBox schm = (SchemeTypeBox) Path.getPath(trackBox, "mdia[0]/minf[0]/stbl[0]/stsd[0]/enc.[0]/sinf[0]/schm[0]");
            // Encrypted tracks get their own track implementation
            if ((schm != null) && ((schm.getSchemeType().equals("cenc")) || (schm.getSchemeType().equals("cbc1"))))
            {
                meanerContainer.addTrack(new com.googlecode.mp4parser.authoring.CencMp4TrackImplImpl(bufferedDataSource.toString() + "[" + trackBox.getTrackHeaderBox().getTrackId() + "]", trackBox));
            }
            else
            {
                meanerContainer.addTrack(new com.googlecode.mp4parser.authoring.Mp4TrackImpl(bufferedDataSource.toString() + "[" + trackBox.getTrackHeaderBox().getTrackId() + "]", trackBox));
            }
        }
        meanerContainer.setMatrix(isoFile.getMovieBox().getMovieHeaderBox().getMatrix());
        return meanerContainer;
    }

    /**
     * Throws rather than silently truncating: 2147483648L fails, while 2147483647L comes back
     * unchanged.
     */
    public static int castToInt(long l)
    {
        if ((l > 2147483647L) || (l < -2147483648L))
            throw new RuntimeException("A cast to int has gone wrong. Please contact the mp4parser discussion group (" + l + ")");
        return (int)l;
    }

    // MP4 times count seconds from 1904-01-01, 2082844800 seconds before the Unix epoch
    public static Date mp4TimeToDate(long sec)
    {
        // For example, sec = 2082844800 yields the Unix epoch, Date(0).
        return new Date((sec - 2082844800L) * 1000L);
    }

    public static long dateToMp4Time(Date d)
    {
        // Integer division drops the milliseconds, so a Date 1500 ms after the Unix epoch maps to
        // 2082844801.
        return d.getTime() / 1000L + 2082844800L;
    }

    /**
     * Reads the first 16 bytes as two big-endian longs, the most significant half first; shorter
     * arrays throw BufferUnderflowException, and bytes past the sixteenth are ignored.
     */
    public static UUID bytesToUuid(byte[] bytes)
    {
        ByteBuffer byteBuffer = ByteBuffer.wrap(bytes);
        byteBuffer.order(ByteOrder.BIG_ENDIAN);
        return new UUID(byteBuffer.getLong(), byteBuffer.getLong());
    }

    /**
     * Returns false when no app context is set, when there is no active network, or when the
     * active network is not connected.
     */
    public static boolean isNetworkConnected()
    {
        NetworkInfo networkInfo = null;
        if (NorratiaSettings.getAppContext() != null)
            networkInfo = ((ConnectivityManager)NorratiaSettings.getAppContext().getSystemService("connectivity")).getActiveNetworkInfo();
        if ((networkInfo == null) || (!networkInfo.isConnected()))
            return false;
        return true;
    }

    /**
     * Adds a "signature" header holding the HMAC of the developer key, user token, device token
     * and body, concatenated in that order and keyed by the developer secret. Absent headers and
     * an absent entity contribute empty strings.
     */
    public static void signRequest(HttpRequestBase request)
    {
        Sha256Hasher hasher = new Sha256Hasher();
        String developerKey = NorratiaSettings.getDeveloperKey();
        String userToken = "";
        String deviceToken = "";
        String body = "";
        if (request.containsHeader("user-token"))
            userToken = request.getFirstHeader("user-token").getValue();
        if (request.containsHeader("device-token"))
            deviceToken = request.getFirstHeader("device-token").getValue();
        if ((request instanceof HttpEntityEnclosingRequest))
        {
            try
            {
                HttpEntity entity = ((HttpEntityEnclosingRequest)request).getEntity();
                if (entity != null)
                {
                    // Lines are appended without their line terminators, so the hashed text is the
                    // body with its line breaks removed.
                    BufferedReader reader = new BufferedReader(new InputStreamReader(entity.getContent()));
                    StringBuilder builder = new StringBuilder();
                    for (String line = reader.readLine(); line != null; line = reader.readLine())
                        builder.append(line);
                    body = builder.toString();
                }
            }
            catch (IllegalStateException e)
            {
                // A read failure is only logged; body stays empty, since it is assigned only after
                // the whole entity was read, and signing continues with that.
                e.printStackTrace();
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
        }
        try
        {
            byte[] signature = hmac(NorratiaSettings.getDeveloperSecret().getBytes("UTF-8"), (developerKey + userToken + deviceToken + body).getBytes("UTF-8"), hasher);
            // Zero-padded hex with two digits per byte
            String hexFormat = String.format(Locale.ENGLISH, "%%0%dx", new Object[] { Integer.valueOf(signature.length << 1) });
            request.addHeader("signature", String.format(Locale.ENGLISH, hexFormat, new Object[] { new BigInteger(1, signature) }));
            return;
        }
        catch (UnsupportedEncodingException e)
        {
            // If encoding fails, the exception is only logged and the request is left without a
            // signature header.
            e.printStackTrace();
        }
    }

    // HMAC with a 64-byte block size over the given hash function
    private static byte[] hmac(byte[] key, byte[] message, Sha256Hasher hasher)
    {
        // Keys longer than the 64-byte block are hashed first; shorter keys are written at
        // position 0 of a zero-filled buffer, so they are padded with trailing zeros.
        ByteBuffer keyBlock = ByteBuffer.allocate(64);
        if (key.length > keyBlock.capacity())
            keyBlock.put(hasher.hash(key));
        else
            keyBlock.put(key);
        ByteBuffer outerPad = ByteBuffer.allocate(keyBlock.capacity());
        ByteBuffer innerPad = ByteBuffer.allocate(keyBlock.capacity());
        // Each key byte is XORed with 0x5C for the outer pad and 0x36 for the inner pad; absolute
        // put and get leave the buffer positions untouched.
        for (int i = 0; i < keyBlock.capacity(); i++)
        {
            outerPad.put(i, (byte)(0x5C ^ keyBlock.get(i)));
            innerPad.put(i, (byte)(0x36 ^ keyBlock.get(i)));
        }
        ByteBuffer innerInput = ByteBuffer.allocate(innerPad.capacity() + message.length);
        innerInput.put(innerPad.array());
        innerInput.put(message);
        // The result is hash(outerPad followed by hash(innerPad followed by message)), so the
        // inner digest feeds the outer hash.
        byte[] innerHash = hasher.hash(innerInput.array());
        ByteBuffer outerInput = ByteBuffer.allocate(outerPad.capacity() + innerHash.length);
        outerInput.put(outerPad.array());
        outerInput.put(innerHash);
        return hasher.hash(outerInput.array());
    }

    public static float dpToPixels(int dp, Context context)
    {
        float pixels = 0.0F;
        try
        {
            // Any failure, such as a null context, yields 0. At an xdpi of 320, 10 dp gives 20.0.
            pixels = dp * (context.getResources().getDisplayMetrics().xdpi / 160.0F);
            return pixels;
        }
        catch (Throwable throwable)
        {
        }
        return pixels;
    }

    /**
     * Creates a Norratia folder in external storage if it is missing and returns its path; the
     * result of mkdirs is not checked, so the path is returned either way.
     */
    public static String getStorageDirectory()
    {
        // The 1.6.0 recorder made this directory at init; the 1.6.5 worker makes only NorratiaUtils.getNorratiaDir()
        File dir = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/Norratia");
        dir.mkdirs();
        return dir.getPath();
    }

    /**
     * Returns the storage directory plus a subfolder named after the developer key, a dash and the
     * package name, such as key-com.example.app; a missing context leaves the package part empty.
     */
    public static String getCachePath()
    {
        Context context = NorratiaSettings.getAppContext();
        String packageName = "";
        if (context != null)
            packageName = context.getApplicationInfo().packageName;
        String directoryName = null;
        String developerKey = NorratiaSettings.getDeveloperKey();
        if ((developerKey != null) && (developerKey.length() > 0))
            directoryName = developerKey + "-" + packageName;
        if ((directoryName != null) && (directoryName.length() > 127))
            directoryName = directoryName.substring(0, 126);
        return getStorageDirectory() + "/" + directoryName;
    }

    // Removes subdirectories last modified more than two days ago
    public static void deleteOldDirectories(File dir)
    {
        try
        {
            if (dir.isDirectory())
            {
                String[] list = dir.list();
                // Only direct subdirectories are checked; plain files at this level are kept
                // regardless of age, and any exception is logged and ends the scan.
                int len = list.length;
                for (int i = 0; i < len; i++)
                {
                    File fileToDelete = new File(dir, list[i]);
                    if ((fileToDelete.isDirectory()) && (System.currentTimeMillis() - fileToDelete.lastModified() > 172800000))
                        deleteRecursively(fileToDelete);
                }
            }
            return;
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Deletes a file, or a directory tree depth first with children before their parent, since
     * File.delete removes only empty directories. The result is true whenever no exception was
     * thrown; the outcome of each delete call is not examined.
     */
    public static boolean deleteRecursively(File folder)
    {
        try
        {
            if (folder.isDirectory())
            {
                if (folder.list().length == 0)
                {
                    folder.delete();
                }
                else
                {
                    for (String tempChild : folder.list())
                        deleteRecursively(new File(folder, tempChild));
                    // The directory is listed again after its children were processed and is
                    // removed only if that pass left it empty.
                    if (folder.list().length == 0)
                        folder.delete();
                }
            }
            else
                folder.delete();
            return true;
        }
        catch (Exception e)
        {
        }
        return false;
    }

    // SHA-256 of at most the first 300000 bytes of the file, as unpadded hex
    public static String fileSha256(String path)
    {
        File file = new File(path);
        String str = null;
        try
        {
            MessageDigest messageDigest = getDigest("SHA-256");
            InputStream inputStream = new FileInputStream(file);
            byte[] buffer = new byte[100000];
            int totalBytesRead = 0;
            while (true)
            {
                // The requested length shrinks as the cap nears: after 200000 bytes only 100000
                // more are asked for. Once 300000 are read, the next read asks for zero bytes and
                // the check below ends the loop.
                int n = inputStream.read(buffer, 0, Math.min(300000 - totalBytesRead, buffer.length));
                if (n == -1)
                    break;
                if (totalBytesRead >= 300000)
                    break;
                totalBytesRead += n;
                messageDigest.update(buffer, 0, n);
            }
            // Returns null if the file cannot be opened or read, because str is assigned only once
            // the digest is complete.
            str = new BigInteger(1, messageDigest.digest()).toString(16);
            inputStream.close();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        return str;
    }

    // Joins the recorded clips into one file and returns each clip's video duration in microseconds
    public static long[] concatenateClips(Video videoRecord)
    {
        // One slot per clip, each to be filled with the summed microseconds of that clip's video
        // tracks.
        long[] clipDurations = new long[videoRecord.clipCount];
        if (videoRecord.clipCount == 1)
        {
            // A single clip is moved to the output file instead of being remuxed, and its duration
            // comes from the recorder's last timestamp rather than from parsing.
            new File(videoRecord.getClipPath(0)).renameTo(videoRecord.getOutputFile());
            clipDurations[0] = videoRecord.lastTimestampUs;
        }
        else
        {
            try
            {
                LinkedList videoTracks = new LinkedList();
                LinkedList audioTracks = new LinkedList();
                for (int i = 0; i < videoRecord.clipCount; i++)
                {
                    long clipDuration = 0L;
                    try
                    {
                        String filename = videoRecord.getClipPath(i);
                        com.googlecode.mp4parser.authoring.Movie containerTracks = createTrackContainer(new FileDataSourceImpl(new File(filename)));
                        Iterator containerTrackIterator = containerTracks.getTracks().iterator();
                        while (containerTrackIterator.hasNext())
                        {
                            com.googlecode.mp4parser.authoring.Track track = (com.googlecode.mp4parser.authoring.Track)containerTrackIterator.next();
                            // Tracks are sorted by handler type; tracks with any other handler are
                            // left out of the output.
                            if (track.getHandler().equals("soun"))
                            {
                                audioTracks.add(track);
                            }
                            else if (track.getHandler().equals("vide"))
                            {
                                videoTracks.add(track);
                                // Converts timescale units to microseconds: a duration of 90000 at
                                // timescale 30000 is 3 seconds, giving 3000000.
                                clipDuration += (long)((double)track.getDuration() / track.getTrackMetaData().getTimescale() * 1E06);
                            }
                        }
                    }
                    catch (Throwable throwable)
                    {
                        // A clip that fails to parse keeps whatever duration was summed before the
                        // failure, often 0, and any tracks it had already contributed stay in the
                        // lists.
                        Norratia.Logger.warn("Error parsing clip " + i + ", were there no frames?");
                    }
                    clipDurations[i] = clipDuration;
                }
                com.googlecode.mp4parser.authoring.Movie resultContainer = new com.googlecode.mp4parser.authoring.Movie();
                // Audio is added before video, and each AppendTrack joins the clips' tracks back
                // to back in clip order.
                if (audioTracks.size() > 0) {
                	resultContainer.addTrack(new com.googlecode.mp4parser.authoring.tracks.AppendTrack((com.googlecode.mp4parser.authoring.Track[])audioTracks.toArray(new com.googlecode.mp4parser.authoring.Track[audioTracks.size()])));
                }
                if (videoTracks.size() > 0) {
                	resultContainer.addTrack(new com.googlecode.mp4parser.authoring.tracks.AppendTrack((com.googlecode.mp4parser.authoring.Track[])videoTracks.toArray(new com.googlecode.mp4parser.authoring.Track[videoTracks.size()])));
                }
                Container out = new com.googlecode.mp4parser.authoring.builder.DefaultMp4Builder().build(resultContainer);
                    // The output path is opened read-write and written from position 0.
                    RandomAccessFile output = new RandomAccessFile(videoRecord.getOutputPath(), "rw");
                    FileChannel output_channel = output.getChannel();
                    output_channel.position(0L);
                    out.writeContainer(output_channel);
                    output_channel.close();
                    output.close();
            }
            catch (IOException e)
            {
                e.printStackTrace();
                // On an IOException, which here can come only from building or writing, the clip
                // files stay in place and the durations already computed are returned.
                return clipDurations;
            }
            // Clip files are removed only after the output has been written without an
            // IOException.
            for (int i = 0; i < videoRecord.clipCount; i++)
                new File(videoRecord.getClipPath(i)).delete();
        }
        return clipDurations;
    }

    // Creates a directory with a random 16-character name under the cache path
    public static Video createTempClip()
    {
        String alphabet = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789";
        // Seeded from the current time cut to an int, so two calls within the same millisecond
        // produce the same id.
        final Random rand = new Random((int) (new Date().getTime()));
        String clipId = "";
        int length = alphabet.length();
        for (int n = 0; n < 16; n++)
        {
            // nextInt can be negative, so the remainder is shifted into range: -5 with 62
            // characters gives (-5 + 62) % 62 = 57, the character '5'.
            int i = (rand.nextInt() % length + length) % length;
            clipId = clipId + alphabet.substring(i, i + 1);
        }
        String clipPath = getCachePath() + "/" + clipId;
        // mkdir creates only the last directory, so it succeeds only when the cache directory
        // already exists; its result is not checked.
        new File(clipPath).mkdir();
        return new Video(clipId, clipPath);
    }

    /**
     * Formats entries as "key -> value" in the map's iteration order: a map holding a=1 and b=2
     * becomes "{ a -> 1 , b -> 2 }". A null map yields an empty string and an empty map yields
     * "{}".
     */
    public static <K, V> String mapToString(Map<K, V> map)
    {
        if (map == null)
            return "";
        if (map.isEmpty())
            return "{}";
        StringBuilder entries = new StringBuilder();
        Iterator entryIterator = map.entrySet().iterator();
        while (true)
        {
            if (!entryIterator.hasNext())
            {
                StringBuilder result = new StringBuilder();
                result.append("{");
                // Each entry starts with ", ", so dropping the first character removes only the
                // leading comma and keeps the space after it.
                result.append(entries.substring(1));
                result.append("}");
                return result.toString();
            }
            Map.Entry entry = (Map.Entry)entryIterator.next();
            entries.append(String.format(", %s -> %s ", new Object[] { entry.getKey().toString(), entry.getValue().toString() }));
        }
    }

    /**
     * Reads the whole stream as UTF-8 in 64K-char chunks and closes it; a read failure becomes
     * IllegalStateException. The loop ends only when read returns -1, so a count of 0 appends
     * nothing and reading continues.
     */
    public static String readToString(InputStream inputStream)
    {
        Preconditions.checkNotNull(inputStream, "Cannot get String from a null object");
        try
        {
            char[] buffer = new char[65536];
            StringBuilder builder = new StringBuilder();
            InputStreamReader reader = new InputStreamReader(inputStream, "UTF-8");
            int read;
            do
            {
                read = reader.read(buffer, 0, buffer.length);
                if (read > 0)
                    builder.append(buffer, 0, read);
            }
            while (read >= 0);
            reader.close();
            return builder.toString();
        }
        catch (IOException e)
        {
            throw new IllegalStateException("Error while reading response body", e);
        }
    }

    /**
     * Null passes through as null; malformed byte sequences are replaced with the replacement
     * character, as String's charset constructor does.
     */
    public static String bytesToString(byte[] bytes)
    {
        Charset charset = StandardCharsets.UTF_8;
        if (bytes == null)
            return null;
        return new String(bytes, charset);
    }

    /**
     * Turns the checked NoSuchAlgorithmException into an unchecked IllegalArgumentException, so
     * callers need no throws clause.
     */
    public static MessageDigest getDigest(String algorithm) {
        try {
            return MessageDigest.getInstance(algorithm);
        } catch (NoSuchAlgorithmException nsae) {
            throw new IllegalArgumentException(nsae);
        }
    }

    /**
     * Each box method calls a wrapper constructor, so two calls with the same value return
     * distinct objects rather than cached instances.
     */
    public static Object boxInt(int v) {
        return new Integer(v);
    }
 
    public static Object boxShort(short v) {
        return new Short(v);
    }
 
    public static Object boxLong(long v) {
        return new Long(v);
    }
 
    public static Object boxFloat(float v) {
        return new Float(v);
    }
 
    public static Object boxDouble(double v) {
        return new Double(v);
    }
 
    public static Object boxBoolean(boolean v) {
        return new Boolean(v);
    }    

}

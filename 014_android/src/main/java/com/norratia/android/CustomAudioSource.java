/*
 * Feeds PCM samples from an AudioSampleSource into a MediaCodec's input buffers. init takes the
 * codec and the source's rate and channel count; awaitRender starts the source and awaitCopy stops
 * it, and both reset the sample counter. queueFrame asks the source how many frames to send, fills
 * free codec buffers with them, and stamps each buffer with a time derived from the frames sent
 * since the last reset. loadFont shares no state with the rest.
 */
package com.norratia.android;

import android.graphics.Typeface;
import android.media.MediaCodec;
import android.os.Environment;

import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import com.norratia.android.core.CodecPair;
import com.norratia.android.core.EncodeThread;
import com.norratia.android.core.Timestamp;
import com.norratia.android.core.VideoInput;

public class CustomAudioSource implements VideoInput {

    CustomAudioSource() {
    }

    private MediaCodec codec;

    private int sampleRate;
    private int channelCount;
    private int bytesPerSample;

    /**
     * Supplies the samples. Every call into it is wrapped, so a failure is logged instead of
     * reaching the caller.
     */
    private AudioSampleSource source;

    /**
     * pause and resume write this flag on one thread, and queueFrame reads it on the input thread;
     * volatile makes the change visible without a lock.
     */
    private volatile boolean stopRequested;

    // Initialize the data source, get ready to give us samples.
    public final boolean init(CodecPair config, AudioSampleSource source) {

        // The codec object also serves as the lock around every buffer call here.
        codec = config.codec;

        this.source = source;

        try {
            sampleRate = this.source.getSampleRate();
            channelCount = this.source.getChannelCount();
            // The source must deliver 16-bit samples, since bytesPerFrame in queueFrame is built
            // from this value.
            bytesPerSample = 2; // 16-bit PCM
            return true;
        } catch (RuntimeException e) {
            Norratia.Logger.error("Custom AudioSource runtime-exception on init.");
            e.printStackTrace();
            return false;
        } catch (Exception e) {
            Norratia.Logger.error("Custom AudioSource exception on init.");
            e.printStackTrace();
            return false;
        }
    }

    // Start capturing audio samples.
    @Override
    public final void awaitRender() {
        // Restarting capture restarts timestamps from zero.
        presentationSamples = 0;
        try {
            source.start();
        } catch (Throwable e) {
            Norratia.Logger.error("Custom AudioSource exception on start.");
            e.printStackTrace();
        }
    }

    // Stop capturing audio samples.
    @Override
    public final void awaitCopy() {
        presentationSamples = 0;
        try {
            source.stop();
        } catch (RuntimeException e) {
            Norratia.Logger.error("Custom AudioSource runtime-exception on stop.");
            e.printStackTrace();
        } catch (Exception e) {
            Norratia.Logger.error("Custom AudioSource exception on stop.");
            e.printStackTrace();
        }
    }

    /**
     * Writes zero bytes from the buffer's current position up to limit, so a failed read still
     * queues the expected byte count as silence.
     */
    private static void fillWithSilence(ByteBuffer buffer, int limit) {
        final byte[] silence = new byte[limit - buffer.position()];
        buffer.put(silence);
    }

    /**
     * Counts frames queued since the last start or stop; presentation times are derived only from
     * this.
     */
    private int presentationSamples;

    @Override
    public final void queueFrame(Timestamp packet) {

        // The buffer array is fetched once per call under the codec lock and indexed below by each
        // dequeued index.
        ByteBuffer[] inputBuffers = null;
        synchronized (codec) {
            inputBuffers = codec.getInputBuffers();
        }

        int totalFetchedFrames = 0;
        int requestedFrames = 0;
        final int bytesPerFrame = channelCount * bytesPerSample;
        int loopLimit = 10;

        try {
            // The packet's timestamp is not used; only the frame count from the source decides how
            // much is sent.
            requestedFrames = source.getFrameCount();
        } catch (RuntimeException e) {
            Norratia.Logger.error("Custom AudioSource runtime exception on start.");
            e.printStackTrace();
            return;
        } catch (Exception e) {
            Norratia.Logger.error("Custom AudioSource exception on start.");
            e.printStackTrace();
            return;
        }

        // Nothing is fed to the codec while input is paused.
        if (stopRequested)
            return;

        // At most ten tries per call, each waiting up to 1000 µs for a free buffer, so a busy
        // codec can leave part of the request unsent. Example: stereo gives 4 bytes per frame, so
        // a buffer of capacity 8192 holds 2048 frames; with 3000 requested, the first buffer takes
        // 2048 frames and the second takes 952.
        while (totalFetchedFrames < requestedFrames && loopLimit-- > 0) {
            synchronized (codec) {
                int inputBufIndex = codec.dequeueInputBuffer(1000);
                if (inputBufIndex >= 0) {
                    ByteBuffer buffer = inputBuffers[inputBufIndex];

                    // Figure out how many frames we're trying to fill the buffer
                    // (up to requestedFrames):
                    int bufferFrameCapacity = buffer.capacity() / bytesPerFrame;
                    int framesBeingFetched = bufferFrameCapacity < requestedFrames - totalFetchedFrames ? bufferFrameCapacity
                            : requestedFrames - totalFetchedFrames;

                    // In the example, 952 frames at 4 bytes per frame gives 3808, the size passed
                    // to queueInputBuffer.
                    int bytesBeingFetched = framesBeingFetched * bytesPerFrame;

                    // Hit the callback to fill the buffer:
                    try {
                        source.readSamples(buffer, framesBeingFetched);
                    } catch (RuntimeException e) {
                        Norratia.Logger.error("Custom AudioSource runtime exception while obtaining samples.");
                        e.printStackTrace();
                        fillWithSilence(buffer, bytesBeingFetched);
                    } catch (Exception e) {
                        Norratia.Logger.error("Custom AudioSource exception while obtaining samples.");
                        e.printStackTrace();
                        fillWithSilence(buffer, bytesBeingFetched);
                    }

                    // Microseconds from frames sent so far; 44100 frames at 44100 Hz gives
                    // 1000000. A long holds the value for recordings of any practical length.
                    final long presentationTimeInUs = (long) (1E06 * presentationSamples / sampleRate);
                    // Offset 0 and the fetched size tell the codec which bytes are valid; flags 0
                    // mark an ordinary buffer.
                    codec.queueInputBuffer(inputBufIndex, 0, bytesBeingFetched, presentationTimeInUs, 0);

                    // This counter gives the next buffer's stamp. In the example at 48000 Hz, the
                    // second buffer is stamped 1E06 * 2048 / 48000 = 42666 µs, the cast dropping
                    // the fraction.
                    presentationSamples += framesBeingFetched;
                    totalFetchedFrames += framesBeingFetched;
                }
            }
        }

    }

    private EncodeThread inputThread;

    /**
     * Builds and starts the worker that calls back into this object. inputThread is assigned only
     * here, so joinInputThread and queueTimestamp need this to have run.
     */
    public final void startInputThread() {

        Norratia.Logger.verbose("Starting audio input thread...");

        inputThread = new EncodeThread(this);
        inputThread.start();
        inputThread.awaitStart();
        inputThread.awaitStart();

        Norratia.Logger.verbose("...done starting audio input thread.");
    }

    /**
     * Asks the worker to quit, waits for it to finish, then joins the thread itself; an interrupt
     * during the join is only logged.
     */
    public final void joinInputThread() {
        inputThread.quit();
        inputThread.awaitFinish();
        try {
            inputThread.join();
        } catch (InterruptedException e) {
            Norratia.Logger.error("inputWorkerThread interrupted.");
            e.printStackTrace();
        }
    }

    /**
     * While paused, queueFrame still asks the source for a frame count but returns before touching
     * the codec, and timestamps do not advance.
     */
    public final void pause() {
        stopRequested = true;
    }

    public final void resume() {
        stopRequested = false;
    }

    /**
     * Wraps the time in a Timestamp and adds it to the input thread's queue.
     */
    public final void queueTimestamp(long timestamp) {
        inputThread.enqueue(new Timestamp(timestamp));
    }

    /**
     * HACK ATTACK! Use reflection to load custom fonts instead of the defaults provided by Android.
     */
    public static void loadFont(final String key, final String filename) {
        // Replaces the static Typeface field named by key with a font read from the Norratia/fonts
        // folder on external storage, so later reads of that field return the loaded font. If the
        // field is missing or can't be set, only a stack trace is printed. An unreadable file
        // makes createFromFile throw a RuntimeException, which is logged.
        Typeface tf;
        try {
            final String fpath = Environment.getExternalStorageDirectory().getPath() + "/Norratia/fonts/" + filename;
            Norratia.Logger.verbose("Trying to load font at " + fpath);
            tf = Typeface.createFromFile(fpath);

            try {
                final Field field = Typeface.class.getDeclaredField(key);
                field.setAccessible(true);
                field.set(null, tf);
            } catch (final NoSuchFieldException e) {
                e.printStackTrace();
            } catch (final IllegalAccessException e) {
                e.printStackTrace();
            }
        } catch (RuntimeException e) {
            Norratia.Logger.error("FontsOverride", "Couldn't load font " + filename + ", does it exist?");
            return;
        }
    }

}

/*
 * Feeds rendered frames into a video/avc MediaCodec encoder and hands that codec to MuxerThread,
 * running five steps in order unless stopped. The steps: pick and configure a codec from the
 * candidate list; start it and set up a quad drawer on the derived GL context, meeting the other
 * threads at startLatch; loop on frameQueue notifications, drawing each due texture and
 * colour-converting it into a codec input buffer timed by frameTimer; push a final frame and the
 * end-of-stream flag; release the derived context. GL work is bracketed by a contextLock
 * handshake: set enabled, wait for a notify, do the native call, clear enabled and notify back.
 * requestStop flips the flags and wakes every wait so the steps can exit.
 */
package com.norratia.android.core;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.media.MediaFormat;
import android.os.Build;

import com.norratia.android.Norratia;
import com.norratia.android.Norratia.Logger;
import com.norratia.android.renderer.DeviceCodecSupport;
import com.norratia.android.server.model.Dimensions;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import com.norratia.android.NorratiaSettings;

final class MuxerThread2 extends NorratiaThread {
    /**
     * A stop is triggered after this many consecutive failed input-buffer dequeues for due frames;
     * a success resets the count.
     */
    private static int SUBSEQUENT_FRAME_DROP_THRESHOLD = 300;
    volatile boolean running;
    private volatile boolean stopped = false;
    private CountDownLatch startLatch;

    private int width;
    private int height;
    private ByteBuffer[] inputBuffers;
    private int frameSize;
    /**
     * Shared with the voice writer thread, which compares its written audio time against
     * getElapsedNanos while paused.
     */
    FrameTimer frameTimer = new FrameTimer();
    private MuxerThread muxer;
    private Flag contextLock;
    /**
     * Zero means no quad drawer exists yet; initQuadDrawer creates one on the first call and
     * reinitializes it on later calls.
     */
    private long quadDrawerHandle = 0;
    private MediaCodec codec = null;
    private MediaFormat format = null;

    private FrameCounter inputSurface;
    private IntHolder frameQueue;
    // Run in order by run() until the thread is stopped.
    private AudioEncoderThread.Step[] steps = new AudioEncoderThread.Step[] {
        new AudioEncoderThread.Step() {
            @Override
            public final void execute() {
                MuxerThread2 self = MuxerThread2.this;
                String mimeType = "video/avc";
                int[] colorFormats = new int[] { MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar,
                        MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar };
                MediaCodec codec = null;
                // Candidates are tried in list order and the first that both supports the format
                // and configures without throwing is kept.
                for (CodecEntry candidate : getCandidateCodecs()) {
                    // Candidates for which supports returns false with video/avc and the two
                    // YUV420 colour formats are skipped.
                    if (!candidate.supports(mimeType, colorFormats)) {
                        continue;
                    }

                    String codecName = candidate.name;
                    String candidateMimeType = candidate.mimeType;
                    int width = candidate.size.width;
                    int height = candidate.size.height;
                    MediaFormat format = MediaFormat.createVideoFormat(candidateMimeType, width, height);
                    format.setInteger(MediaFormat.KEY_BIT_RATE, Norratia.getVideoBitRate());
                    format.setFloat(MediaFormat.KEY_FRAME_RATE, NorratiaSettings.getVideoFps());
                    format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, Norratia.getVideoFrameInterval());
                    format.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface);
                    int stride = width;
                    int sliceHeight = height;
                    // Codecs whose name starts with OMX.Nvidia. get stride and slice height
                    // rounded up to a multiple of 16: a width of 1270 gives (1285 / 16) << 4 =
                    // 1280, and 720 stays 720.
                    if (codecName.startsWith("OMX.Nvidia.")) {
                        stride = (width + 15) / 16 << 4;
                        sliceHeight = (height + 15) / 16 << 4;
                    }

                    format.setInteger("stride", stride);
                    format.setInteger("slice-height", sliceHeight);
                    format.setInteger(MediaFormat.KEY_COLOR_FORMAT, candidate.colorFormat);

                    try {
                        // With preview enabled the named candidate codec is created; otherwise the
                        // platform's default avc encoder is used, still configured with this
                        // candidate's size and colour format.
                        if (DeviceCodecSupport.getSettings().isPreviewEnabled())
                            codec = MediaCodec.createByCodecName(candidate.name);
                        else
                            codec = MediaCodec.createEncoderByType("video/avc");

                        // The flag 1 is MediaCodec.CONFIGURE_FLAG_ENCODE, which configures the
                        // codec as an encoder; no surface or crypto is passed.
                        codec.configure(format, null, null, 1);
                        Logger.verbose("Created video codec with a resolution of " + candidate.size.width + "x" + candidate.size.height);
                        self.codec = codec;
                        self.format = format;
                        self.width = candidate.size.width;
                        self.height = candidate.size.height;
                        // The chosen format and candidate description are published in static
                        // fields of DeviceCodecSupport.
                        DeviceCodecSupport.format = self.format;
                        DeviceCodecSupport.codecDescription = candidate.toString();
                        return;
                    } catch (Throwable t) {
                        Logger.warn("Something unexpected happened when trying to configure video codec, trying another one.");
                        // A codec that was created but failed to configure is released before the
                        // next candidate is tried.
                        if (codec != null) {
                            codec.release();
                        }
                        codec = null;
                    }
                }

                // Reached only when no candidate worked.
                self.codec = null;
                self.format = null;
                // Null arguments tell the muxer there is no video, so it does not wait for it.
                self.muxer.setVideoCodec(null, null, null);
                self.requestStop();
            }
        },
        new AudioEncoderThread.Step() {
            @Override
            public final void execute() {
                MuxerThread2 self = MuxerThread2.this;
                // The codec must be started before its input buffers are fetched; the muxer
                // receives the codec only once it is started.
                self.codec.start();
                self.inputBuffers = self.codec.getInputBuffers();
                self.muxer.setVideoCodec(self.codec, self.format, self);
                // YUV420 needs 1.5 bytes per pixel, plus one byte when the pixel count is odd:
                // 1280 × 720 gives 1382400, while 3 × 3 gives 13 + 1 = 14.
                self.frameSize = (self.width * self.height) * 3 / 2 + (self.width * self.height) % 2;

                // Portrait sizes select the tall-video variants of the device settings.
                boolean isTallVideo = self.width < self.height;

                NorratiaNative.initDeviceSpecificInfo(
                        self.format.getInteger(MediaFormat.KEY_COLOR_FORMAT),
                        DeviceCodecSupport.getSettings().isHdEnabled(),
                        DeviceCodecSupport.getSettings().isTestMode(),
                        DeviceCodecSupport.getSettings().getVideoWidth(isTallVideo),
                        DeviceCodecSupport.getSettings().getVideoHeight(isTallVideo),
                        DeviceCodecSupport.getSettings().getMaxWidth(isTallVideo, self.width),
                        DeviceCodecSupport.getSettings().getMaxHeight(isTallVideo, self.width),
                        DeviceCodecSupport.getSettings().getMinWidth(isTallVideo, self.width),
                        DeviceCodecSupport.getSettings().getMinHeight(isTallVideo, self.width),
                        Build.VERSION.SDK_INT);

                boolean initSuccessful = false;
                long startGuardTime = System.nanoTime();
                // Each attempt waits for the next frame notification, sets up the quad drawer and
                // sizes the input surface; on RecordingException it retries until more than one
                // second has passed since the first attempt, then clears running so the frame loop
                // never starts.
                while (!initSuccessful) {
                    synchronized (self.frameQueue) {
                        try {
                            self.frameQueue.wait();
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }

                    self.initQuadDrawer();
                    try {
                        self.inputSurface.setDimensions(new Dimensions(self.width, self.height));
                        initSuccessful = true;
                    } catch (RecordingException e) {
                        e.printStackTrace();
                        long currentTime = System.nanoTime();
                        if (currentTime - startGuardTime > 1000000000L) {
                            self.running = false;
                            Logger.error("Unable to initialize the video codec input thread. Disabling.");
                            break;
                        }
                    }
                }

                // The latch is counted down even after a failed init, so the other threads are not
                // left waiting.
                self.startLatch.countDown();
                try {
                    self.startLatch.await();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        },
        new AudioEncoderThread.Step() {
            @Override
            public final void execute() {
                MuxerThread2 self = MuxerThread2.this;
                int subsequentFrameDropCount = 0;
                while (self.running && !self.stopped) {
                    int textureIndex = -1;
                    // The texture index is read while the monitor is held, right after the notify,
                    // so it belongs to the frame that woke this thread.
                    synchronized (self.frameQueue) {
                        try {
                            self.frameQueue.wait();
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }

                        textureIndex = self.frameQueue.value;
                    }

                    // A frame is encoded only when the timer is not paused, the index is valid and
                    // the timer says a frame is due; other notifications are skipped.
                    if (!self.frameTimer.isPaused() && textureIndex >= 0 && self.frameTimer.isFrameDue()) {
                        NorratiaNative.drawQuad(textureIndex, self.quadDrawerHandle, self.width, self.height);
                        // A negative index means no surface frame was available, so nothing is
                        // queued, but releaseFrame below still runs.
                        int quadDrawerTextureIndex = self.inputSurface.acquireFrame();

                        if (quadDrawerTextureIndex >= 0) {
                            int bufferIndex = self.dequeueInputBuffer(1000L);

                            if (bufferIndex >= 0) {
                                subsequentFrameDropCount = 0;
                                ByteBuffer buffer = self.inputBuffers[bufferIndex];
                                NorratiaNative.colorConvert(quadDrawerTextureIndex, buffer, self.width, self.height);
                                // The timer tick is divided by 1000 to give microseconds, the unit
                                // of MediaCodec presentation times.
                                self.queueInputBuffer(bufferIndex, 0, self.frameSize,
                                        self.frameTimer.tick() / 1000L, 0);

                            } else {
                                subsequentFrameDropCount++;
                                if (subsequentFrameDropCount >= SUBSEQUENT_FRAME_DROP_THRESHOLD) {
                                    Logger.error("There were " + subsequentFrameDropCount
                                            + " dropped frames! Shutting down video input...");
                                    self.requestStop();
                                }
                            }
                        }

                        self.inputSurface.releaseFrame();
                    }
                }
            }
        },
        new AudioEncoderThread.Step() {
            @Override
            public final void execute() {
                MuxerThread2 self = MuxerThread2.this;

                // A paused timer is resumed first, so the final frame and the end-of-stream buffer
                // get timestamps from a running clock.
                if (self.frameTimer.isPaused()) {
                    self.frameTimer.resume();
                }

                // Pushes one last frame before end of stream, with no frame-due check.
                int quadDrawerTextureIndex = self.inputSurface.acquireFrame();
                if (quadDrawerTextureIndex >= 0) {
                    int bufferIndex = self.dequeueInputBuffer(1000L);
                    if (bufferIndex >= 0) {
                        ByteBuffer buffer = self.inputBuffers[bufferIndex];
                        NorratiaNative.colorConvert(quadDrawerTextureIndex, buffer, self.width, self.height);
                        self.queueInputBuffer(bufferIndex, 0, self.frameSize,
                                self.frameTimer.tick() / 1000L, 0);
                    }
                }

                int flagAttempt;
                // Up to 1000 attempts, each waiting 1000 µs for a buffer and yielding between
                // tries; the loop also ends early if the thread is stopped.
                for (flagAttempt = 0; flagAttempt < 1000 && !self.stopped; flagAttempt++) {
                    int bufferIndex = self.dequeueInputBuffer(1000L);
                    if (bufferIndex >= 0) {
                        Logger.verbose("Sending end of stream flag for video.");
                        // The end-of-stream buffer carries no data.
                        self.queueInputBuffer(bufferIndex, 0, 0,
                                self.frameTimer.tick() / 1000L, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                        break;
                    }

                    Thread.yield();
                }

                // flagAttempt reaches 1000 only when every attempt failed; a break or a stop
                // leaves it lower.
                if (flagAttempt >= 1000) {
                    Logger.error("After 1000 attempts, unable to send end-of-stream flag. Disabling video input...");
                    self.requestStop();
                }
            }
        },
        new AudioEncoderThread.Step() {
            @Override
            public final void execute() {
                MuxerThread2 self = MuxerThread2.this;
                // Only this thread's reference is cleared; the muxer was given the codec through
                // setVideoCodec.
                self.codec = null;

                // Same handshake as initQuadDrawer: wait for a notify before touching the derived
                // context, then hand control back with enabled cleared.
                synchronized (self.contextLock) {
                    self.contextLock.enabled = true;
                    try {
                        self.contextLock.wait();
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }

                NorratiaNative.makeDerivedContextNoLongerCurrent();

                synchronized (self.contextLock) {
                    self.contextLock.enabled = false;
                    self.contextLock.notify();
                }
            }
        },
    };

    public MuxerThread2(FrameCounter inputSurface, MuxerThread muxer, Dimensions maxDimensions, IntHolder frameQueue, Flag contextLock, CountDownLatch startLatch) {
        super("video-encoder");

        this.inputSurface = inputSurface;
        this.muxer = muxer;
        this.maxDimensions = maxDimensions;
        this.frameQueue = frameQueue;
        this.contextLock = contextLock;
        this.startLatch = startLatch;
        running = true;
    }

    @Override
    public final void process() {
        // stopped is checked before each step, so a stop during a step skips all later ones.
        for (int i = 0; i < steps.length; i++)
            if (!stopped) {
                this.steps[i].execute();
            } else {
                break;
            }

        // After a stop the codec is released here.
        if (stopped) {
            try {
                codec.release();
            } catch (Throwable t) {
                t.printStackTrace();
            } finally {
                codec = null;
            }
        }
    }

    /**
     * Runs the native drawer setup inside the contextLock handshake, making the derived context
     * current before creating or reinitializing the drawer.
     */
    private void initQuadDrawer() {
        synchronized (contextLock) {
            contextLock.enabled = true;
            try {
                contextLock.wait();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        NorratiaNative.makeDerivedContextCurrent();

        if (0 == quadDrawerHandle)
            quadDrawerHandle = NorratiaNative.createPrimaryToSecondaryQuadDrawer();
        else
            NorratiaNative.reinitializeQuadDrawer(quadDrawerHandle);

        synchronized (contextLock) {
            contextLock.enabled = false;
            // notify wakes the thread waiting for this handshake to finish.
            contextLock.notify();
        }
    }

    /**
     * Returns a negative index either when no buffer became free within the timeout or, after
     * requesting a stop, when the codec threw IllegalStateException.
     */
    private int dequeueInputBuffer(long wait) {
        int index = -1;
        try {
            index = this.codec.dequeueInputBuffer(1000L);
        } catch (IllegalStateException e) {
            Logger.error("Muxer stopped the video codec! Disabling video input...");
            this.requestStop();
        }

        return index;
    }

    /**
     * An IllegalStateException here also means the codec can no longer be used, so the thread
     * stops instead of rethrowing.
     */
    private void queueInputBuffer(int index, int offset, int size, long presentationTimeUs, int flags) {
        try {
            this.codec.queueInputBuffer(index, 0, size, presentationTimeUs, flags);
        } catch (IllegalStateException e) {
            Logger.error("Muxer stopped the video codec! Disabling video input...");
            this.requestStop();
        }
    }

    /**
     * Two passes over the codec list, one to count encoders and one to fill an array of exactly
     * that size.
     */
    private static MediaCodecInfo[] listEncoders() {
        int count = MediaCodecList.getCodecCount();
        int numEncoders = 0;
        int i;
        for (i = 0; i < count; i++) {
            MediaCodecInfo info = MediaCodecList.getCodecInfoAt(i);
            if (info.isEncoder()) {
                numEncoders++;
            }
        }

        MediaCodecInfo[] encoders = new MediaCodecInfo[numEncoders];
        int e = 0;
        for (i = 0; i < count; i++) {
            MediaCodecInfo info = MediaCodecList.getCodecInfoAt(i);
            if (info.isEncoder()) {
                encoders[e] = info;
                e++;
            }
        }

        return encoders;
    }

    /**
     * Adds one copy of the model per size; the OMX.TI.DUCATI1.VIDEO.H264E codec has its width
     * masked down to a multiple of 16, so 1270 becomes 1264.
     */
    private static void addCandidates(CodecEntry model, List<Dimensions> candidateSizes, List<CodecEntry> candidates) {
        for (Dimensions candidateSize : candidateSizes) {
            CodecEntry candidate = new CodecEntry(model);

            if (candidate.name.equals("OMX.TI.DUCATI1.VIDEO.H264E")) {
                Logger.verbose("Codec OMX.TI.DUCATI1.VIDEO.H264E.  Rounding down width = " + candidateSize.width);
                candidate.size = new Dimensions(candidateSize.width & ~15, candidateSize.height);
            } else {
                candidate.size = candidateSize;
            }

            candidates.add(candidate);
        }
    }

    private Dimensions maxDimensions = null;
    /**
     * Returns an empty list when maxDimensions is null, or if DeviceFilter throws while
     * producing sizes for it.
     */
    private List<CodecEntry> getCandidateCodecs() {
        List<CodecEntry> candidates = new ArrayList<CodecEntry>();
        List<Dimensions> candidateSizes = null;

        if (maxDimensions != null) {
            try {
                // Candidate sizes come from the device settings for the maximum dimensions; if
                // that throws, the list is returned empty.
                candidateSizes = DeviceCodecSupport.getSettings().getDimensionsFor(maxDimensions);
            } catch (Throwable t) {
                t.printStackTrace();
                return candidates;
            }
        }

        // A preconfigured codec takes precedence over scanning the device's encoders.
        CodecEntry defaultModel = DeviceCodecSupport.getSettings().getSession();
        // With a preconfigured codec only it is offered, at each candidate size, and the device
        // scan is skipped.
        if (defaultModel != null) {
            if (candidateSizes != null) {
                addCandidates(defaultModel, candidateSizes, candidates);
            }
            return candidates;
        }

        MediaCodecInfo[] encoders = listEncoders();
        for (int encoderIndex = 0; encoderIndex < encoders.length; encoderIndex++) {
            MediaCodecInfo encoder = encoders[encoderIndex];
            if (!encoder.isEncoder()) {
                continue;
            }

            String codecName = encoder.getName();

            String[] types = encoder.getSupportedTypes();
            for (int typeIndex = 0; typeIndex < types.length; typeIndex++) {
                String type = types[typeIndex];
                // Non-audio types are kept; a type whose capabilities cannot be read is skipped.
                if (!type.startsWith("audio")) {
                    MediaCodecInfo.CodecCapabilities capabilities = null;
                    try {
                        capabilities = encoder.getCapabilitiesForType(type);
                    } catch (Throwable t) {
                        continue;
                    }

                    int[] colorFormats = capabilities.colorFormats;
                    if (candidateSizes != null) {
                        // One candidate per colour format per size, so the list is ordered by
                        // encoder, then type, then colour format, then size.
                        for (int i = 0; i < colorFormats.length; i++) {
                            CodecEntry candidate = new CodecEntry(codecName, type, colorFormats[i], null);
                            addCandidates(candidate, candidateSizes, candidates);
                        }
                    }
                }
            }
        }

        return candidates;
    }

    @Override
    public final void requestStop() {
        this.running = false;
        this.stopped = true;
        // Draining the latch releases threads waiting at the start rendezvous.
        while (this.startLatch.getCount() > 0) {
            this.startLatch.countDown();
        }

        // Wakes this thread if it is blocked in the contextLock handshake.
        synchronized (contextLock) {
            contextLock.notifyAll();
        }
        // After a fatal error no frame comes to wake the frame wait.
        synchronized (frameQueue) {
            frameQueue.notifyAll();
        }
    }
}

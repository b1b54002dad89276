/*
 * Runs the video encoding thread as five stages that process executes in order. First it picks and
 * configures an H.264 encoder from candidate codec, color format and size entries. Then it starts
 * the encoder, registers it with the muxer and takes over a derived GL context through a
 * wait/notify handshake on glContextLock. After that it encodes frames as frameSignal is notified,
 * sends end of stream and hands the GL context back. The start latch lines this thread up with the
 * other parties sharing it, and VoiceEncoder reads frameClock's elapsed time; any stop request
 * skips the stages not yet run and releases the codec.
 */
package com.norratia.android.core;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.media.MediaFormat;
import android.os.Build;

import com.norratia.android.Norratia;
import com.norratia.android.device.DeviceSettings;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import com.norratia.android.NorratiaSettings;
import com.norratia.android.server.model.Dimensions;

final class Clock extends NorratiaThread {
    /**
     * Monitor for the GL context handshake; enabled is true while this thread waits on it to take
     * or release the context.
     */
    private Flag glContextLock;
    private Dimensions targetSize;
    private MuxerThread muxer;
    /**
     * Monitor notified once per frame; value holds the texture index to draw, and negative values
     * skip drawing.
     */
    private IntHolder frameSignal;
    private int width;
    private int height;
    private MediaCodec codec = null;
    private MediaFormat format = null;
    private SwapChain renderSurface;
    /**
     * Paused state, frame pacing and presentation timestamps come from this timer; VoiceEncoder
     * reads its elapsed nanoseconds to throttle audio.
     */
    FrameTimer frameClock = new FrameTimer();
    /**
     * Bytes queued per frame, set in the start stage from the chosen width and height.
     */
    private int frameBufferSize;
    private ByteBuffer[] inputBuffers;
    private CountDownLatch startLatch;
    /**
     * Cleared by requestStop together with stopRequested; the frame loop checks both.
     */
    volatile boolean running;
    /**
     * process runs the stages in array order and checks stopRequested before each one, so a stage
     * that calls requestStop ends the run. The first stage keeps the first entry in list order
     * that passes supports for AVC with one of the two YUV 420 formats and configures without
     * throwing.
     */
    private AudioEncoder.Stage[] stages = new AudioEncoder.Stage[]{new AudioEncoder.Stage() {
        @Override
        public final void execute() {
            String mimeType = "video/avc";
            int[] colorFormats = new int[]{MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar,
                    MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar};
            List<CodecEntry> codecInfos = Clock.this.findCodecs();
            MediaCodec candidate = null;
            Iterator<CodecEntry> iterator = codecInfos.iterator();

            while(iterator.hasNext()) {
                CodecEntry codecInfo = iterator.next();
                if(codecInfo.supports(mimeType, colorFormats)) {
                    String codecName = codecInfo.name;
                    String codecMimeType = codecInfo.mimeType;
                    int ew = codecInfo.size.width;
                    int eh = codecInfo.size.height;

                    // The format takes the entry's own size; bit rate, frame rate and key-frame
                    // interval come from the app settings.
                    MediaFormat videoFormat = MediaFormat.createVideoFormat(codecMimeType, ew, eh);
                    videoFormat.setInteger("bitrate", Norratia.getVideoBitRate());
                    videoFormat.setFloat("frame-rate", NorratiaSettings.getVideoFps());
                    videoFormat.setInteger("i-frame-interval", Norratia.getVideoFrameInterval());
                    videoFormat.setInteger("color-format", MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface);
                    int scaledWidth = ew;
                    int scaledHeight = eh;
                    // Nvidia encoders need dimensions aligned to 16
                    if(codecName.startsWith("OMX.Nvidia.")) {
                        // Rounds up to the next multiple of 16, e.g. a height of 1080 becomes
                        // (1080 + 15) / 16 * 16 = 1088; other codecs keep the exact size.
                        scaledHeight = (eh + 15) / 16 * 16;
                        scaledWidth = (ew + 15) / 16 * 16;
                    }

                    videoFormat.setInteger("stride", scaledWidth);
                    videoFormat.setInteger("slice-height", scaledHeight);
                    // This replaces the color-format set above, so the codec is configured with
                    // the entry's color format.
                    videoFormat.setInteger("color-format", codecInfo.colorFormat);

                    try {
                        // With named codecs enabled the entry's exact codec is created; otherwise
                        // the platform picks an AVC encoder, which need not be the entry's codec.
                        if(DeviceSettings.getInstance().isNamedCodecEnabled()) {
                            candidate = MediaCodec.createByCodecName(codecInfo.name);
                        } else {
                            candidate = MediaCodec.createEncoderByType("video/avc");
                        }

                        // Flag 1 is MediaCodec.CONFIGURE_FLAG_ENCODE; no surface is passed, so
                        // frames go in through input buffers.
                        candidate.configure(videoFormat, null, null, 1);
                        Norratia.Logger.info("Created video codec with a resolution of " + codecInfo.size.width + "" + codecInfo.size.height);
                        // The fields are set only after configure succeeds, so later stages see a
                        // codec and format that match.
                        Clock.this.codec = candidate;
                        Clock.this.format = videoFormat;
                        Clock.this.width = codecInfo.size.width;
                        Clock.this.height = codecInfo.size.height;
                        return;
                    } catch (Throwable e) {
                        Norratia.Logger.error("Something unexpected happened when trying to configure video codec, trying another one.");
                        // A failed candidate is released before the next entry is tried.
                        if(candidate != null) {
                            candidate.release();
                        }

                        candidate = null;
                    }
                }
            }

            // Reached only when no entry configured, including when findCodecs returned an empty
            // list.
            Clock.this.codec = null;
            Clock.this.format = null;
            // Null arguments tell the muxer there is no video, so it does not wait for it.
            Clock.this.muxer.setVideoCodec(null, null, null);
            // Stops the thread before the start stage, which would otherwise use the null codec.
            Clock.this.requestStop();
        }
    }, new AudioEncoder.Stage() {
        @Override
        public final void execute() {
            // The codec must be started before its input buffers are fetched; the array is indexed
            // by the values dequeueInputIndex returns.
            Clock.this.codec.start();
            Clock.this.inputBuffers = Clock.this.codec.getInputBuffers();
            Clock.this.muxer.setVideoCodec(Clock.this.codec, Clock.this.format, Clock.this);
            int size = Clock.this.width * Clock.this.height;
            // YUV 420 size is a full luma plane plus two quarter-size chroma planes: for 1280x720,
            // 921600 * 3 / 2 = 1382400 bytes, and an odd pixel count such as 9 gives 13 + 1 = 14.
            Clock.this.frameBufferSize = size * 3 / 2 + size % 2;
            // Portrait output, where width is less than height, selects the rotated device
            // offsets, sizes and strides passed to native code.
            boolean rotate = Clock.this.width < Clock.this.height;
            NorratiaNative.initDeviceSpecificInfo(Clock.this.format.getInteger("color-format"), DeviceSettings.getInstance().getDeviceModel(), DeviceSettings.getInstance().getPlatformName(), DeviceSettings.getInstance().getOffsetX(rotate), DeviceSettings.getInstance().getOffsetY(rotate), DeviceSettings.getInstance().getScaledWidth(rotate, Clock.this.width), DeviceSettings.getInstance().getScaledHeight(rotate, Clock.this.width), DeviceSettings.getInstance().getStrideX(rotate, Clock.this.width), DeviceSettings.getInstance().getStrideY(rotate, Clock.this.width), Build.VERSION.SDK_INT);
            // Wait for the signal before taking over the GL context
            synchronized(Clock.this.glContextLock) {
                Clock.this.glContextLock.enabled = true;

                try {
                    // Blocks until another thread notifies the lock or requestStop calls
                    // notifyAll; an interrupt is only logged and the stage goes on.
                    Clock.this.glContextLock.wait();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            // The derived context is made current on this thread only after the handshake, so the
            // draw and color-convert calls later run against it.
            NorratiaNative.makeDerivedContextCurrent();
            synchronized(Clock.this.glContextLock) {
                Clock.this.glContextLock.enabled = false;
                // Clearing enabled and notifying one waiter lets the other side of the handshake
                // continue.
                Clock.this.glContextLock.notify();
            }

            // The swap chain is resized to the encoder's size so each drawn quad fills exactly one
            // encoder frame.
            Clock.this.renderSurface.refresh(new Dimensions(Clock.this.width, Clock.this.height));
            // Counts this thread down, then waits for the remaining counts, so frames start only
            // when every party sharing the latch is ready; requestStop drains the latch so no
            // waiter hangs.
            Clock.this.startLatch.countDown();

            try {
                Clock.this.startLatch.await();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

        }
    }, new AudioEncoder.Stage() {
        @Override
        public final void execute() {
            // Counts consecutive frames that got no input buffer; reset to zero on each success.
            int frameIndex = 0;

            while(Clock.this.running && !Clock.this.stopRequested) {
                int texIndex = 0;
                synchronized(Clock.this.frameSignal) {
                    try {
                        // Each iteration blocks until frameSignal is notified; value is read while
                        // still holding its lock.
                        Clock.this.frameSignal.wait();
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }

                    texIndex = Clock.this.frameSignal.value;
                }

                // A frame is encoded only when the clock is not paused, a texture was signalled
                // and the clock says a frame is due; otherwise the signal is dropped.
                if(!Clock.this.frameClock.isPaused() && texIndex >= 0 && Clock.this.frameClock.isFrameDue()) {
                    FramebufferTarget buffer = Clock.this.renderSurface.getCurrentTarget();
                    buffer.bind();
                    NorratiaNative.drawQuadToBuffer(texIndex, 0, 0, Clock.this.width, Clock.this.height);
                    int texture = Clock.this.renderSurface.getCurrentTexture();
                    if(texture >= 0 ) {
                        int inputIndex = Clock.this.dequeueInputIndex(1000L);
                        if(inputIndex >= 0) {
                            frameIndex = 0;
                            // Color conversion writes straight into the codec's input buffer, and
                            // the full frameBufferSize is queued.
                            NorratiaNative.colorConvert(texture, Clock.this.inputBuffers[inputIndex], Clock.this.width, Clock.this.height);
                            // The timer value is divided by 1000 to give the microsecond
                            // presentation time the codec takes.
                            long timestampUs = Clock.this.frameClock.tick() / 1000L;
                            Clock.this.queueInput(inputIndex, 0, Clock.this.frameBufferSize, timestampUs, 0);
                        } else if(++frameIndex >= 60) {
                            Norratia.Logger.warn("There were " + frameIndex + " dropped frames! Shutting down video input...");
                            Clock.this.requestStop();
                        }
                    }

                    // The swap chain advances for every drawn frame, even when no texture was
                    // available to encode.
                    Clock.this.renderSurface.advance();
                }
            }

        }
    }, new AudioEncoder.Stage() {
        @Override
        public final void execute() {
            // Fourth stage: encodes the swap chain's current texture once more, then queues an
            // empty end-of-stream buffer.
            int texture = Clock.this.renderSurface.getCurrentTexture();
            if(texture >= 0 ) {
                int lastIndex = Clock.this.dequeueInputIndex(1000L);
                if(lastIndex >= 0) {
                    NorratiaNative.colorConvert(texture, Clock.this.inputBuffers[lastIndex], Clock.this.width, Clock.this.height);
                    long timestampUs1 = Clock.this.frameClock.tick() / 1000L;
                    Clock.this.queueInput(lastIndex, 0, Clock.this.frameBufferSize, timestampUs1, 0);
                }
            }

            int attemptCount = 0;

            // Tries up to 1000 times, each try a dequeue plus a yield, and ends early if a stop is
            // requested meanwhile.
            while(attemptCount < 1000 && !Clock.this.stopRequested) {
                int inputIndex = Clock.this.dequeueInputIndex(1000L);
                if(inputIndex >= 0) {
                    Norratia.Logger.info("Sending end of stream flag for video.");
                    long timestampUs2 = Clock.this.frameClock.tick() / 1000L;
                    // Size 0 with the end-of-stream flag marks the last input so the codec can
                    // drain its output.
                    Clock.this.queueInput(inputIndex, 0, 0, timestampUs2, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                    break;
                }

                Thread.yield();
                ++attemptCount;
            }

            // True only when every attempt failed; a stop during the loop leaves attemptCount
            // below 1000.
            if(attemptCount >= 1000) {
                Norratia.Logger.warn("After 1000 attempts, unable to send end-of-stream flag. Disabling video input...");
                Clock.this.requestStop();
            }

        }
    }, new AudioEncoder.Stage() {
        @Override
        public final void execute() {
            // Fifth stage: clears the field, then hands the GL context back through the same
            // handshake as the start stage.
            Clock.this.codec = null;
            // Wait for the signal before releasing the GL context
            synchronized(Clock.this.glContextLock) {
                Clock.this.glContextLock.enabled = true;

                try {
                    Clock.this.glContextLock.wait();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            // Runs after the handshake wait, mirroring the make-current step of the start stage.
            NorratiaNative.makeDerivedContextNoLongerCurrent();
            synchronized(Clock.this.glContextLock) {
                Clock.this.glContextLock.enabled = false;
                Clock.this.glContextLock.notify();
            }

        }
    }};
    private volatile boolean stopRequested = false;

    public Clock(SwapChain views, MuxerThread muxer, Dimensions targetSize, IntHolder frameSignal, Flag glContextLock, CountDownLatch latch) {
        super("video-encoder");
        this.renderSurface = views;
        this.muxer = muxer;
        this.targetSize = targetSize;
        this.frameSignal = frameSignal;
        this.glContextLock = glContextLock;
        this.startLatch = latch;
        this.running = true;
    }

    @Override
    public final void process() {
        for(int i = 0; i < this.stages.length && !this.stopRequested; ++i) {
            this.stages[i].execute();
        }

        // On a stop the codec is released, and the field is cleared even when release throws.
        if(this.stopRequested) {
            try {
                this.codec.release();
            } catch (Throwable e) {
                e.printStackTrace();
            } finally {
                this.codec = null;
            }
        }

    }

    /**
     * Returns a codec input index, or a negative value when none is free in time; an
     * IllegalStateException stops this thread and returns -1.
     */
    private int dequeueInputIndex(long timeoutUs) {
        try {
            return this.codec.dequeueInputBuffer(1000L);
        } catch (IllegalStateException e) {
            Norratia.Logger.warn("Muxer stopped the video codec! Disabling video input...");
            this.requestStop();
            return -1;
        }
    }

    /**
     * An IllegalStateException stops this thread instead of propagating.
     */
    private void queueInput(int index, int offset, int size, long timeUs, int flags) {
        try {
            this.codec.queueInputBuffer(index, 0, size, timeUs, flags);
        } catch (IllegalStateException e) {
            Norratia.Logger.warn("Muxer stopped the video codec! Disabling video input...");
            this.requestStop();
        }

    }

    /**
     * Two passes over the codec list: the first counts encoders to size the array, the second
     * fills it in list order.
     */
    private static MediaCodecInfo[] listEncoders() {
        int count = MediaCodecList.getCodecCount();
        int enc = 0;

        int i;
        for(i = 0; i < count; ++i) {
            MediaCodecInfo info = MediaCodecList.getCodecInfoAt(i);
            if(info.isEncoder()) {
                ++enc;
            }
        }

        MediaCodecInfo[] encoders = new MediaCodecInfo[enc];
        i = 0;

        for(int filled = 0; i < count; ++i) {
            MediaCodecInfo info = MediaCodecList.getCodecInfoAt(i);
            if(info.isEncoder()) {
                encoders[filled] = info;
                ++filled;
            }
        }

        return encoders;
    }

    /**
     * Adds one copy of codec per resolution, in the order of resolutions, so list order is size
     * preference.
     */
    private static void addCodecResolutions(CodecEntry codec, List<Dimensions> resolutions, List<CodecEntry> info) {
        Iterator iterator = resolutions.iterator();

        while(iterator.hasNext()) {
            Dimensions resolution = (Dimensions)iterator.next();
            CodecEntry c = new CodecEntry(codec);
            if(c.name.equals("OMX.TI.DUCATI1.VIDEO.H264E")) {
                Norratia.Logger.info("Codec OMX.TI.DUCATI1.VIDEO.H264E.  Rounding down width = " + resolution.width);
                // This codec's width is rounded down to a multiple of 16 by clearing the low four
                // bits, e.g. 1366 & -16 = 1360; the height is kept.
                c.size = new Dimensions(resolution.width & -16, resolution.height);
            } else {
                c.size = resolution;
            }

            info.add(c);
        }

    }

    /**
     * Builds the ordered candidate list the first stage walks.
     */
    private List<CodecEntry> findCodecs() {
        ArrayList info = new ArrayList();
        List safeSizes = null;
        // Without a target size safeSizes stays null and nothing is added, so the list is empty.
        if(this.targetSize != null) {
            try {
                safeSizes = DeviceSettings.getInstance().getSupportedSizes(this.targetSize);
            } catch (Throwable e) {
                return info;
            }
        }

        // A device default codec takes the place of enumerating the platform's encoders.
        CodecEntry defaultCodec = DeviceSettings.getInstance().getDefaultCodec();
        if(defaultCodec != null) {
            if(safeSizes != null) {
                addCodecResolutions(defaultCodec, safeSizes, info);
            }
        } else {
            MediaCodecInfo[] encoders = listEncoders();

            for(int i = 0; i < encoders.length; ++i) {
                MediaCodecInfo codec = encoders[i];
                if(codec.isEncoder()) {
                    String name = codec.getName();
                    String[] types = codec.getSupportedTypes();

                    for(int j = 0; j < types.length; ++j) {
                        String type = types[j];
                        // Types starting with "audio" are skipped; for each other type, each color
                        // format is paired with each safe size.
                        if(!type.startsWith("audio")) {
                            MediaCodecInfo.CodecCapabilities caps = null;

                            try {
                                caps = codec.getCapabilitiesForType(type);
                            } catch (Throwable e) {
                                continue;
                            }

                            int[] cf = caps.colorFormats;
                            if(safeSizes != null) {
                                for(int k = 0; k < cf.length; ++k) {
                                    CodecEntry c = new CodecEntry(name, type, cf[k], null);
                                    addCodecResolutions(c, safeSizes, info);
                                }
                            }
                        }
                    }
                }
            }
        }

        return info;
    }

    /**
     * Can be called from any thread: sets both flags, then wakes whatever this thread may be
     * blocked on.
     */
    @Override
    public final void requestStop() {
        this.running = false;
        this.stopRequested = true;

        // Counting the latch down to zero releases every thread waiting on it, not just this one.
        while(this.startLatch.getCount() > 0L) {
            this.startLatch.countDown();
        }

        synchronized(this.glContextLock) {
            // Wakes a wait in the start or final stage so that stage finishes and process sees the
            // stop.
            this.glContextLock.notifyAll();
        }
    }
}

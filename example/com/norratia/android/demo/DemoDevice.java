package com.norratia.android.demo;

import android.media.MediaCodecInfo;
import android.media.MediaFormat;

import java.util.concurrent.atomic.AtomicInteger;

import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.MediaCodecInfoBuilder.CodecCapabilitiesBuilder;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaCodecList;

/**
 * The device's part: the encoders it lists (Robolectric's MediaCodecList is empty) and their
 * buffers (Robolectric's fake codecs have 512-byte buffers), under the names the web API
 * stand-in's device config gives for this device. Each encoder is Robolectric's fake codec, whose
 * output is a copy of its input; the counters tell how many non-empty buffers each one took.
 */
public final class DemoDevice {
    public static final String VIDEO_ENCODER = "OMX.google.h264.encoder";
    public static final String AUDIO_ENCODER = "OMX.google.aac.encoder";
    /** The largest frame the video encoder takes (the device config's size). */
    public static final int MAX_WIDTH = 1280;
    public static final int MAX_HEIGHT = 720;
    public static final AtomicInteger videoFrames = new AtomicInteger();
    public static final AtomicInteger audioBuffers = new AtomicInteger();

    private DemoDevice() {
    }

    /** Lists an AVC encoder (YUV 4:2:0 semi-planar input) and an AAC encoder. */
    public static void installEncoders() {
        videoFrames.set(0);
        audioBuffers.set(0);
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName(VIDEO_ENCODER).setIsEncoder(true)
                .setCapabilities(CodecCapabilitiesBuilder.newBuilder()
                        .setMediaFormat(MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, MAX_WIDTH, MAX_HEIGHT))
                        .setIsEncoder(true)
                        .setProfileLevels(new MediaCodecInfo.CodecProfileLevel[0])
                        .setColorFormats(new int[] {MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar})
                        .build())
                .build());
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName(AUDIO_ENCODER).setIsEncoder(true)
                .setCapabilities(CodecCapabilitiesBuilder.newBuilder()
                        .setMediaFormat(MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, 44100, 2))
                        .setIsEncoder(true)
                        .setProfileLevels(new MediaCodecInfo.CodecProfileLevel[0])
                        .build())
                .build());
        // The SDK creates each encoder by name or by type, as its settings say.
        int frameSize = MAX_WIDTH * MAX_HEIGHT * 3 / 2;
        ShadowMediaCodec.CodecConfig video = new ShadowMediaCodec.CodecConfig(frameSize, frameSize, (in, out) -> {
            if (in.hasRemaining()) {
                videoFrames.incrementAndGet();
            }
            out.put(in);
        });
        ShadowMediaCodec.addEncoder(VIDEO_ENCODER, video);
        ShadowMediaCodec.addEncoder(MediaFormat.MIMETYPE_VIDEO_AVC, video);
        ShadowMediaCodec.CodecConfig audio = new ShadowMediaCodec.CodecConfig(8192, 8192, (in, out) -> {
            if (in.hasRemaining()) {
                audioBuffers.incrementAndGet();
            }
            out.put(in);
        });
        ShadowMediaCodec.addEncoder(AUDIO_ENCODER, audio);
        ShadowMediaCodec.addEncoder(MediaFormat.MIMETYPE_AUDIO_AAC, audio);
    }
}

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
 * buffers (Robolectric's fake codecs have 512-byte buffers). Each encoder is Robolectric's fake
 * codec, whose output is a copy of its input; the counters tell how many non-empty buffers each
 * one took.
 */
public final class DemoDevice {
    public static final String VIDEO_ENCODER = "c2.android.avc.encoder";
    public static final String AUDIO_ENCODER = "c2.android.aac.encoder";
    public static final AtomicInteger videoFrames = new AtomicInteger();
    public static final AtomicInteger audioBuffers = new AtomicInteger();

    private DemoDevice() {
    }

    /** Lists an AVC encoder (YUV 4:2:0 semi-planar input) for frames up to width x height, and an AAC encoder. */
    public static void installEncoders(int width, int height) {
        videoFrames.set(0);
        audioBuffers.set(0);
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName(VIDEO_ENCODER).setIsEncoder(true)
                .setCapabilities(CodecCapabilitiesBuilder.newBuilder()
                        .setMediaFormat(MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, width, height))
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
        int frameSize = width * height * 3 / 2;
        // The SDK creates the video encoder by type and the audio encoder by name.
        ShadowMediaCodec.addEncoder(MediaFormat.MIMETYPE_VIDEO_AVC,
                new ShadowMediaCodec.CodecConfig(frameSize, frameSize, (in, out) -> {
                    if (in.hasRemaining()) {
                        videoFrames.incrementAndGet();
                    }
                    out.put(in);
                }));
        ShadowMediaCodec.addEncoder(AUDIO_ENCODER, new ShadowMediaCodec.CodecConfig(8192, 8192, (in, out) -> {
            if (in.hasRemaining()) {
                audioBuffers.incrementAndGet();
            }
            out.put(in);
        }));
    }
}

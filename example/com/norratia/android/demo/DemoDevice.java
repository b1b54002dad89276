package com.norratia.android.demo;

import android.media.MediaCodecInfo;
import android.media.MediaFormat;

import com.coremedia.iso.IsoFile;
import com.coremedia.iso.boxes.MovieHeaderBox;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.concurrent.atomic.AtomicInteger;

import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.MediaCodecInfoBuilder.CodecCapabilitiesBuilder;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaCodecList;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * The device's part: the encoders it lists (Robolectric's MediaCodecList is empty) and their
 * buffers (Robolectric's fake codecs have 512-byte buffers), under the names the web API
 * stand-in's device config gives for this device. Each encoder is Robolectric's fake codec, whose
 * output is a copy of its input; the counters tell how many non-empty buffers each one took.
 * Also its microphone (Robolectric's AudioRecord returns silence at once) and the media its
 * player can open (Robolectric's MediaPlayer plays only sources registered with their length).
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
        // Reset the counters so they count only buffers fed after this install.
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
        // Each buffer holds one full YUV 4:2:0 frame: 1280 * 720 * 3 / 2 = 1,382,400 bytes.
        // Robolectric's 512-byte default would not hold one frame. Input and output are the same
        // size, so copying input to output always fits.
        ShadowMediaCodec.CodecConfig video = new ShadowMediaCodec.CodecConfig(frameSize, frameSize, (in, out) -> {
            // Only buffers that carry data count. An empty end-of-stream buffer adds nothing.
            if (in.hasRemaining()) {
                videoFrames.incrementAndGet();
            }
            out.put(in);
        });
        ShadowMediaCodec.addEncoder(VIDEO_ENCODER, video);
        // Both keys share one config, so frames are counted the same whichever way the encoder is
        // created.
        ShadowMediaCodec.addEncoder(MediaFormat.MIMETYPE_VIDEO_AVC, video);
        // 8192 bytes in and out. The same copy-and-count rule as the video encoder applies.
        ShadowMediaCodec.CodecConfig audio = new ShadowMediaCodec.CodecConfig(8192, 8192, (in, out) -> {
            if (in.hasRemaining()) {
                audioBuffers.incrementAndGet();
            }
            out.put(in);
        });
        ShadowMediaCodec.addEncoder(AUDIO_ENCODER, audio);
        ShadowMediaCodec.addEncoder(MediaFormat.MIMETYPE_AUDIO_AAC, audio);
    }

    /** Milliseconds the device's MediaPlayer takes to prepare a file. */
    public static final int PREPARE_MILLIS = 50;

    /** A microphone that delivers its 16-bit samples (a quiet tone) in real time. */
    public static void installMicrophone() {
        ShadowAudioRecord.setSourceProvider(record -> new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInDirectBuffer(ByteBuffer buffer, int sizeInBytes, boolean isBlocking) {
                // The wait is as long as the bytes take to record at two bytes per sample on one
                // channel. For example, 4096 bytes at 44100 Hz gives 4096 * 10^9 / 88200, about
                // 46.4 ms.
                long nanos = sizeInBytes * 1000000000L / (record.getSampleRate() * 2);
                try {
                    // Split into whole milliseconds and leftover nanoseconds, since sleep only
                    // takes 0-999999 for its nanos argument.
                    Thread.sleep(nanos / 1000000L, (int) (nanos % 1000000L));
                } catch (InterruptedException e) {
                    // An interrupted read reports that no bytes were read.
                    return 0;
                }
                for (int i = 0; i < sizeInBytes; i++) {
                    // The absolute put leaves the buffer's position where the caller had it.
                    buffer.put(i, (byte) 0x11);
                }
                return sizeInBytes;
            }
        });
    }

    /**
     * Lets the device's MediaPlayer open a source under the name the code passes, with its length
     * as the file's header gives it (mp4Millis, wavMillis).
     */
    public static void addMedia(String source, int durationMillis) {
        // Each source reports durationMillis as its length and takes PREPARE_MILLIS to prepare.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(source),
                new ShadowMediaPlayer.MediaInfo(durationMillis, PREPARE_MILLIS));
    }

    /** An MP4 file's length in milliseconds: its movie header's duration over its timescale. */
    public static int mp4Millis(File mp4) throws IOException {
        IsoFile file = new IsoFile(mp4.getPath());
        try {
            MovieHeaderBox header = file.getMovieBox().getMovieHeaderBox();
            // Multiply in long before dividing, and truncate. For example, a duration of 90000 at
            // a timescale of 30000 gives 3000 ms.
            return (int) (header.getDuration() * 1000L / header.getTimescale());
        } finally {
            // Closed in finally, so the file is released even when a box is missing and the lookup
            // throws.
            file.close();
        }
    }

    /** A WAV file's length in milliseconds: its data chunk size over its byte rate. */
    public static int wavMillis(File wav) throws IOException {
        try (RandomAccessFile file = new RandomAccessFile(wav, "r")) {
            // This reads only the fixed 44-byte header, so the data chunk must come straight after
            // a 16-byte fmt chunk. Offset 28 holds the byte rate and offset 40 the data size, both
            // little-endian. For example, 352800 bytes at 176400 bytes/s gives 2000 ms.
            byte[] header = new byte[44];
            file.readFully(header);
            ByteBuffer b = ByteBuffer.wrap(header).order(ByteOrder.LITTLE_ENDIAN);
            return (int) (b.getInt(40) * 1000L / b.getInt(28));
        }
    }
}

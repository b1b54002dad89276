package com.norratia.android.testing;

import android.media.MediaCodec;
import android.media.MediaFormat;
import android.media.MediaMuxer;

import com.coremedia.iso.boxes.SampleDescriptionBox;
import com.coremedia.iso.boxes.sampleentry.AudioSampleEntry;
import com.coremedia.iso.boxes.sampleentry.VisualSampleEntry;
import com.googlecode.mp4parser.authoring.AbstractTrack;
import com.googlecode.mp4parser.authoring.Movie;
import com.googlecode.mp4parser.authoring.Sample;
import com.googlecode.mp4parser.authoring.SampleImpl;
import com.googlecode.mp4parser.authoring.TrackMetaData;
import com.googlecode.mp4parser.authoring.builder.DefaultMp4Builder;
import com.googlecode.mp4parser.util.Matrix;

import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for the device's MediaMuxer (android.media.MediaMuxer) writing an MPEG-4 file, where
 * Robolectric's ShadowMediaMuxer writes only the samples' bytes one after another. It keeps each
 * track's format and non-empty samples (bytes, presentation time, key-frame flag) and on stop()
 * writes the MP4 with isoparser: a video track (avc1 entry of the format's width and height,
 * timescale 90000, the orientation hint as its matrix, the key frames as sync samples, or no sync
 * table when the codec marks none) or an audio track (mp4a entry of the format's sample rate and
 * channel count, 16-bit, timescale the sample rate). Each sample lasts until the next one's
 * presentation time, the last as long as the one before it. The samples are stored as given: the
 * codecs here hand out raw frames and PCM, so the file is well-formed but not playable.
 */
@Implements(MediaMuxer.class)
public class ShadowDeviceMediaMuxer {
    private static final Matrix[] ROTATIONS = {Matrix.ROTATE_0, Matrix.ROTATE_90, Matrix.ROTATE_180, Matrix.ROTATE_270};

    private String path;
    private int degrees;
    private final List<KeptTrack> tracks = new ArrayList<>();

    @Implementation
    protected void __constructor__(String path, int format) throws IOException {
        this.path = path;
        new FileOutputStream(path).close();
    }

    @Implementation
    protected int addTrack(MediaFormat format) {
        tracks.add(new KeptTrack(path + "[" + (tracks.size() + 1) + "]", format));
        return tracks.size() - 1;
    }

    /**
     * Stores any value; the platform rejects all but 0, 90, 180 and 270 with
     * IllegalArgumentException.
     */
    @Implementation
    protected void setOrientationHint(int degrees) {
        this.degrees = degrees;
    }

    /**
     * Does nothing: writeSampleData and stop work here without it, while the platform throws
     * IllegalStateException when start was not called.
     */
    @Implementation
    protected void start() {
    }

    @Implementation
    protected void writeSampleData(int trackIndex, ByteBuffer byteBuf, MediaCodec.BufferInfo bufferInfo) {
        if (bufferInfo.size == 0) {
            return; // the device's MPEG-4 writer skips empty buffers (an end-of-stream one, say)
        }
        ByteBuffer data = byteBuf.duplicate();
        data.limit(bufferInfo.offset + bufferInfo.size).position(bufferInfo.offset);
        ByteBuffer copy = ByteBuffer.allocate(bufferInfo.size);
        copy.put(data).flip();
        KeptTrack track = tracks.get(trackIndex);
        if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_KEY_FRAME) != 0) {
            track.keyFrames.add(track.samples.size() + 1L);
        }
        track.samples.add(new SampleImpl(copy));
        track.timesUs.add(bufferInfo.presentationTimeUs);
    }

    @Implementation
    protected void stop() {
        Movie movie = new Movie();
        for (KeptTrack track : tracks) {
            if (track.video) {
                track.metaData.setMatrix(ROTATIONS[degrees / 90]);
            }
            movie.addTrack(track);
        }
        try (FileOutputStream out = new FileOutputStream(path)) {
            new DefaultMp4Builder().build(movie).writeContainer(out.getChannel());
        } catch (IOException e) {
            throw new IllegalStateException("Failed to stop the muxer", e);
        }
    }

    @Implementation
    protected void release() {
        tracks.clear();
    }

    /** One track's format and the samples written to it. */
    private static final class KeptTrack extends AbstractTrack {
        final boolean video;
        final TrackMetaData metaData = new TrackMetaData();
        final SampleDescriptionBox sampleDescription = new SampleDescriptionBox();
        final List<Sample> samples = new ArrayList<>();
        final List<Long> timesUs = new ArrayList<>();
        final List<Long> keyFrames = new ArrayList<>();

        KeptTrack(String name, MediaFormat format) {
            super(name);
            video = format.getString(MediaFormat.KEY_MIME).startsWith("video/");
            if (video) {
                VisualSampleEntry entry = new VisualSampleEntry("avc1");
                entry.setDataReferenceIndex(1);
                entry.setWidth(format.getInteger(MediaFormat.KEY_WIDTH));
                entry.setHeight(format.getInteger(MediaFormat.KEY_HEIGHT));
                sampleDescription.addBox(entry);
                metaData.setTimescale(90000);
                metaData.setWidth(entry.getWidth());
                metaData.setHeight(entry.getHeight());
            } else {
                AudioSampleEntry entry = new AudioSampleEntry("mp4a");
                entry.setDataReferenceIndex(1);
                entry.setSampleRate(format.getInteger(MediaFormat.KEY_SAMPLE_RATE));
                entry.setChannelCount(format.getInteger(MediaFormat.KEY_CHANNEL_COUNT));
                entry.setSampleSize(16);
                sampleDescription.addBox(entry);
                metaData.setTimescale(entry.getSampleRate());
                metaData.setVolume(1f);
            }
        }

        @Override
        public SampleDescriptionBox getSampleDescriptionBox() {
            return sampleDescription;
        }

        @Override
        public long[] getSampleDurations() {
            long[] durations = new long[timesUs.size()];
            long scale = metaData.getTimescale();
            for (int i = 0; i + 1 < durations.length; i++) {
                durations[i] = timesUs.get(i + 1) * scale / 1000000L - timesUs.get(i) * scale / 1000000L;
            }
            if (durations.length > 1) {
                durations[durations.length - 1] = durations[durations.length - 2];
            }
            return durations;
        }

        @Override
        public long[] getSyncSamples() {
            if (!video || keyFrames.isEmpty()) {
                return null;
            }
            long[] sync = new long[keyFrames.size()];
            for (int i = 0; i < sync.length; i++) {
                sync[i] = keyFrames.get(i);
            }
            return sync;
        }

        @Override
        public TrackMetaData getTrackMetaData() {
            return metaData;
        }

        @Override
        public String getHandler() {
            return video ? "vide" : "soun";
        }

        @Override
        public List<Sample> getSamples() {
            return samples;
        }

        @Override
        public void close() {
        }
    }
}

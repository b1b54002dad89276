/*
 * Adapts the platform MediaMuxer, writing an MPEG-4 file at outfile, to the Muxer interface by
 * passing each call straight through. The platform's order rules apply: tracks are added before
 * start, samples are written between start and stop, and release frees the muxer afterwards.
 */
package com.norratia.android.core;

import android.media.MediaCodec;
import android.media.MediaFormat;
import android.media.MediaMuxer;

import java.io.IOException;
import java.nio.ByteBuffer;

public final class MediaMuxerWrapper extends Muxer {

    private MediaMuxer muxer;

    public MediaMuxerWrapper(String outfile) throws IOException {
        muxer = new MediaMuxer(outfile, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
    }

    @Override
    public final void start() {
        muxer.start();
    }

    @Override
    public final void stop() {
        muxer.stop();
    }

    @Override
    public final int addTrack(MediaFormat format) {
        return muxer.addTrack(format);
    }

    @Override
    public final void writeSampleData(int trackIndex, ByteBuffer byteBuf, MediaCodec.BufferInfo info) {
        muxer.writeSampleData(trackIndex, byteBuf, info);
    }

    @Override
    public final void release() {
        muxer.release();
    }

}

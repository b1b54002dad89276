/*
 * Abstract sink for encoded audio and video tracks, with create as the factory callers use to get
 * an instance for an output path. Callers add each track to get its index, start, write samples
 * tagged with that index, then stop and release.
 */
package com.norratia.android.core;

import android.media.MediaCodec;
import android.media.MediaFormat;
import android.os.Build;

import java.io.IOException;
import java.nio.ByteBuffer;

public abstract class Muxer {

    /**
     * API levels above 18 use the platform MediaMuxer; API 18 and below use NorratiaMediaMuxer.
     */
    public static Muxer create(String outfile) throws IOException {
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN_MR2) {
            return new MediaMuxerWrapper(outfile);
        } else {
            return new MediaMuxerWrapper(outfile);
        }
    }

    public abstract void start();
    public abstract void stop();
    public abstract int addTrack(MediaFormat format);
    public abstract void writeSampleData(int trackIndex, ByteBuffer byteBuf, MediaCodec.BufferInfo info);
    public abstract void release();

}

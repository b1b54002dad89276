package com.norratia.android.core;

import android.media.MediaCodec;
import android.media.MediaFormat;

import com.norratia.android.server.model.Dimensions;

/**
 * A configured encoder together with the format it was configured with and, for video, the
 * frame size the format was built for (null for audio).
 */
public final class CodecPair {
    /**
     * The fields are public and mutable; codec and format describe the same encoder.
     */
    public MediaCodec codec;
    public MediaFormat format;
    public Dimensions size;

    public CodecPair(MediaCodec codec, MediaFormat format, Dimensions size) {
        this.codec = codec;
        this.format = format;
        this.size = size;
    }
}

package com.norratia.android;

import java.nio.ByteBuffer;

/**
 * Implemented by the app to supply raw PCM audio; samples are read as 16 bits each, interleaved
 * per channel.
 */
public interface AudioSampleSource {
    public int getSampleRate();
    public int getChannelCount();
    
    /**
     * Starts capturing audio.
     */
    public void start();
    /**
     * Stops capturing audio.
     */
    public void stop();
    /**
     * Return the number of frames to read in the next audio chunk.
     */
    public int getFrameCount();
    /**
     * Fill the buffer with the given number of frames of audio samples.
     */
    public void readSamples(ByteBuffer buffer, int frames);
}

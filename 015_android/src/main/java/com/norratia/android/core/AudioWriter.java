/*
 * Pulls PCM samples from a client AudioSource and queues them into an audio MediaCodec,
 * timestamping each buffer from a running count of queued samples. configure takes the codec and
 * the source's format, and startFeeding starts an EncodeThread around this writer. awaitRender and
 * awaitCopy start and stop the source and reset the count, and queueFrame fills as many codec
 * input buffers as the source has samples ready. Every codec call is synchronized on the codec
 * object, which MediaEncoder also locks when it starts and drains the same audio codec. While
 * paused, queueFrame tells the source to skip its samples instead of encoding them.
 */
package com.norratia.android.core;

import android.media.MediaCodec;

import com.norratia.android.AudioSource;
import com.norratia.android.Norratia;

import java.nio.ByteBuffer;

/**
 * Implements the AudioSink interface.
 * Feeds samples from a client AudioSource into the audio MediaCodec.
 */
public final class AudioWriter implements VideoInput
{
    private AudioSource     audioSource;
    /**
     * Used as the lock around every call on it; MediaEncoder passes in its own audioCodec, so both
     * classes lock the same instance.
     */
    private MediaCodec      codec;

    private EncodeThread feedThread;

    /**
     * Volatile so a value set by pause or resume on another thread is seen by queueFrame.
     */
    private volatile boolean    paused;

    private int         sampleRate;
    private int         numChannels;
    private int         bytesPerChannel;

    /**
     * Samples queued since the last awaitRender or awaitCopy; with sampleRate it is the only input
     * to getTimestampNs, so it fixes the presentation time of every buffer.
     */
    private int samplesQueued;

    /**
     * setClockTime feeds this clock the encoder's output times, and queueFrame calls throttle on
     * it before each input buffer.
     */
    private AVSyncThrottle clock = new AVSyncThrottle();

    /**
     * Returns false if the source throws while reporting its format; the codec is stored either
     * way. numChannels times bytesPerChannel gives the bytes per sample frame that queueFrame
     * works in.
     */
    public final boolean configure(CodecPair cp, AudioSource audioSource) {
        this.codec       = cp.codec;

        this.audioSource = audioSource;

        boolean res;
        try {
            this.sampleRate       = audioSource.getSampleRate();
            this.numChannels      = audioSource.getNumChannels();
            this.bytesPerChannel  = audioSource.getNumBytesPerChannel();

            res = true;

        } catch (RuntimeException e) {
            Norratia.Logger.error("Custom AudioSource runtime-exception on init.");
            e.printStackTrace();
            res = false;

        } catch (Exception e) {
            Norratia.Logger.error("Custom AudioSource exception on init.");
            e.printStackTrace();
            res = false;

        }
        return res;
    }

    public final void setClockTime(double seconds) {
        clock.setAudioTime(seconds);
    }
    
    /**
     * Passes on the start action to the client's audio source
     */
    @Override
    public final void awaitRender()
    {
        // Reset before the source starts, so the new session's timestamps begin at zero.
        this.samplesQueued = 0;

        try {
            this.audioSource.start();
        } catch (Throwable t) {
            Norratia.Logger.error("Custom AudioSource exception on start.");
            t.printStackTrace();
        }
    }

    /**
     * Passes on the stop action to the client's audio source
     */
    @Override
    public final void awaitCopy()
    {
        this.samplesQueued = 0;
            
        try {
            this.audioSource.stop();
        } catch (RuntimeException e) {
            Norratia.Logger.error("Custom AudioSource runtime-exception on stop.");
            e.printStackTrace();
        } catch (Exception e) {
            Norratia.Logger.error("Custom AudioSource exception on stop.");
            e.printStackTrace();
        }
    }
    
    /**
     * Zero-fills from the current position up to maxSize, so after a failed read the buffer still
     * holds exactly maxSize bytes, with silence for the part not written.
     */
    private static void padBuffer(ByteBuffer buf, int maxSize)
    {
        byte[] ppd = new byte[maxSize - buf.position()];
        buf.put(ppd);
    }
    
    /**
     * Queues at most the number of samples ready on entry, one codec input buffer per pass; the
     * loop ends once all are queued or after 10 passes.
     */
    @Override
    public final void queueFrame(Timestamp ae)
    {
        ByteBuffer[]  buf;
        synchronized (this.codec) {
            buf = this.codec.getInputBuffers();
        }

        int numQueued           = 0;
        int tries               = 0;
        // Bytes per sample frame, e.g. 2 channels of 2 bytes give 4.
        final int   bpf         = this.numChannels*this.bytesPerChannel;
        int numAvailable;

        try {
            numAvailable      = this.audioSource.getNumAudioSamplesReady();
        } catch (RuntimeException e) {
            Norratia.Logger.error("Custom AudioSource runtime exception on start.");
            e.printStackTrace();
            return;
        } catch (Exception e) {
            Norratia.Logger.error("Custom AudioSource exception on start.");
            e.printStackTrace();
            return;
        }

        // Checked after reading the count, so a paused feed hands its ready samples to skip and
        // samplesQueued does not advance.
        if(this.paused) {
            audioSource.skip();
            return;
        }

        // avoid infinite loop
        while(numQueued < numAvailable && tries < 10) {
            clock.throttle(); 

            synchronized (this.codec) {
                // Waits up to 1000 microseconds for a free input buffer.
                int    index         = this.codec.dequeueInputBuffer(1000);

                if(index < 0) {
                    // No input buffer free; counts as a try.
                    tries++;
                    continue;
                }

                ByteBuffer inBuf = buf[index];

                // allocate a buffer that matches the number of samples available to get.
                int maxSize = numAvailable - numQueued;
                // Example: 1000 samples left at 4 bytes each give 4000 bytes; a 4096-byte buffer
                // keeps 4000, while a 2050-byte buffer caps it at 2050, which the rounding below
                // cuts to 2048, or 512 samples.
                maxSize = maxSize*bpf;

                // max size irrelevant if smaller than the buffer
                int max = inBuf.capacity();
                if (maxSize > max)
                    maxSize = max;

                // reduce maxSize to a multiple of the sample size.
                maxSize = (maxSize / bpf)*bpf;

                // get samples from the audio source.
                try {
                    // Asks only for whole sample frames; if the source throws, the buffer is
                    // zero-padded so it can still be queued.
                    this.audioSource.obtainAudioSamples(inBuf, maxSize / bpf);
                } catch (RuntimeException e) {
                    Norratia.Logger.error("Custom AudioSource runtime exception while obtaining samples.");
                    e.printStackTrace();
                    padBuffer(inBuf, maxSize);
                } catch (Exception e) {
                    Norratia.Logger.error("Custom AudioSource exception while obtaining samples.");
                    e.printStackTrace();
                    padBuffer(inBuf, maxSize);
                }

                // Read before samplesQueued grows, so the buffer carries the time of its first
                // sample; e.g. 48000 samples already queued at 48000 Hz give 1000000 microseconds.
                final long nanos = getTimestampNs();
                long timestamp = (nanos/1000);

                double seconds = nanos*1e-9;
                
                this.codec.queueInputBuffer(index, 0, maxSize, timestamp, 0);

                // 'numQueued' is for this function.
                int skipped = maxSize/bpf;
                numQueued += skipped;
                
                // 'samplesQueued' is for this audio-feed session.
                this.samplesQueued += skipped;
                
                // Alert A/V Sync logic that audio samples have been queued to the encoder.
                clock.setVideoTime(seconds);
            }

            // Filled buffers count toward the 10-pass limit as well; a failed dequeue has already
            // counted itself and skips this line through continue.
            ++tries;
        }
    }
    
    /**
     * Time of the queued samples in nanoseconds, from the sample count and rate.
     */
    public final long getTimestampNs() {
        // Computed in double so the count times 1e9 cannot overflow an int; e.g. 24000 samples at
        // 48000 Hz give 500000000 ns.
        return (long)((1000L*1000L*1000L*(1.0*this.samplesQueued)) / this.sampleRate);
    }
    
    /**
     * Starts a new EncodeThread bound to this writer and calls awaitStart on it before returning.
     */
    public final void startFeeding()
    {
        this.feedThread = new EncodeThread(this);
        this.feedThread.start();
        this.feedThread.awaitStart();
    }
    /**
     * Does nothing unless a live feed thread exists; otherwise it quits the thread, waits with
     * awaitFinish and clears the reference so startFeeding can run again.
     */
    public final void stopFeeding()
    {
        if ((this.feedThread!=null) && (this.feedThread.isAlive())) {
            this.feedThread.quit();
            this.feedThread.awaitFinish();
            this.feedThread = null;
        }
    }

    public final void pause() {
        paused = true;
    }

    public final void resume() {
        paused = false;
    }

    /**
     * Needs startFeeding first, since with no feed thread this throws NullPointerException; the
     * timestamp goes onto the feed thread's queue and is not encoded on the caller's thread.
     */
    public final void queueEvent(long timestampNs) {
        feedThread.enqueue(new Timestamp(timestampNs));
    }
}

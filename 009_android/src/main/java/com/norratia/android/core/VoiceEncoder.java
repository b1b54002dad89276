/*
 * Records microphone samples into a WAV file for the clip's newest voice segment on its own
 * thread, in three stages that process runs in order. The first opens the file, writes a header,
 * syncs on the start latch and starts capture; the second loops reading sample blocks and
 * appending them; the third closes the file, patches the size fields and stops the source. While
 * throttleToVideo is set, a block is written only if the audio so far lags the video encoder's
 * frame clock. A stop request skips the remaining stages, stops the source and deletes the partial
 * file.
 */
package com.norratia.android.core;

import com.norratia.android.Norratia;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.concurrent.CountDownLatch;

final class VoiceEncoder extends NorratiaThread {
    private Video clip;
    private String filePath;
    /**
     * Only its frameClock is read, for the throttle check.
     */
    private Clock videoEncoder;
    private CountDownLatch startLatch;
    private FileOutputStream outputStream;
    /**
     * Bytes per audio frame, channels × bytes per channel, e.g. 1 × 2 = 2 for MicAudioSource.
     */
    private int frameSize;
    /**
     * 512 frames' worth of bytes per read, e.g. 1024.
     */
    private int bufferSize;
    volatile boolean running;
    /**
     * Set from outside; the write loop clears it on entry and checks it for each block.
     */
    volatile boolean throttleToVideo = false;
    private ByteBuffer sampleBuffer;
    private MicAudioSource audioSource = null;
    /**
     * Counts frames, not bytes; used by the throttle check and to patch the header sizes.
     */
    private int samplesWritten = 0;
    private AudioEncoder.Stage[] stages = new AudioEncoder.Stage[]{new AudioEncoder.Stage() {
        @Override
        public final void execute() {
            VoiceEncoder.this.frameSize = VoiceEncoder.this.audioSource.getNumChannels() * VoiceEncoder.this.audioSource.getNumBytesPerChannel();
            VoiceEncoder.this.bufferSize = 512 * VoiceEncoder.this.frameSize;
            VoiceEncoder.this.sampleBuffer = ByteBuffer.allocateDirect(VoiceEncoder.this.bufferSize);
            // Writes to the voice clip path at index clipCount - 1.
            VoiceEncoder.this.filePath = VoiceEncoder.this.clip.getVoiceClipPath(VoiceEncoder.this.clip.clipCount - 1);

            try {
                VoiceEncoder.this.outputStream = new FileOutputStream(VoiceEncoder.this.filePath);
                FileOutputStream stream = VoiceEncoder.this.outputStream;
                // 44-byte header; the size fields are patched when recording stops
                byte[] header = new byte[44];
                System.arraycopy(new byte[]{}, 0, header, 0, 4);
                // Offsets 4 and 40 hold the size fields, written as 0 for now.
                System.arraycopy(intToBytes(0), 0, header, 4, 4);
                System.arraycopy(new byte[]{}, 0, header, 8, 4);
                int sampleRate = VoiceEncoder.this.audioSource.getSampleRate();
                // Bytes per second, e.g. 44100 × 2 = 88200.
                int byteRate = sampleRate * VoiceEncoder.this.frameSize;
                System.arraycopy(new byte[]{}, 0, header, 12, 4);
                // The other fields follow the WAV PCM layout: format chunk size 16, format 1,
                // channel count, sample rate, byte rate, block align equal to frameSize, and 16
                // bits per sample.
                System.arraycopy(intToBytes(16), 0, header, 16, 4);
                System.arraycopy(shortToBytes((short)1), 0, header, 20, 2);
                System.arraycopy(shortToBytes((short)VoiceEncoder.this.audioSource.getNumChannels()), 0, header, 22, 2);
                System.arraycopy(intToBytes(sampleRate), 0, header, 24, 4);
                System.arraycopy(intToBytes(byteRate), 0, header, 28, 4);
                System.arraycopy(shortToBytes((short)VoiceEncoder.this.frameSize), 0, header, 32, 2);
                System.arraycopy(shortToBytes((short)16), 0, header, 34, 2);
                System.arraycopy(new byte[]{}, 0, header, 36, 4);
                System.arraycopy(intToBytes(0), 0, header, 40, 4);

                stream.write(header, 0, 44);
            } catch (FileNotFoundException e) {
                Norratia.Logger.error("Couldn\'t create voice track file!");
                e.printStackTrace();
                // Counting down before requestStop keeps the other latch parties from waiting on
                // this failure.
                VoiceEncoder.this.startLatch.countDown();
                VoiceEncoder.this.requestStop();
                return;
            } catch (IOException e) {
                Norratia.Logger.error("Couldn\'t write voice track header!");
                e.printStackTrace();
                VoiceEncoder.this.startLatch.countDown();
                VoiceEncoder.this.requestStop();
                return;
            }

            // Capture starts only after every party sharing the latch has counted down.
            VoiceEncoder.this.startLatch.countDown();

            try {
                VoiceEncoder.this.startLatch.await();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            VoiceEncoder.this.audioSource.start();
        }
    }, new AudioEncoder.Stage() {
        @Override
        public final void execute() {
            VoiceEncoder.this.throttleToVideo = false;

            while(VoiceEncoder.this.running && !VoiceEncoder.this.stopRequested) {
                VoiceEncoder.this.sampleBuffer.clear();
                // The read count is reset before each read so a failed read isn't mistaken for the
                // previous block.
                VoiceEncoder.this.audioSource.resetReadCount();
                VoiceEncoder.this.audioSource.obtainAudioSamples(VoiceEncoder.this.sampleBuffer, VoiceEncoder.this.bufferSize);
                int size = VoiceEncoder.this.audioSource.getReadCount();
                // While throttled, drop samples that run ahead of the video clock
                if(!VoiceEncoder.this.throttleToVideo || (long)(1E09 * VoiceEncoder.this.samplesWritten / VoiceEncoder.this.audioSource.getSampleRate()) < VoiceEncoder.this.videoEncoder.frameClock.getElapsedNanos()) {
                    try {
                        VoiceEncoder.this.outputStream.write(VoiceEncoder.this.sampleBuffer.array(), 0, size);
                        // Whole frames are added, e.g. 1024 bytes at frameSize 2 adds 512.
                        VoiceEncoder.this.samplesWritten += size / VoiceEncoder.this.frameSize;
                    } catch (IOException e) {
                        Norratia.Logger.error("IOException while writing voice samples. Did you run out of room on your external storage?");
                        e.printStackTrace();
                        VoiceEncoder.this.requestStop();
                        break;
                    }
                }
            }

        }
    }, new AudioEncoder.Stage() {
        @Override
        public final void execute() {
            try {
                VoiceEncoder.this.outputStream.close();
                // Sizes follow from frames written: 44100 frames × 2 bytes give 88200 data bytes
                // and 88236 at offset 4, the 36 being the header bytes after offset 8.
                int dataSize = VoiceEncoder.this.samplesWritten * VoiceEncoder.this.frameSize;
                int fileSize = dataSize + 36;
                RandomAccessFile raf = new RandomAccessFile(VoiceEncoder.this.filePath, "");
                raf.seek(4L);
                raf.write(intToBytes(fileSize), 0, 4);
                raf.seek(40L);
                raf.write(intToBytes(dataSize), 0, 4);
                raf.close();
            } catch (IOException e) {
                Norratia.Logger.error("Something unexpected happened when stopping the voice track. This may lead to an incorrectly formatted .wav file.");
                e.printStackTrace();
            }

            // The source is stopped only after the file is finalized.
            VoiceEncoder.this.audioSource.stop();
        }
    }};
    private volatile boolean stopRequested = false;

    public VoiceEncoder(Video clip, Clock videoEncoder, MicAudioSource micSource, CountDownLatch latch) {
        super("voice-encoder");
        this.clip = clip;
        this.videoEncoder = videoEncoder;
        this.audioSource = micSource;
        this.startLatch = latch;
        this.running = true;
    }

    @Override
    public final void process() {
        for(int i = 0; i < this.stages.length && !this.stopRequested; ++i) {
            this.stages[i].execute();
        }

        // On a stop the source is stopped and the partial file closed and deleted; a throw ends
        // that cleanup early, and audioSource is cleared in either case.
        if(this.stopRequested) {
            try {
                this.audioSource.stop();
                this.outputStream.close();
                new File(this.filePath).delete();
            } catch (Throwable e) {
                return;
            } finally {
                this.audioSource = null;
            }
        }

    }

    /**
     * Little-endian as the WAV layout requires, e.g. 16 becomes bytes 10 00 00 00 in hex.
     */
    private static byte[] intToBytes(int value) {
        ByteBuffer temp = ByteBuffer.allocate(4);
        temp.order(ByteOrder.LITTLE_ENDIAN);
        temp.putInt(value);
        return temp.array();
    }

    /**
     * Same as intToBytes for two-byte fields.
     */
    private static byte[] shortToBytes(short value) {
        ByteBuffer temp = ByteBuffer.allocate(2);
        temp.order(ByteOrder.LITTLE_ENDIAN);
        temp.putShort(value);
        return temp.array();
    }

    @Override
    public final void requestStop() {
        this.stopRequested = true;
        this.running = false;

        while(this.startLatch.getCount() > 0L) {
            this.startLatch.countDown();
        }

    }
}

/*
 * Records microphone audio into a WAV voice clip file on its own thread, running three steps in
 * order: open the file and write a header, copy sample blocks until told to finish, then close the
 * file and rewrite the header with the final length. The shared startLatch makes recording begin
 * only once every thread sharing the latch, such as the video encoder, has counted it down. While
 * paused, samples are written only while the audio written so far lags the video encoder's frame
 * timer, so the two tracks stay aligned. requestStop sets stopped, which skips the remaining steps
 * and deletes the partial file.
 */
package com.norratia.android.core;

import com.norratia.android.Norratia.Logger;
import com.norratia.android.font.FontLoader;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.concurrent.CountDownLatch;
import com.norratia.android.audio.VoiceTrackMixer;

final class BufferWriterThread extends NorratiaThread {
    volatile boolean running;
    volatile boolean paused = false;
    private volatile boolean stopped = false;
    private CountDownLatch startLatch;

    private int samplesWritten = 0;
    private int bytesPerFrame;
    private String filePath;
    private ByteBuffer sampleBuffer;
    private Video session;
    private FileOutputStream outputStream;
    private int bufferSize;
    private MicAudioSource audioRecorder = null;
    private MuxerThread2 videoEncoder;
    private AudioEncoderThread.Step[] steps = new AudioEncoderThread.Step[] {
        new AudioEncoderThread.Step() {
            @Override
            public final void execute() {
                BufferWriterThread self = BufferWriterThread.this;
                // Bytes per frame is channels times bytes per channel, for example 2 × 2 = 4,
                // which makes bufferSize 512 × 4 = 2048 bytes, room for 512 frames per read.
                self.bytesPerFrame = self.audioRecorder.getNumChannels() * self.audioRecorder.getNumBytesPerChannel();
                self.bufferSize = 512 * self.bytesPerFrame;
                self.sampleBuffer = ByteBuffer.allocateDirect(self.bufferSize);
                // Uses index clipCount - 1, so the session's clip count must already include this
                // clip before the step runs.
                self.filePath = self.session.getVoiceClipPath(self.session.clipCount - 1);

                try {
                    self.outputStream = new FileOutputStream(self.filePath);
                    VoiceTrackMixer.writeHeader(self.outputStream, self.audioRecorder.getSampleRate());
                } catch (FileNotFoundException e) {
                    Logger.warn("Couldn't create voice track file!");
                    e.printStackTrace();
                    // The latch is released before stopping so that threads waiting on it do not
                    // block; requestStop then drains any counts that remain.
                    self.startLatch.countDown();
                    self.requestStop();
                    return;
                } catch (IOException e) {
                    Logger.warn("Couldn't write voice track header!");
                    e.printStackTrace();
                    self.startLatch.countDown();
                    self.requestStop();
                    return;
                }

                // Counting down and then awaiting forms a rendezvous, so the recorder starts only
                // after every thread sharing the latch has finished its setup or stopped.
                self.startLatch.countDown();
                try {
                    self.startLatch.await();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                self.audioRecorder.start();
            }
        },
        new AudioEncoderThread.Step() {
            @Override
            public final void execute() {
                BufferWriterThread self = BufferWriterThread.this;
                self.paused = false;

                while (self.running && !self.stopped) {
                    self.sampleBuffer.clear();
                    self.audioRecorder.resetReadCount();
                    // Asks for bufferSize / bytesPerFrame frames (512); the bytes actually read
                    // are taken from getReadCount, which resetReadCount cleared first.
                    self.audioRecorder.obtainAudioSamples(self.sampleBuffer, self.bufferSize / self.bytesPerFrame);
                    int bytesRecorded = self.audioRecorder.getReadCount();
                    // Samples are always read so the recorder is drained, but while paused they
                    // are kept only if the audio time written is behind the video clock: at 44100
                    // Hz, 44100 frames gives 1e9 ns, written if the video timer shows more than 1
                    // s.
                    if (!self.paused || (long) (1E09 * self.samplesWritten / self.audioRecorder.getSampleRate()) < self.videoEncoder.frameTimer.getElapsedNanos()) {
                        try {
                            // The buffer is direct (AudioRecord needs one), so it has no array.
                            self.outputStream.getChannel().write((ByteBuffer) self.sampleBuffer.limit(bytesRecorded));
                            // samplesWritten counts frames, not bytes: 2048 bytes at 4 bytes per
                            // frame adds 512.
                            self.samplesWritten += bytesRecorded / self.bytesPerFrame;
                        } catch (IOException e) {
                            Logger.warn("IOException while writing voice samples. Did you run out of room on your external storage?");
                            e.printStackTrace();
                            self.requestStop();
                            return;
                        }
                    }
                }

            }
        },
        new AudioEncoderThread.Step() {
            @Override
            public final void execute() {
                BufferWriterThread self = BufferWriterThread.this;

                try {
                    // The stream is closed before the header is rewritten, with a data size of
                    // frames times bytes per frame, for example 44100 × 4 = 176400 bytes.
                    self.outputStream.close();
                    VoiceTrackMixer.writeHeaderFile(self.filePath, self.audioRecorder.getSampleRate(), self.samplesWritten * self.bytesPerFrame);
                } catch (IOException e) {
                    Logger.warn("Something unexpected happened when stopping the voice track. This may lead to an incorrectly formatted .wav file.");
                    e.printStackTrace();
                }

                self.audioRecorder.stop();
            }
        },
    };

    public BufferWriterThread(Video session, MuxerThread2 videoEncoder, MicAudioSource audioRecorder, CountDownLatch startLatch) {
        super("voice-encoder");

        this.session = session;
        this.videoEncoder = videoEncoder;
        this.audioRecorder = audioRecorder;
        this.startLatch = startLatch;
        this.running = true;
    }

    @Override
    public final void process() {
        // stopped is checked before each step, so a stop during a step skips every later step,
        // including the header rewrite.
        for (int i = 0; i < steps.length && !stopped; i++) {
            steps[i].execute();
        }

        // A stopped recording leaves no file behind: the recorder is stopped and the partial clip
        // is deleted instead of finalised.
        if (stopped) {
            try {
                this.audioRecorder.stop();
                this.outputStream.close();
                new File(this.filePath).delete();
            } catch (Throwable t) {
                // Cleanup after a stop is best effort.
            } finally {
                this.audioRecorder = null;
            }
        }
    }

    @Override
    public final void requestStop() {
        // The latch is counted down to zero so that any thread blocked in await is released even
        // though this thread will never reach its own rendezvous.
        this.stopped = true;
        this.running = false;
        while (this.startLatch.getCount() > 0) {
            this.startLatch.countDown();
        }
    }
}

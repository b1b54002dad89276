package com.norratia.android;

import android.opengl.GLES20;

import com.norratia.android.core.EncodeThread;
import com.norratia.android.core.Timestamp;

/**
 * Encoder that hands frames to a separate codec input thread.
 */
final class SurfaceCodecEncoder extends MediaCodecEncoder {

        // Codec input thread.
            private EncodeThread inputThread;

            SurfaceCodecEncoder(GlShaderRenderer renderer) {
            super(renderer);
        }

        @Override
                final void start() {
        super.start();

        Norratia.Logger.verbose("Starting codec input thread...");

        inputThread = new EncodeThread(this);
        inputThread.start();

            // Wait for codec input thread to be ready.
            inputThread.awaitStart();

            Norratia.Logger.verbose("...done starting input surface thread.");
        }

        @Override
                final void stop() {
        // requestStop, then shutdown, then join; stop returns only once the thread has ended,
        // unless interrupted.
        super.stop();

        // Ask the input thread to stop and wait for it to end.
        inputThread.quit();

            inputThread.awaitFinish();
            try {
            inputThread.join();
        } catch (InterruptedException ie) {
            Norratia.Logger.verbose("Asynchronous codec input shutdown interrupted.");
            ie.printStackTrace();
        }
        }

        @Override
                public final boolean encodeFrame(OffscreenSurface sourceSurface, long timeNanos) {
        // Draws the source into the offscreen surface, which the input thread then reads for the
        // timestamp enqueued below.
        renderer.draw(true, true, sourceSurface, offscreen);

            // Make sure drawing is complete before the input thread uses the frame.
            GLES20.glFinish();

            this.inputThread.enqueue(new Timestamp(timeNanos));

            return true;
        }
        }

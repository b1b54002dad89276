package com.norratia.android.demo;

import android.opengl.EGL14;
import android.opengl.EGLConfig;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;
import android.opengl.EGLSurface;
import android.opengl.GLES20;

import com.norratia.android.Norratia;

/**
 * The game's GL thread: it makes an EGL14 context current on a width x height surface and draws
 * frames at 30 per second until asked to quit. Each frame is framed by Norratia.beginDraw() and
 * endDraw(), clears the screen to the scene's colour, and hands the SDK that frame's game audio
 * (a stereo tone) with Norratia.writeAudioData.
 */
public class DemoGlThread extends Thread {
    static final int FPS = 30;
    static final int SAMPLE_RATE = 44100;
    /** The scene's colour until setSceneColor changes it. */
    public static final int START_COLOR = 0xff3366cc;

    private final int width;
    private final int height;
    /**
     * Set by other threads through quit and setSceneColor, and read by the GL loop. Volatile makes
     * the change visible.
     */
    private volatile boolean quit;
    private volatile int color = START_COLOR;
    /**
     * Guarded by this object's monitor, and waiters are woken after every frame.
     */
    private int frames;
    /**
     * Touched only on the GL thread. It carries the tone's phase across frames.
     */
    private long samples;

    public DemoGlThread(int width, int height) {
        super("demo-gl");
        this.width = width;
        this.height = height;
    }

    /** The colour the scene is cleared to from the next frame on (ARGB). */
    public void setSceneColor(int argb) {
        color = argb;
    }

    public synchronized int frames() {
        return frames;
    }

    /** Waits until count more frames have been drawn. */
    public synchronized void awaitFrames(int count) throws InterruptedException {
        // The target counts from the frames drawn at call time. The timed wait re-checks isAlive,
        // so a dead thread cannot hang the caller.
        int target = frames + count;
        while (frames < target && isAlive()) {
            wait(1000);
        }
    }

    public void quit() throws InterruptedException {
        // The loop sees the flag before its next frame, so the current frame finishes. join then
        // waits for run to return.
        quit = true;
        join();
    }

    @Override
    public void run() {
        EGLDisplay display = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY);
        int[] version = new int[2];
        EGL14.eglInitialize(display, version, 0, version, 1);
        EGLConfig[] configs = new EGLConfig[1];
        int[] count = new int[1];
        EGL14.eglChooseConfig(display, new int[] {EGL14.EGL_RED_SIZE, 8, EGL14.EGL_GREEN_SIZE, 8,
                EGL14.EGL_BLUE_SIZE, 8, EGL14.EGL_ALPHA_SIZE, 8, EGL14.EGL_DEPTH_SIZE, 16,
                EGL14.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT, EGL14.EGL_NONE}, 0, configs, 0, 1, count, 0);
        EGLContext context = EGL14.eglCreateContext(display, configs[0], EGL14.EGL_NO_CONTEXT,
                new int[] {EGL14.EGL_CONTEXT_CLIENT_VERSION, 2, EGL14.EGL_NONE}, 0);
        EGLSurface surface = EGL14.eglCreatePbufferSurface(display, configs[0],
                new int[] {EGL14.EGL_WIDTH, width, EGL14.EGL_HEIGHT, height, EGL14.EGL_NONE}, 0);
        EGL14.eglMakeCurrent(display, surface, surface, context);

        // 10^9 / 30 = 33,333,333 ns per frame.
        long frameNanos = 1000000000L / FPS;
        long next = System.nanoTime();
        while (!quit) {
            Norratia.beginDraw();
            // Read the volatile once, so all three channels come from the same colour.
            int c = color;
            // The alpha byte is ignored and the clear is opaque. For example, 0xff3366cc clears to
            // (0.2, 0.4, 0.8, 1).
            GLES20.glClearColor(((c >> 16) & 0xff) / 255f, ((c >> 8) & 0xff) / 255f, (c & 0xff) / 255f, 1f);
            GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
            // 44100 / 30 = 1470 stereo frames, which is 2940 floats per video frame.
            float[] audio = tone(SAMPLE_RATE / FPS);
            // The length passed is the float count covering both channels, not the frame count.
            Norratia.writeAudioData(audio, audio.length);
            Norratia.endDraw();
            EGL14.eglSwapBuffers(display, surface);
            synchronized (this) {
                frames++;
                notifyAll();
            }
            // Deadlines step from the previous deadline, not from now, so the rate does not drift.
            // A late frame skips its sleep.
            next += frameNanos;
            long sleep = next - System.nanoTime();
            if (sleep > 0) {
                try {
                    Thread.sleep(sleep / 1000000L, (int) (sleep % 1000000L));
                } catch (InterruptedException e) {
                    // An interrupt also ends the loop, without quit being set.
                    return;
                }
            }
        }
    }

    /** The next frameCount stereo frames of a 440 Hz tone, interleaved. */
    private float[] tone(int frameCount) {
        // Interleaved as left, right for each frame.
        float[] out = new float[frameCount * 2];
        for (int i = 0; i < frameCount; i++, samples++) {
            // The running sample count keeps the sine continuous between calls. The amplitude is
            // 0.25 of full scale.
            float s = (float) (0.25 * Math.sin(2 * Math.PI * 440 * samples / SAMPLE_RATE));
            out[2 * i] = s;
            out[2 * i + 1] = s;
        }
        return out;
    }
}

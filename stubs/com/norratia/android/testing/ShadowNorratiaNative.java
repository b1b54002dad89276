package com.norratia.android.testing;

import com.norratia.android.core.NorratiaNative;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.util.concurrent.atomic.AtomicLong;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for the SDK's native core and audio libraries (the JNI side of core.NorratiaNative):
 * it hands out render-target and quad-drawer handles, reports a derived GL context, and keeps the
 * game's PCM in a circular buffer the way the native side does. It is not a renderer: no pixels
 * are drawn. Natives it leaves out return 0, false or null.
 */
@Implements(NorratiaNative.class)
public class ShadowNorratiaNative {
    private static final AtomicLong handles = new AtomicLong(1);
    private static final ByteArrayOutputStream audio = new ByteArrayOutputStream();
    private static boolean circularBufferEnabled = true;

    @Implementation
    public static long createPrimaryRenderTarget(int width, int height, int bitDepth, int glFormat,
            int packModeParam, int unpackModeParam) {
        return handles.getAndIncrement();
    }

    @Implementation
    public static long createSecondaryRenderTarget(int physicalWidth, int physicalHeight,
            boolean desiredDimensions, boolean powerOf2Ideal, int framebufferId) {
        return handles.getAndIncrement();
    }

    @Implementation
    public static long createScreenRenderTarget(int framebufferId, int width, int height) {
        return handles.getAndIncrement();
    }

    @Implementation
    public static long createPrimaryToSecondaryQuadDrawer() {
        return handles.getAndIncrement();
    }

    @Implementation
    public static long createPrimaryToScreenQuadDrawer() {
        return handles.getAndIncrement();
    }

    /** Each slot of a render target is its own texture: the handle's block of ids plus the slot. */
    @Implementation
    public static int setRenderTargetTextureIndex(long renderTargetId, int index) {
        return (int) (renderTargetId * 16 + index + 1);
    }

    @Implementation
    public static boolean initDerivedContext() {
        return true;
    }

    @Implementation
    public static String getDerivedContextRendererVersion() {
        return "OpenGL ES 2.0";
    }

    @Implementation
    public static boolean initializeFmod() {
        return true;
    }

    /** The game's float samples, stored as 16-bit little-endian PCM. */
    @Implementation
    public static void writeAudioData(float[] data, int dataSize) {
        synchronized (audio) {
            for (int i = 0; i < dataSize; i++) {
                int s = (int) (Math.max(-1f, Math.min(1f, data[i])) * 32767);
                audio.write(s & 0xff);
                audio.write((s >> 8) & 0xff);
            }
        }
    }

    @Implementation
    public static int getNumAudioBytesReady() {
        synchronized (audio) {
            return audio.size();
        }
    }

    @Implementation
    public static int getNumAudioBytesFromCircularBuffer() {
        return circularBufferEnabled ? getNumAudioBytesReady() : 0;
    }

    @Implementation
    public static void obtainAudioBytes(ByteBuffer destination, int numBytes) {
        synchronized (audio) {
            byte[] all = audio.toByteArray();
            int n = Math.min(numBytes, Math.min(all.length, destination.remaining()));
            destination.put(all, 0, n);
            audio.reset();
            audio.write(all, n, all.length - n);
        }
    }

    @Implementation
    public static void skipAudioBytes() {
        synchronized (audio) {
            audio.reset();
        }
    }

    @Implementation
    public static void setCircularBufferEnabled(boolean enabled) {
        circularBufferEnabled = enabled;
    }
}

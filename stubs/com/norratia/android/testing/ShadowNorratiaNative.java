package com.norratia.android.testing;

import com.norratia.android.core.NorratiaNative;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for the SDK's native core and audio libraries (the JNI side of core.NorratiaNative):
 * it hands out render-target and quad-drawer handles, reports a derived GL context, and keeps the
 * game's PCM in a circular buffer the way the native side does. It is not a renderer: a render
 * target is a pixel store per texture slot; while a target is spoofed, the game's drawing (the
 * GLES20 stand-in's glClear) fills its current slot; a quad draw copies one store into another
 * (nearest pixel when the sizes differ); colorConvert turns the target bound for writing into a
 * YUV 4:2:0 frame in the codec's buffer. Natives it leaves out return 0, false or null.
 */
@Implements(NorratiaNative.class)
public class ShadowNorratiaNative {
    private static final AtomicLong handles = new AtomicLong(1);
    private static final ByteArrayOutputStream audio = new ByteArrayOutputStream();
    private static final int AUDIO_CAPACITY = 44100 * 2 * 2;
    private static boolean circularBufferEnabled = true;

    /** A render target: its size and a pixel store (ARGB, row 0 at the bottom) per texture slot. */
    private static final class Target {
        /** For a screen target, the app framebuffer it draws to (0: the current EGL surface). */
        final int framebufferId;
        final boolean screen;
        int width;
        int height;
        int slot;
        final Map<Integer, int[]> slots = new HashMap<>();

        Target(int width, int height, boolean screen, int framebufferId) {
            this.width = width;
            this.height = height;
            this.screen = screen;
            this.framebufferId = framebufferId;
        }

        int[] pixels(int slot) {
            if (screen && framebufferId == 0) {
                ShadowDeviceEGL14.Surface surface = ShadowDeviceEGL14.currentDrawSurface();
                if (surface != null) {
                    return surface.pixels;
                }
            }
            return slots.computeIfAbsent(slot, k -> new int[width * height]);
        }
    }

    private static final Map<Long, Target> targets = new HashMap<>();
    /** The target the game's default-framebuffer drawing goes to; 0 when none is spoofed. */
    private static long spoofed;
    /** The target quad draws (drawQuad) and colorConvert work on. */
    private static long boundForWriting;
    /** The codec's color format, from initDeviceSpecificInfo: 19 planar, 21 semi-planar. */
    private static int codecColorFormat = 21;

    private static long newTarget(int width, int height, boolean screen, int framebufferId) {
        long handle = handles.getAndIncrement();
        synchronized (targets) {
            targets.put(handle, new Target(width, height, screen, framebufferId));
        }
        return handle;
    }

    private static void resize(long renderTargetId, int width, int height) {
        synchronized (targets) {
            Target t = targets.get(renderTargetId);
            if (t != null) {
                t.width = width;
                t.height = height;
                t.slots.clear();
            }
        }
    }

    /** Copies src into dst, taking the nearest source pixel when the sizes differ. */
    private static void copyScaled(int[] src, int srcWidth, int srcHeight, int[] dst, int dstWidth, int dstHeight) {
        if (srcWidth <= 0 || srcHeight <= 0 || src.length < srcWidth * srcHeight || dst.length < dstWidth * dstHeight) {
            return;
        }
        for (int y = 0; y < dstHeight; y++) {
            int sy = y * srcHeight / dstHeight;
            for (int x = 0; x < dstWidth; x++) {
                dst[y * dstWidth + x] = src[sy * srcWidth + x * srcWidth / dstWidth];
            }
        }
    }

    private static void drawInto(Target src, int srcSlot, Target dst) {
        copyScaled(src.pixels(srcSlot), src.width, src.height, dst.pixels(dst.slot), dst.width, dst.height);
    }

    /**
     * The framebuffer the game's drawing on the calling thread reaches: the spoofed target's
     * current slot, else the current EGL surface. Returns the pixels; size[0..1] get its size.
     */
    static int[] gameFramebuffer(int[] size) {
        synchronized (targets) {
            Target t = targets.get(spoofed);
            if (t != null) {
                size[0] = t.width;
                size[1] = t.height;
                return t.pixels(t.slot);
            }
        }
        ShadowDeviceEGL14.Surface surface = ShadowDeviceEGL14.currentDrawSurface();
        if (surface == null) {
            return null;
        }
        size[0] = surface.width;
        size[1] = surface.height;
        return surface.pixels;
    }

    @Implementation
    public static long createPrimaryRenderTarget(int width, int height, int bitDepth, int glFormat,
            int packModeParam, int unpackModeParam) {
        return newTarget(width, height, false, 0);
    }

    @Implementation
    public static void reinitializePrimaryRenderTarget(int width, int height, int bitDepth, int glFormat,
            int packModeParam, int unpackModeParam, long renderTargetId) {
        resize(renderTargetId, width, height);
    }

    @Implementation
    public static long createSecondaryRenderTarget(int physicalWidth, int physicalHeight,
            boolean desiredDimensions, boolean powerOf2Ideal, int framebufferId) {
        return newTarget(physicalWidth, physicalHeight, false, 0);
    }

    @Implementation
    public static void reinitializeSecondaryRenderTarget(int physicalWidth, int physicalHeight,
            boolean desiredDimensions, boolean powerOf2Ideal, int framebufferId, long renderTargetId) {
        resize(renderTargetId, physicalWidth, physicalHeight);
    }

    @Implementation
    public static long createScreenRenderTarget(int framebufferId, int width, int height) {
        return newTarget(width, height, true, framebufferId);
    }

    @Implementation
    public static void reinitializeScreenRenderTarget(int framebufferId, int width, int height, long renderTargetId) {
        resize(renderTargetId, width, height);
    }

    @Implementation
    public static void destroyRenderTarget(long renderTargetId) {
        synchronized (targets) {
            targets.remove(renderTargetId);
            if (spoofed == renderTargetId) {
                spoofed = 0;
            }
        }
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
        synchronized (targets) {
            Target t = targets.get(renderTargetId);
            if (t != null) {
                t.slot = index;
            }
        }
        return (int) (renderTargetId * 16 + index + 1);
    }

    @Implementation
    public static void makeRenderTargetSpoofed(long renderTargetId) {
        synchronized (targets) {
            spoofed = renderTargetId;
        }
    }

    @Implementation
    public static void bindRenderTargetForWriting(long renderTargetId) {
        synchronized (targets) {
            boundForWriting = renderTargetId;
        }
    }

    /** Draws the source target's current slot onto the destination (the app's framebuffer). */
    @Implementation
    public static int drawQuadRestoreState(long quadId, long sourceRenderTargetId, long destinationRenderTargetId) {
        synchronized (targets) {
            Target src = targets.get(sourceRenderTargetId);
            Target dst = targets.get(destinationRenderTargetId);
            if (src != null && dst != null) {
                drawInto(src, src.slot, dst);
            }
        }
        return 0;
    }

    /** Draws a texture (a render target's slot) onto the target bound for writing. */
    @Implementation
    public static void drawQuad(int textureId, long quadId, int blurLevel, int blurType) {
        synchronized (targets) {
            Target src = targets.get((long) ((textureId - 1) / 16));
            Target dst = targets.get(boundForWriting);
            if (src != null && dst != null) {
                drawInto(src, (textureId - 1) % 16, dst);
            }
        }
    }

    @Implementation
    public static void initDeviceSpecificInfo(int manufacturerTextureFormat, boolean deviceSupportsTripleBuffering,
            boolean shouldEncodeTopToBottom, int manufacturerEncodingOption, int maxTextureWidth,
            int maxTextureHeight, int encodingWidthMinimum, int encodingHeightMinimum, int desiredIFrameSpacing,
            int desiredMinimumBitRate) {
        codecColorFormat = manufacturerTextureFormat;
    }

    /**
     * Reads the target bound for writing (the frame the encoder thread just drew, width x height)
     * and writes it into buf from its start as one YUV 4:2:0 frame (BT.601), top row first: a
     * full Y plane, then U and V planes (planar) or interleaved U,V (semi-planar).
     */
    @Implementation
    public static void colorConvert(int slot, ByteBuffer buf, int width, int height) {
        int[] argb;
        synchronized (targets) {
            Target t = targets.get(boundForWriting);
            if (t == null) {
                return;
            }
            argb = new int[width * height];
            copyScaled(t.pixels(t.slot), t.width, t.height, argb, width, height);
        }
        int chroma = width * height;
        int quarter = (width / 2) * (height / 2);
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int p = argb[(height - 1 - y) * width + x];
                int r = (p >> 16) & 0xff;
                int g = (p >> 8) & 0xff;
                int b = p & 0xff;
                buf.put(y * width + x, (byte) (((66 * r + 129 * g + 25 * b + 128) >> 8) + 16));
                if ((x & 1) == 0 && (y & 1) == 0 && x / 2 < width / 2 && y / 2 < height / 2) {
                    int c = (y / 2) * (width / 2) + x / 2;
                    byte u = (byte) (((-38 * r - 74 * g + 112 * b + 128) >> 8) + 128);
                    byte v = (byte) (((112 * r - 94 * g - 18 * b + 128) >> 8) + 128);
                    if (codecColorFormat == 19) {
                        buf.put(chroma + c, u);
                        buf.put(chroma + quarter + c, v);
                    } else {
                        buf.put(chroma + 2 * c, u);
                        buf.put(chroma + 2 * c + 1, v);
                    }
                }
            }
        }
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

    /**
     * The game's float samples, stored as 16-bit little-endian PCM. The buffer is circular: it
     * keeps the newest second of 44.1 kHz stereo, so samples nobody reads are dropped oldest first.
     */
    @Implementation
    public static void writeAudioData(float[] data, int dataSize) {
        synchronized (audio) {
            for (int i = 0; i < dataSize; i++) {
                int s = (int) (Math.max(-1f, Math.min(1f, data[i])) * 32767);
                audio.write(s & 0xff);
                audio.write((s >> 8) & 0xff);
            }
            if (audio.size() > AUDIO_CAPACITY) {
                byte[] all = audio.toByteArray();
                audio.reset();
                audio.write(all, all.length - AUDIO_CAPACITY, AUDIO_CAPACITY);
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

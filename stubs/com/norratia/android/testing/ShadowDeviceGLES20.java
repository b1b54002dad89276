package com.norratia.android.testing;

import android.opengl.GLES20;

import java.nio.Buffer;
import java.nio.ByteBuffer;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowGLES20;

/**
 * Stand-in for the device's GL ES 2.0 (android.opengl.GLES20) for the calls a game's frame and
 * the SDK's screenshot make, which Robolectric's ShadowGLES20 leaves as no-ops: glClearColor and
 * glClear fill the framebuffer the game draws to (the native stand-in's spoofed render target
 * while the SDK redirects the game's frames, else the current EGL surface), and glReadPixels reads
 * it back as RGBA bytes. It is not a renderer. The rest stays ShadowGLES20's.
 */
@Implements(GLES20.class)
public class ShadowDeviceGLES20 extends ShadowGLES20 {
    private static int clearColor = 0xff000000;

    @Implementation
    protected static void glClearColor(float red, float green, float blue, float alpha) {
        clearColor = channel(alpha) << 24 | channel(red) << 16 | channel(green) << 8 | channel(blue);
    }

    private static int channel(float value) {
        return Math.round(Math.max(0f, Math.min(1f, value)) * 255);
    }

    @Implementation
    protected static void glClear(int mask) {
        // Fills the whole framebuffer, ignoring the scissor box and color mask, which real glClear
        // honors.
        if ((mask & GLES20.GL_COLOR_BUFFER_BIT) == 0) {
            return;
        }
        int[] pixels = ShadowNorratiaNative.gameFramebuffer(new int[2]);
        if (pixels != null) {
            java.util.Arrays.fill(pixels, clearColor);
        }
    }

    /** Reads RGBA bytes, bottom row first as GL does; only GL_RGBA / GL_UNSIGNED_BYTE. */
    @Implementation
    protected static void glReadPixels(int x, int y, int width, int height, int format, int type, Buffer pixels) {
        int[] size = new int[2];
        int[] source = ShadowNorratiaNative.gameFramebuffer(size);
        if (source == null || format != GLES20.GL_RGBA || type != GLES20.GL_UNSIGNED_BYTE
                || !(pixels instanceof ByteBuffer)) {
            return;
        }
        ByteBuffer out = (ByteBuffer) pixels;
        int i = 0;
        for (int row = y; row < y + height; row++) {
            for (int col = x; col < x + width; col++) {
                int p = row < size[1] && col < size[0] ? source[row * size[0] + col] : 0;
                out.put(i++, (byte) (p >> 16));
                out.put(i++, (byte) (p >> 8));
                out.put(i++, (byte) p);
                out.put(i++, (byte) (p >>> 24));
            }
        }
    }
}

/*
 * Builds an offscreen OpenGL ES 2.0 framebuffer whose color attachment is a texture, plus a depth
 * renderbuffer when depth bits are requested, probing whether a 24-bit packed depth-stencil format
 * works. setup must run on a thread with a current GL context. It saves the caller's framebuffer
 * binding and active texture unit, restores them before returning, and leaves the new framebuffer
 * cleared to opaque black. Textures are made and freed through the overridable
 * createTexture/deleteTexture pair, and release deletes every nonzero handle and zeroes it. The GL
 * extension string is cached in a static field shared by all instances.
 */
package com.norratia.android.core;

import android.opengl.GLES11Ext;
import android.opengl.GLES20;

import com.norratia.android.Norratia;
import com.norratia.android.server.model.Dimensions;

class RenderTarget {
    /**
     * One-element out-parameter reused by every glGet and glGen call here; each result is copied
     * out of scratch[0] before the next call overwrites it.
     */
    private int[] scratch = new int[1];

    // Dimensions of the render target
    int width;
    int height;

    /**
     * setup resets both crop offsets to 0; nothing in this class sets them to anything else.
     */
    int cropX;
    int cropY;

    // OpenGL bindings
    int framebuffer;
    /**
     * Stays 0 unless setup runs with nonzero depthBits; release uses 0 to mean nothing to delete.
     */
    private int renderbuffer;
    /**
     * Texture handle returned by createTexture, so a subclass override decides what kind of
     * texture it is.
     */
    int texture;

    final void setup(Dimensions size, int depthBits) {
        int w = size.width;
        int h = size.height;

        cropX = 0;
        cropY = 0;
        width = w;
        height = h;

        // The caller's framebuffer binding is saved here and rebound at the end, so setup does not
        // disturb whatever was bound before.
        GLES20.glGetIntegerv(GLES20.GL_FRAMEBUFFER_BINDING, scratch, 0);
        int oldFramebuffer = scratch[0];
       
        GLES20.glGetIntegerv(GLES20.GL_ACTIVE_TEXTURE, scratch, 0);
        int oldTextureUnit = scratch[0];

        GLES20.glGenFramebuffers(1, scratch, 0);
        framebuffer = scratch[0];
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, framebuffer);
        // createTexture is called with unit 0 active. Unit 0 is reselected right after it, so the
        // bind below lands on unit 0 whatever the override left active.
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        texture = createTexture(w, h);
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texture);
        // Mip level 0 of the texture becomes the color attachment; its size is the w x h passed to
        // createTexture.
        GLES20.glFramebufferTexture2D(
            GLES20.GL_FRAMEBUFFER,
            GLES20.GL_COLOR_ATTACHMENT0,
            GLES20.GL_TEXTURE_2D,
            texture,
            0);
        // An incomplete framebuffer is only logged; setup carries on and the handle fields stay
        // set.
        if (GLES20.glCheckFramebufferStatus(GLES20.GL_FRAMEBUFFER)
            != GLES20.GL_FRAMEBUFFER_COMPLETE) {
            Norratia.Logger.error("OpenGL framebuffer generation failed\n");
        }
        if (depthBits != 0) {
            GLES20.glGenRenderbuffers(1, scratch, 0);
            renderbuffer = scratch[0];

            // Saved so the caller's renderbuffer binding can be restored once depth storage is
            // attached.
            GLES20.glGetIntegerv(GLES20.GL_RENDERBUFFER_BINDING, scratch, 0);
            int oldRenderbuffer = scratch[0];

            // Try to get a 24bit depth buffer, falling back to 16bit
            // if there are any problems setting up the buffer with 24bit.

            int bestDepthFormat = GLES20.GL_DEPTH_COMPONENT16;
            // Only exactly 24 tries the packed format; any other nonzero value, e.g. 16 or 32,
            // keeps GL_DEPTH_COMPONENT16.
            if (depthBits == 24) {
                boolean use24bitDepthBuffer;
                // First check OES_depth24 extension
                if (extensions == null) { 
                    // Queried once on the first 24-bit request and then reused by every instance;
                    // the match is a plain substring test.
                    extensions = GLES20.glGetString(GLES20.GL_EXTENSIONS);
                }
                use24bitDepthBuffer = extensions.contains("GL_OES_depth24");

                // Next, actually test out a small FBO with a 24bit depth buffer.
                if (use24bitDepthBuffer) {
                    // The probe builds a throwaway 16x16 framebuffer with a packed depth-stencil
                    // renderbuffer and clears it.
                    int testingFBO;
                    int testingRBO;

                    GLES20.glGenFramebuffers(1, scratch, 0);
                    testingFBO = scratch[0];
                    GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, testingFBO);

                    GLES20.glGenRenderbuffers(1, scratch, 0);
                    testingRBO = scratch[0];
                    GLES20.glBindRenderbuffer(GLES20.GL_RENDERBUFFER, testingRBO);

                    GLES20.glRenderbufferStorage(
                        GLES20.GL_RENDERBUFFER, GLES11Ext.GL_DEPTH24_STENCIL8_OES, 16, 16);

                    GLES20.glFramebufferRenderbuffer(
                        GLES20.GL_FRAMEBUFFER,
                        GLES20.GL_DEPTH_ATTACHMENT,
                        GLES20.GL_RENDERBUFFER,
                        testingRBO);

                    // glGetError also returns an error flag left by any earlier call in setup, and
                    // such an error likewise forces the 16-bit fallback.
                    GLES20.glClear(GLES20.GL_DEPTH_BUFFER_BIT);
                    if (GLES20.glGetError() != GLES20.GL_NO_ERROR) {
                        // Attempt to create 24bit depth buffer gave error, revert to
                        // default of 16bit.
                        Norratia.Logger.info("Attempt to create 24-bit depth buffer gave error, reverting to 16-bit.");
                        use24bitDepthBuffer = false;
                    }

                    // Clean up the testing framebuffer and renderbuffer that we created
                    scratch[0] = testingFBO;
                    // Deleting the bound probe framebuffer reverts the binding to 0, which is why
                    // the real framebuffer is rebound before depth storage is attached.
                    GLES20.glDeleteFramebuffers(1, scratch, 0);

                    scratch[0] = testingRBO;
                    GLES20.glDeleteRenderbuffers(1, scratch, 0);
                }

                if (use24bitDepthBuffer) {
                    Norratia.Logger.info("Using 24-bit depth buffer.");
                    bestDepthFormat = GLES11Ext.GL_DEPTH24_STENCIL8_OES;
                }
            }

            GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, framebuffer);
            GLES20.glBindRenderbuffer(GLES20.GL_RENDERBUFFER, renderbuffer);
            // Depth storage matches the full color size, e.g. 1280x720 for a 1280x720 target.
            GLES20.glRenderbufferStorage(
                GLES20.GL_RENDERBUFFER, bestDepthFormat, w, h);
            GLES20.glFramebufferRenderbuffer(
                GLES20.GL_FRAMEBUFFER,
                GLES20.GL_DEPTH_ATTACHMENT,
                GLES20.GL_RENDERBUFFER,
                renderbuffer);
            GLES20.glBindRenderbuffer(GLES20.GL_RENDERBUFFER, oldRenderbuffer);
        }
        // Errors are only logged; setup neither throws nor frees the objects it made.
        int errorCode = GLES20.glGetError();
        if (errorCode != GLES20.GL_NO_ERROR) {
            Norratia.Logger.error("Creating framebuffer: glError = " + errorCode);
        }

        // The clear color is left set to opaque black. The clear hits the new framebuffer because
        // it is still bound at this point.
        GLES20.glClearColor(0.0f, 0.0f, 0.0f, 1.0f);
        if (depthBits != 0) {
            GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT);
        }
        else {
            GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
        }
        // Restores the state saved at the start.
        GLES20.glActiveTexture(oldTextureUnit);
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, oldFramebuffer);
    }

    /**
     * Makes an RGBA, 8-bit-per-channel texture of the given size with linear filtering and
     * clamp-to-edge wrapping, and returns its handle with GL_TEXTURE_2D unbound on unit 0.
     */
    protected int createTexture(int width, int height) {
        GLES20.glGenTextures(1, scratch, 0);
        int texture = scratch[0];
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texture);

        int[] scratchMinFilter = new int[1];
        int[] scratchMagFilter = new int[1];
        int[] scratchWrapS = new int[1];
        int[] scratchWrapT = new int[1];

        // Each parameter is read first and written only if it differs. For a fresh texture the GL
        // defaults are NEAREST_MIPMAP_LINEAR min filter, LINEAR mag filter and REPEAT wrap, so min
        // filter and both wraps get set.
        GLES20.glGetTexParameteriv(
            GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, scratchMinFilter, 0);

        if (scratchMinFilter[0] != GLES20.GL_LINEAR) {
            GLES20.glTexParameteri(
                GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
        }

        GLES20.glGetTexParameteriv(
            GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, scratchMagFilter, 0);

        if (scratchMagFilter[0] != GLES20.GL_LINEAR) {
            GLES20.glTexParameteri(
                GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
        }

        GLES20.glGetTexParameteriv(
            GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, scratchWrapS, 0);

        if (scratchWrapS[0] != GLES20.GL_CLAMP_TO_EDGE) {
            GLES20.glTexParameteri(
                GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
        }

        GLES20.glGetTexParameteriv(
            GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, scratchWrapT, 0);

        if (scratchWrapT[0] != GLES20.GL_CLAMP_TO_EDGE) {
            GLES20.glTexParameteri(
                GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
        }

        // Storage is allocated with null data, so the texels are undefined until something renders
        // into the framebuffer.
        GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGBA, width, height, 0,
            GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, null);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);

        if (scratchWrapT[0] != GLES20.GL_CLAMP_TO_EDGE) {
            GLES20.glTexParameteri(
                GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, scratchWrapT[0]);
        }

        if (scratchWrapS[0] != GLES20.GL_CLAMP_TO_EDGE) {
            GLES20.glTexParameteri(
                GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, scratchWrapS[0]);
        }

        if (scratchMagFilter[0] != GLES20.GL_LINEAR) {
            GLES20.glTexParameteri(
                GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, scratchMagFilter[0]);
        }

        if (scratchMinFilter[0] != GLES20.GL_LINEAR) {
            GLES20.glTexParameteri(
                GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, scratchMinFilter[0]);
        }

        return texture;
    }

    /**
     * Base counterpart of createTexture; subclasses that override one override the other to match.
     */
    protected void deleteTexture(int texture) {
        GLES20.glDeleteTextures(1, new int[] {texture}, 0);
    }

    /**
     * Deletes each object whose handle is nonzero and zeroes the handle, so a second call does
     * nothing. Width, height and crop fields are left as they are, and unit 0 stays active
     * afterwards.
     */
    final void release() {
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        if (framebuffer != 0) {
            GLES20.glDeleteFramebuffers(1, new int[] {framebuffer}, 0);
            framebuffer = 0;
        }
        if (renderbuffer != 0) {
            GLES20.glDeleteRenderbuffers(1, new int[] {renderbuffer}, 0);
            renderbuffer = 0;
        }
        if (texture != 0) {
            deleteTexture(texture);
            texture = 0;
        }
    }

    /**
     * Null until the first 24-bit depth request; then holds the GL_EXTENSIONS string for the whole
     * process.
     */
    private static String extensions;
}

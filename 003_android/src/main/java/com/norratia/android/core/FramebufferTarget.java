/*
 * Wraps an OpenGL ES offscreen render target. init creates a framebuffer object with a color
 * texture of the requested size and, when depth bits are requested, a depth renderbuffer. It then
 * clears the target and restores the caller's framebuffer and active texture unit. Texture
 * creation and deletion are overridable hooks, so subclasses can back the color attachment
 * differently. release frees each created object and zeroes its handle, and every method needs a
 * current GL context on the calling thread.
 */
package com.norratia.android.core;

import android.opengl.GLES11Ext;
import android.opengl.GLES20;

import com.norratia.android.Norratia;

class FramebufferTarget {
    /**
     * GL object names for the framebuffer and its color texture; 0 means not created or already
     * released.
     */
    int framebuffer;
    int texture;
    int width;
    int height;
    /**
     * Both origins are reset to 0 on each init.
     */
    int originX;
    int originY;

    private int depthRenderbuffer;
    /**
     * One-element buffer shared by the GL get and gen calls; each result is copied out right away
     * because the next call overwrites it.
     */
    private int[] scratch = new int[1];

    final void init(RenderSize norratiaSize, int depthBits) {
        int width = norratiaSize.width;
        int height = norratiaSize.height;

        originX = originY = 0;
        this.width = width;
        this.height = height;


        // Saves the bound framebuffer and the active texture unit so both can be put back at the
        // end.
        NorratiaNative.glGetIntegerv(GLES20.GL_FRAMEBUFFER_BINDING, scratch, 0);
        final int oldFramebuffer = scratch[0];

        NorratiaNative.glGetIntegerv(GLES20.GL_ACTIVE_TEXTURE, scratch, 0);
        final int oldTexture = scratch[0];

        GLES20.glGenFramebuffers(1, scratch, 0);
        framebuffer = scratch[0];
        NorratiaNative.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, framebuffer);

        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        texture = createTexture(width, height);
        // createTexture can be overridden, so unit 0 is selected again before the texture is bound
        // for attachment.
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texture);
        GLES20.glFramebufferTexture2D(GLES20.GL_FRAMEBUFFER, GLES20.GL_COLOR_ATTACHMENT0,
                                      GLES20.GL_TEXTURE_2D, texture, 0);

        // Checked before any depth attachment is added; a failure is only logged and setup
        // continues.
        final int status = GLES20.glCheckFramebufferStatus(GLES20.GL_FRAMEBUFFER);
        if (status != GLES20.GL_FRAMEBUFFER_COMPLETE) {
            Norratia.NorratiaLog.error("OpenGL framebuffer generation failed\n");
        }

        if (depthBits != 0) {
            GLES20.glGenRenderbuffers(1, scratch, 0);
            depthRenderbuffer = scratch[0];
            final int[] boundRenderbuffer = new int[1];
            NorratiaNative.glGetIntegerv(GLES20.GL_RENDERBUFFER_BINDING, boundRenderbuffer, 0);
            final int oldrb = boundRenderbuffer[0];
            // Any nonzero depthBits other than 24 ends up with 16-bit depth, so 16 and 32 both
            // give GL_DEPTH_COMPONENT16.
            int format = GLES20.GL_DEPTH_COMPONENT16;
            if (depthBits == 24) {
                // The extension string is read once and cached in a static field shared by all
                // instances.
                if (extensions == null) {
                    extensions = GLES20.glGetString(GLES20.GL_EXTENSIONS);
                }
                boolean useDepth24Format = extensions.contains("GL_OES_depth24");
                // Draw to a temporary 24-bit target, to verify that
                if (useDepth24Format) {
                    // 24-bit framebuffers are supported.
                    GLES20.glGenFramebuffers(1, scratch, 0);
                    // The probe uses its own 16x16 framebuffer and renderbuffer, so a driver error
                    // leaves the real target untouched; both are deleted whether or not the clear
                    // failed.
                    int tempFbo = scratch[0];
                    NorratiaNative.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, tempFbo);

                    GLES20.glGenRenderbuffers(1, scratch, 0);
                    int temprb = scratch[0];
                    GLES20.glBindRenderbuffer(GLES20.GL_RENDERBUFFER, temprb);
                    GLES20.glRenderbufferStorage(GLES20.GL_RENDERBUFFER, GLES11Ext.GL_DEPTH24_STENCIL8_OES, 16, 16);
                    GLES20.glFramebufferRenderbuffer(GLES20.GL_FRAMEBUFFER, GLES20.GL_DEPTH_ATTACHMENT, GLES20.GL_RENDERBUFFER, temprb);
                    // Draw to the 24-bit target (on the assumption it actually works)
                    GLES20.glClear(GLES20.GL_DEPTH_BUFFER_BIT);

                    int eglError = GLES20.glGetError();
                    if (eglError != GLES20.GL_NO_ERROR) {
                        Norratia.NorratiaLog.verbose("Attempt to create 24-bit depth buffer gave error, reverting to 16-bit.");
                        useDepth24Format = false;
                    }
                    scratch[0] = tempFbo;
                    GLES20.glDeleteFramebuffers(1, scratch, 0);
                    scratch[0] = temprb;
                    GLES20.glDeleteRenderbuffers(1, scratch, 0);
                }
                // 24-bit is chosen only if the extension is listed and the probe clear raised no
                // GL error; the combined depth-stencil format is what gets allocated.
                if (useDepth24Format) {
                    Norratia.NorratiaLog.verbose("Using 24-bit depth buffer.");
                    format = GLES11Ext.GL_DEPTH24_STENCIL8_OES;
                }
            }
            // Rebinds the real framebuffer, since the temporary one was bound during the probe.
            NorratiaNative.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, framebuffer);
            GLES20.glBindRenderbuffer(GLES20.GL_RENDERBUFFER, depthRenderbuffer);
            GLES20.glRenderbufferStorage(GLES20.GL_RENDERBUFFER, format, width, height);
            GLES20.glFramebufferRenderbuffer(GLES20.GL_FRAMEBUFFER, GLES20.GL_DEPTH_ATTACHMENT,
                                             GLES20.GL_RENDERBUFFER, depthRenderbuffer);
            // Puts back the renderbuffer binding that was read before the probe.
            GLES20.glBindRenderbuffer(GLES20.GL_RENDERBUFFER, oldrb);
        }

        // Errors here are only logged; the handles stay set, so release still frees them.
        int glError = GLES20.glGetError();
        if (glError != GLES20.GL_NO_ERROR) {
            Norratia.NorratiaLog.error("Creating framebuffer: glError = " + glError);
        }

        // The new target is cleared to opaque black, and its depth too if attached, while it is
        // still bound, because the texture storage starts with undefined contents.
        GLES20.glClearColor(0, 0, 0, 1);

        if (depthBits != 0) {
            GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT);
        } else {
            GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
        }

        // Restores the state captured at the start; the clear color and the unit-0 texture binding
        // stay as set here.
        GLES20.glActiveTexture(oldTexture);
        NorratiaNative.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, oldFramebuffer);
    }

    /**
     * Default hook: makes a plain GL texture with RGBA 8-bit storage of the given size and no
     * initial data, left unbound from GL_TEXTURE_2D on return.
     */
    protected int createTexture(int width, int height) {
        GLES20.glGenTextures(1, scratch, 0);
        final int texture = scratch[0];

        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texture);
        final int[] oldfilters = new int[1];
        final int[] oldmagfilter = new int[1];
        final int[] oldwrap_s = new int[1];
        final int[] oldwrap_t = new int[1];
        GLES20.glGetTexParameteriv(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, oldfilters, 0);
        // A linear min filter is needed because the default min filter samples mipmaps, which this
        // single-level texture lacks, and that would leave it incomplete for sampling. Each
        // parameter is written only when it differs from the current value.
        if (oldfilters[0] != GLES20.GL_LINEAR) {
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
        }
        GLES20.glGetTexParameteriv(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, oldmagfilter, 0);
        if (oldmagfilter[0] != GLES20.GL_LINEAR) {
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
        }
        GLES20.glGetTexParameteriv(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, oldwrap_s, 0);
        if (oldwrap_s[0] != GLES20.GL_CLAMP_TO_EDGE) {
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
        }
        GLES20.glGetTexParameteriv(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, oldwrap_t, 0);
        if (oldwrap_t[0] != GLES20.GL_CLAMP_TO_EDGE) {
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
        }
        // Null data allocates width by height RGBA storage without uploading any pixels.
        GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGBA, width, height, 0,
                            GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, null);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
        if (oldwrap_t[0] != GLES20.GL_CLAMP_TO_EDGE) {
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, oldwrap_t[0]);
        }
        if (oldwrap_s[0] != GLES20.GL_CLAMP_TO_EDGE) {
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, oldwrap_s[0]);
        }
        if (oldmagfilter[0] != GLES20.GL_LINEAR) {
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, oldmagfilter[0]);
        }
        if (oldfilters[0] != GLES20.GL_LINEAR) {
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, oldfilters[0]);
        }
        return texture;
    }

    /**
     * Default hook paired with createTexture; a subclass that creates textures another way
     * overrides both.
     */
    protected void deleteTexture(int texture) {
        GLES20.glDeleteTextures(1, new int[]{texture}, 0);
    }

    /**
     * Each handle is freed only if it is nonzero and is then zeroed, so a second release does
     * nothing more. deleteTexture goes to the subclass hook, and unit 0 is left active.
     */
    final void release() {
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        if (framebuffer != 0) {
            GLES20.glDeleteFramebuffers(1, new int[]{framebuffer}, 0);
            framebuffer = 0;
        }
        if (depthRenderbuffer != 0) {
            GLES20.glDeleteRenderbuffers(1, new int[]{depthRenderbuffer}, 0);
            depthRenderbuffer = 0;
        }
        if (texture != 0) {
            deleteTexture(texture);
            texture = 0;
        }
    }

    /**
     * Lazily filled GL_EXTENSIONS string, null until the first 24-bit depth request.
     */
    private static String extensions;
}

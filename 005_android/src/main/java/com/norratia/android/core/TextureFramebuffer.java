/*
 * Wraps a framebuffer object with a color texture and, optionally, depth and stencil
 * renderbuffers, for off-screen rendering. initialize records the current framebuffer and texture
 * unit, binds the given framebuffer, creates and attaches the texture, attaches any depth buffer,
 * clears everything, then restores the caller's bindings. createTexture and deleteTexture are
 * hooks that subclasses replace with other texture sources. bind and makeDefault reattach the
 * texture every time because several instances can share one framebuffer name, as in the pool.
 */
package com.norratia.android.core;

import android.opengl.GLES20;

import com.norratia.android.Norratia;
import com.norratia.android.server.model.Dimensions;

class TextureFramebuffer {
    /**
     * Framebuffer name passed in by the caller; this class binds it but never deletes it.
     */
    private int framebuffer;
    /**
     * Kept only when one was given, so release frees depth storage only then.
     */
    private DepthBuffer depthBuffer;
    int texture;
    /**
     * The viewport origin is always 0,0 and its size matches the texture.
     */
    int viewportX;
    int viewportY;
    int width;
    int height;

    /**
     * Reused output slot for single-value GL queries and name generation.
     */
    private int[] scratchInts = new int[1];

    void initialize(Dimensions dims, int bufferType, int framebuffer, DepthBuffer depthBuffer) throws RecordingException {
        int error;
        int width = dims.width;
        int height = dims.height;

        this.viewportX = 0;
        this.viewportY = 0;
        this.width = dims.width;
        this.height = dims.height;

        // The current framebuffer and texture unit are saved so that initialize leaves them as it
        // found them.
        NorratiaNative.glGetIntegerv(GLES20.GL_FRAMEBUFFER_BINDING, scratchInts, 0);
        int oldFramebuffer = scratchInts[0];
        NorratiaNative.glGetIntegerv(GLES20.GL_ACTIVE_TEXTURE, scratchInts, 0);
        int oldTextureUnit = scratchInts[0];

        this.framebuffer = framebuffer;

        NorratiaNative.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, this.framebuffer);

        // Texture work is done on unit 0; the previous active unit is restored at the end.
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        this.texture = createTexture(width, height, bufferType);
        attachTexture();

        // Depth is always attached from the depth buffer, but stencil only when its renderbuffer
        // is non-zero. The renderbuffer binding is restored afterwards.
        if (depthBuffer != null) {
            this.depthBuffer = depthBuffer;
            DepthBuffer db = this.depthBuffer;
            NorratiaNative.glGetIntegerv(GLES20.GL_RENDERBUFFER_BINDING, scratchInts, 0);
            int oldRenderbuffer = scratchInts[0];
            NorratiaNative.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, framebuffer);

            GLES20.glBindRenderbuffer(GLES20.GL_RENDERBUFFER, db.depthRenderbuffer);
            GLES20.glFramebufferRenderbuffer(GLES20.GL_FRAMEBUFFER, GLES20.GL_DEPTH_ATTACHMENT,
                    GLES20.GL_RENDERBUFFER, db.depthRenderbuffer);
            if (db.stencilRenderbuffer != 0) {
                GLES20.glBindRenderbuffer(GLES20.GL_RENDERBUFFER, db.stencilRenderbuffer);
                GLES20.glFramebufferRenderbuffer(GLES20.GL_FRAMEBUFFER, GLES20.GL_STENCIL_ATTACHMENT,
                        GLES20.GL_RENDERBUFFER, db.stencilRenderbuffer);
            }
            GLES20.glBindRenderbuffer(GLES20.GL_RENDERBUFFER, oldRenderbuffer);
        }

        // GL errors here are only logged; an incomplete framebuffer has already thrown from
        // attachTexture.
        if ((error = GLES20.glGetError()) != GLES20.GL_NO_ERROR) {
            Norratia.Logger.error("Creating framebuffer: glError = " + error);
        }

        GLES20.glClearColor(0, 0, 0, 1);
        // Only attachments that exist are cleared; for example, depth 3 and stencil 0 give the
        // color and depth bits only.
        int mask = GLES20.GL_COLOR_BUFFER_BIT;
        if (depthBuffer != null) {
            if (depthBuffer.depthRenderbuffer != 0)
                mask |= GLES20.GL_DEPTH_BUFFER_BIT;
            if (depthBuffer.stencilRenderbuffer != 0)
                mask |= GLES20.GL_STENCIL_BUFFER_BIT;
        }
        GLES20.glClear(mask);

        GLES20.glActiveTexture(oldTextureUnit);
        NorratiaNative.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, oldFramebuffer);
    }

    /**
     * Reattaches the texture, because a shared framebuffer's color attachment points at whichever
     * instance attached last; throws if the result is incomplete.
     */
    void bind() throws RecordingException {
        NorratiaNative.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, this.framebuffer);
        attachTexture();
    }

    /**
     * Creates a texture of the specified size and format, suitable for use as a color buffer
     * during FBO initialization.
     */
    protected int createTexture(int width, int height, int bufferType) {
        int texture = 0;
        GLES20.glGenTextures(1, scratchInts, 0);
        texture = scratchInts[0];

        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texture);
        int[] minFilter = new int[1], magFilter = new int[1];
        int[] wrapS = new int[1], wrapT = new int[1];
        // Each parameter is read first and set only if it differs. A new texture's default
        // minification filter uses mipmaps, which this single-level texture lacks, so LINEAR is
        // needed for it to be sampled; wrapping is clamped to the edge.
        GLES20.glGetTexParameteriv(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, minFilter, 0);
        if (minFilter[0] != GLES20.GL_LINEAR)
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
        GLES20.glGetTexParameteriv(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, magFilter, 0);
        if (magFilter[0] != GLES20.GL_LINEAR)
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
        GLES20.glGetTexParameteriv(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, wrapS, 0);
        if (wrapS[0] != GLES20.GL_CLAMP_TO_EDGE)
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S,
                    GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glGetTexParameteriv(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, wrapT, 0);
        if (wrapT[0] != GLES20.GL_CLAMP_TO_EDGE)
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T,
                    GLES20.GL_CLAMP_TO_EDGE);

        int format = 0;
        int type = 0;
        // GL_RGB selects 16-bit 5-6-5 pixels, and any other value, including GL_RGBA, uses 8-bit
        // RGBA. bufferType itself is passed as the internal format.
        switch (bufferType) {
            case GLES20.GL_RGB:
                type = GLES20.GL_UNSIGNED_SHORT_5_6_5;
                format = GLES20.GL_RGB;
                break;
            case GLES20.GL_RGBA:
            default:
                type = GLES20.GL_UNSIGNED_BYTE;
                format = GLES20.GL_RGBA;
        }
        // Null data allocates storage without uploading any pixels.
        GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, bufferType, width, height, 0, format, type,
                null);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
        if (wrapT[0] != GLES20.GL_CLAMP_TO_EDGE)
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, wrapT[0]);
        if (wrapS[0] != GLES20.GL_CLAMP_TO_EDGE)
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, wrapS[0]);
        if (magFilter[0] != GLES20.GL_LINEAR)
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, magFilter[0]);
        if (minFilter[0] != GLES20.GL_LINEAR)
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, minFilter[0]);
        return texture;
    }

    /**
     * Subclasses that create textures another way override this to free them in the matching way.
     */
    protected void deleteTexture(int texture) {
        GLES20.glDeleteTextures(1, new int[] {
                texture
        }, 0);
    }

    /**
     * Connects the texture to the framebuffer's color buffer
     */
    private void attachTexture() throws RecordingException {
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texture);
        GLES20.glFramebufferTexture2D(GLES20.GL_FRAMEBUFFER, GLES20.GL_COLOR_ATTACHMENT0,
                GLES20.GL_TEXTURE_2D, texture, 0);
        // An incomplete framebuffer is logged with its status code and turned into a
        // RecordingException.
        int status = GLES20.glCheckFramebufferStatus(GLES20.GL_FRAMEBUFFER);
        if (status != GLES20.GL_FRAMEBUFFER_COMPLETE) {
            Norratia.Logger.error("OpenGL framebuffer generation failed with err = " + status + "\n");
            throw new RecordingException("Unable to connect texture to framebuffer!");
        }
    }

    /**
     * Deletes the color texture and the depth buffer.
     */
    final void release() {
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        if (depthBuffer != null)
            depthBuffer.release();
        // texture is zeroed after deletion, so a second release leaves it alone.
        if (this.texture != 0) {
            deleteTexture(texture);
            texture = 0;
        }
    }

    /**
     * Binds and reattaches like bind, then hands this framebuffer name to the native layer as the
     * default.
     */
    void makeDefault() throws RecordingException {
        NorratiaNative.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, this.framebuffer);
        attachTexture();
        NorratiaNative.setDefaultFramebuffer(framebuffer);
    }
}

package com.norratia.android;

import android.opengl.GLES20;
import com.norratia.android.server.model.Dimensions;

/**
 * A texture-backed framebuffer for off-screen rendering.  The drawn area can be
 * scaled to fit the aspect ratio of a destination size.
 */
class OffscreenSurface
{
    int     textureId;      // GL_TEXTURE_2D handle of this surface

    int     framebufferId;  // FBO containing the texture

    /**
     * Geometry of the drawable area of the offscreen texture.  This
     * may be dependent on the scaling ratio of the destination surface
     * (set during call to setup()).
     */
    int     drawWidth;
    int     drawHeight;

    /**
     * Offsets of the drawable area from the upper left of the offscreen surface.
     */
    int     offsetX;
    int     offsetY;

    private int     renderbufferId;

    // Scratch array to use with some GL functions.
    private int     tmpIds[] = new int[1];

    /**
     * Setup an offscreen surface of a particular size.  If dimensions differ
     * from the destination surface, this is reflected in the drawWidth and
     * drawHeight fields.
     *
     * @param ss Size of the rendered surface requested.
     * @param ds Size of destination surface (no scaling if this is null)
     * @param depth true if a depth buffer is necessary
     */
    final void setup(Dimensions ss, Dimensions ds, boolean depth) {
        int w = ss.width;
        int h = ss.height;

        // The drawable area of the offscreen texture is resized to fit, so that its
        // aspect ratio matches the destination.  The resized area is centered in the
        // texture; the uncovered part keeps the clear color.
        if (ds == null) {
            offsetX = 0;
            offsetY = 0;
            drawWidth = w;
            drawHeight = h;
        } else {
            // Ratios compare source to destination per axis; the larger one marks the axis that
            // gets shrunk. Example: 1280x720 into 800x600 gives ratioFS 1.2 and ratioSW 1.6, so
            // drawWidth = 1280*1.2/1.6 = 960 and offsetX = 160. A zero destination width or height
            // divides by zero.
            double ratioFS = (double) ss.height / ds.height;
            double ratioSW = (double) ss.width / ds.width;

            if (ratioFS > ratioSW) {
                // source is relatively taller
                drawWidth = ss.width;
                // The (int) cast truncates, so the drawn area can be one pixel short and the
                // centering offset rounds down.
                drawHeight = (int) ((ss.height * ratioSW) / ratioFS);
                offsetX = 0;
                offsetY = (ss.height - drawHeight) / 2;
            } else {
                drawWidth = (int) ((ss.width * ratioFS) / ratioSW);
                drawHeight = ss.height;
                offsetX = (ss.width - drawWidth) / 2;
                offsetY = 0;
            }
        }

        // The current framebuffer and active texture unit are saved so the caller's bindings are
        // intact after setup.
        GLES20.glGetIntegerv(GLES20.GL_FRAMEBUFFER_BINDING, tmpIds, 0);
        int currentFramebufferId = tmpIds[0];

        GLES20.glGetIntegerv(GLES20.GL_ACTIVE_TEXTURE, tmpIds, 0);
        int currentActiveTexture = tmpIds[0];

        // Create the framebuffer to which we will render.
        GLES20.glGenFramebuffers(1, tmpIds, 0);
        framebufferId = tmpIds[0];
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, framebufferId);
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);

        // Create the texture to use as a color attachment to the FBO.
        textureId = createTexture(w, h);
        // createTexture may leave a different unit or texture bound, so both are bound again
        // before attaching.
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureId);
        GLES20.glFramebufferTexture2D(GLES20.GL_FRAMEBUFFER, GLES20.GL_COLOR_ATTACHMENT0,
                GLES20.GL_TEXTURE_2D, textureId, 0);

        // Check that the framebuffer is complete
        if (GLES20.glCheckFramebufferStatus(GLES20.GL_FRAMEBUFFER) !=
                GLES20.GL_FRAMEBUFFER_COMPLETE) {
            // An incomplete framebuffer is only reported; setup carries on and the ids stay
            // assigned.
            System.out.println("Failure with offscreen framebuffer generation\n");
        }

        if (depth) {
            // Create a renderbuffer to use as a depth attachment to the FBO.
            GLES20.glGenRenderbuffers(1, tmpIds, 0);
            renderbufferId = tmpIds[0];
            int[] binding = new int[1];
            // The renderbuffer binding is saved and restored around the depth attachment so the
            // caller's binding is unchanged.
            GLES20.glGetIntegerv(GLES20.GL_RENDERBUFFER_BINDING, binding, 0);
            int currentRenderbufferId = binding[0];
            GLES20.glBindRenderbuffer(GLES20.GL_RENDERBUFFER, renderbufferId);
            GLES20.glRenderbufferStorage(GLES20.GL_RENDERBUFFER, GLES20.GL_DEPTH_COMPONENT16, w, h);
            GLES20.glFramebufferRenderbuffer(GLES20.GL_FRAMEBUFFER, GLES20.GL_DEPTH_ATTACHMENT,
                    GLES20.GL_RENDERBUFFER, renderbufferId);
            GLES20.glBindRenderbuffer(GLES20.GL_RENDERBUFFER, currentRenderbufferId);
        }

        // Clearing here gives the letterbox margins outside the drawn area their black color.
        GLES20.glClearColor(0.0f, 0.0f, 0.0f, 1.0f);
        if (depth) {
            GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT|GLES20.GL_DEPTH_BUFFER_BIT);
        } else {
            GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
        }

        int e;
        if ((e = GLES20.glGetError()) != GLES20.GL_NO_ERROR) {
            Norratia.Logger.verbose("Creating framebuffer: glError = " + e);
        }

        // Restore bindings
        GLES20.glActiveTexture(currentActiveTexture);
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, currentFramebufferId);
    }

    /**
     * Creates an RGBA texture of w x h with linear filtering and edge clamping. Subclasses may
     * override this to supply the texture another way.
     */
    protected int createTexture(int w, int h) {
        // Create texture for use with the FBO
        GLES20.glGenTextures(1, tmpIds, 0);
        int id = tmpIds[0];
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, id);

        int[] minFilter = new int[1];
        int[] magFilter = new int[1];
        int[] wrapS = new int[1];
        int[] wrapT = new int[1];

        // Each parameter is read first so it can be written back afterwards; only values that
        // differ from the wanted one are touched.
        GLES20.glGetTexParameteriv ( GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, minFilter, 0);
        if(minFilter[0] != GLES20.GL_LINEAR) {
            GLES20.glTexParameteri (GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
        }

        GLES20.glGetTexParameteriv ( GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, magFilter, 0);
        if(magFilter[0] != GLES20.GL_LINEAR) {
            GLES20.glTexParameteri (GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
        }

        GLES20.glGetTexParameteriv ( GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, wrapS, 0);
        if(wrapS[0] != GLES20.GL_CLAMP_TO_EDGE) {
            GLES20.glTexParameteri (GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
        }

        GLES20.glGetTexParameteriv (GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, wrapT,  0);
        if(wrapT[0] != GLES20.GL_CLAMP_TO_EDGE) {
            GLES20.glTexParameteri (GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
        }

        GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGBA, w, h, 0,
                GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, null);

        // After unbinding, texture 0 is bound, so the write-back calls below act on texture 0, not
        // on the new texture.
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);

        // Write the previous parameter values back once texture 0 is bound again.
        if(wrapT[0] != GLES20.GL_CLAMP_TO_EDGE) {
            GLES20.glTexParameteri (GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, wrapT[0]);
        }
        if(wrapS[0] != GLES20.GL_CLAMP_TO_EDGE) {
            GLES20.glTexParameteri (GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, wrapS[0]);
        }
        if(magFilter[0] != GLES20.GL_LINEAR) {
            GLES20.glTexParameteri (GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, magFilter[0]);
        }
        if(minFilter[0] != GLES20.GL_LINEAR) {
            GLES20.glTexParameteri (GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, minFilter[0]);
        }

        return id;
    }

    /**
     * Each id is zeroed after deletion, so calling this twice deletes nothing more.
     */
    final void release() {
        if (framebufferId != 0) {
            GLES20.glDeleteFramebuffers(1, new int[]{framebufferId}, 0);
            framebufferId = 0;
        }
        if (renderbufferId != 0) {
            GLES20.glDeleteRenderbuffers(1, new int[]{renderbufferId}, 0);
            renderbufferId = 0;
        }
        if (textureId != 0) {
            GLES20.glDeleteTextures(1, new int[]{textureId}, 0);
            textureId = 0;
        }
    }
}

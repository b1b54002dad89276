/*
 * Owns an offscreen OpenGL framebuffer with a color texture. When depth bits are requested, it
 * also gets a depth renderbuffer and possibly stencil storage. setup builds all of it at the given
 * size, checks 24-bit depth support before using it, and clears the result. It then gives back the
 * caller's framebuffer and active texture unit. release deletes what setup recorded, and texture
 * creation and deletion can be overridden so a subclass can supply the color storage another way.
 */
package com.norratia.android.core;

import android.opengl.GLES20;

import com.norratia.android.Norratia;

class RenderTarget
{
    /**
     * Single-int buffer reused for handle generation and integer queries in setup and
     * createTexture.
     */
    private int[]   scratch;
    /**
     * Volatile so a write on one thread is seen by readers on other threads; it starts true.
     */
    volatile boolean ready;

    /**
     * GL handle; zero means not created or already released, which release relies on.
     */
    int texture;
    private int renderbuffer;
    int framebuffer;
    int width;
    int height;

    /**
     * View offsets, reset to 0 by setup.
     */
    int viewX;
    int viewY;

    /* Wraps an OpenGL framebuffer, optionally with a depth/stencil
       renderbuffer attached. */

    private static String extensions;

    RenderTarget()
    {
        ready = true;
        scratch = new int[1];
    }

    /**
     * Must run with a GL context current; the width and height from vp also size any depth and
     * stencil storage.
     */
    final void setup(Dimensions vp, RenderConfig config)
    {
        int width = vp.width;
        int height = vp.height;

        viewX = 0;
        viewY = 0;

        this.width = width;
        this.height = height;

        NorratiaNative.glGetIntegerv(GLES20.GL_FRAMEBUFFER_BINDING, scratch, 0);
        // The caller's framebuffer and active unit are saved so the end of setup can put them
        // back.
        int ofbo = scratch[0];

        NorratiaNative.glGetIntegerv(GLES20.GL_ACTIVE_TEXTURE, scratch, 0);
        int oat = scratch[0];

        GLES20.glGenFramebuffers(1, scratch, 0);
        framebuffer = scratch[0];
        
        NorratiaNative.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, framebuffer);
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        texture = createTexture(width, height, config);

        // Unit 0 is selected again after createTexture so the binding below goes to unit 0
        // whatever createTexture left active.
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texture);
        GLES20.glFramebufferTexture2D(GLES20.GL_FRAMEBUFFER, GLES20.GL_COLOR_ATTACHMENT0,
            GLES20.GL_TEXTURE_2D, texture, 0);

        // An incomplete framebuffer is only logged, and setup carries on.
        if(GLES20.glCheckFramebufferStatus(GLES20.GL_FRAMEBUFFER) !=
            GLES20.GL_FRAMEBUFFER_COMPLETE)
        {
            Norratia.Logger.error("OpenGL framebuffer generation failed\n");
        }

        // Example: depthBits 16 with stencilBits 8 attaches a 16-bit depth renderbuffer plus a
        // separate 8-bit stencil renderbuffer; any stencilBits other than 8 adds no stencil.
        if(config.depthBits != 0)
        {
            GLES20.glGenRenderbuffers(1, scratch, 0);
            renderbuffer = scratch[0];

            int fbo  = framebuffer;
            int rbuf = renderbuffer;
            RenderConfig config2 = config;
            int w = width;
            int h = height;

            int[] oldrb = new int[1];
            NorratiaNative.glGetIntegerv(GLES20.GL_RENDERBUFFER_BINDING, oldrb, 0);       
            int storagemode = GLES20.GL_DEPTH_COMPONENT16;
            // The packed format is used only when exactly 24 bits are asked for and the check
            // passes; any other nonzero depthBits, such as 16 or 32, gets 16-bit depth.
            if(config2.depthBits == 24 && hasDepth24Support())
            {
                Norratia.Logger.info("Using 24-bit depth buffer.");
                storagemode = 35056; // GL_DEPTH24_STENCIL8_OES
            }

            // hasDepth24Support binds and deletes its own temporary framebuffer and renderbuffer,
            // so the target's framebuffer and renderbuffer are bound again here before storage is
            // allocated.
            NorratiaNative.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, fbo);
            GLES20.glBindRenderbuffer(GLES20.GL_RENDERBUFFER, rbuf);
            GLES20.glRenderbufferStorage(GLES20.GL_RENDERBUFFER, storagemode, w, h);
            GLES20.glFramebufferRenderbuffer(GLES20.GL_FRAMEBUFFER, 
                GLES20.GL_DEPTH_ATTACHMENT, GLES20.GL_RENDERBUFFER, rbuf);
            /* A packed 24-bit depth/stencil renderbuffer also serves as the
               stencil attachment; otherwise a separate stencil buffer is made. */
            if(storagemode == 35056 && config2.stencilBits == 8)
            {
                GLES20.glFramebufferRenderbuffer(GLES20.GL_FRAMEBUFFER,
                GLES20.GL_STENCIL_ATTACHMENT, GLES20.GL_RENDERBUFFER, rbuf);
            }
            else if(config2.stencilBits == 8)
            {
                int[] buffer = new int[1];
                GLES20.glGenRenderbuffers(1, buffer, 0);
                GLES20.glBindRenderbuffer(GLES20.GL_RENDERBUFFER, buffer[0]);
                GLES20.glRenderbufferStorage(GLES20.GL_RENDERBUFFER, GLES20.GL_STENCIL_INDEX8, w, h);
                GLES20.glFramebufferRenderbuffer(GLES20.GL_FRAMEBUFFER, 
                    GLES20.GL_STENCIL_ATTACHMENT, GLES20.GL_RENDERBUFFER, buffer[0]);
            }

            // Restores the renderbuffer binding read before this block.
            GLES20.glBindRenderbuffer(GLES20.GL_RENDERBUFFER, oldrb[0]);
        }

        int i;
        // glGetError reports one pending error code, which may come from any call since errors
        // were last read.
        if((i = GLES20.glGetError()) != 0) 
        {
            Norratia.Logger.error("Creating framebuffer: glError = " + i);
        }

        // The new target is cleared to opaque black, with depth cleared too when it has depth,
        // while its framebuffer is still bound.
        GLES20.glClearColor(0.0f,0.0f,0.0f,1.0f);
        if(config.depthBits != 0) 
        {
        	GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT);
        }
        else 
        {
        	GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
        }

        // Reinstates the caller's active unit and framebuffer saved at the start.
        GLES20.glActiveTexture(oat);
        NorratiaNative.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, ofbo);
    }

    /**
     * Checks for the GL_OES_depth24 extension, then confirms it by allocating a 16x16 packed
     * depth/stencil renderbuffer on a temporary framebuffer and clearing depth; any GL error then
     * makes it return false. Deleting the bound temporaries leaves framebuffer and renderbuffer
     * unbound, so the caller must rebind.
     */
    private static boolean hasDepth24Support()
    {
        // see if there's 24-bit depth support
        if(extensions == null)
            extensions = GLES20.glGetString(GLES20.GL_EXTENSIONS);

        boolean support24 = extensions.contains("GL_OES_depth24");

        int frame;
        int rbuf;
        int[] buffer = new int[1];
        if(support24)
        {
            GLES20.glGenFramebuffers(1, buffer, 0);
            frame = buffer[0];

            NorratiaNative.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, frame);

            GLES20.glGenRenderbuffers(1, buffer, 0);
            rbuf = buffer[0];

            GLES20.glBindRenderbuffer(GLES20.GL_RENDERBUFFER, rbuf);

            GLES20.glRenderbufferStorage(GLES20.GL_RENDERBUFFER,
                35056, 16, 16); // GL_DEPTH24_STENCIL8_OES

            GLES20.glFramebufferRenderbuffer(GLES20.GL_FRAMEBUFFER, GLES20.GL_DEPTH_ATTACHMENT,
                GLES20.GL_RENDERBUFFER, rbuf);

            GLES20.glClear(GLES20.GL_DEPTH_BUFFER_BIT);

            int i;

            if((i = GLES20.glGetError()) != 0)
            {
                Norratia.Logger.info("Attempt to create 24-bit depth buffer " +
                    "gave error, reverting to 16-bit." );
                support24 = false;
            }
            buffer[0] = frame;
            GLES20.glDeleteFramebuffers(1, buffer, 0);
            buffer[0] = rbuf;
            GLES20.glDeleteRenderbuffers(1, buffer, 0);
        }
        return support24;
    }

    /**
     * Creates a texture of the given size with no pixel data, linear filtering and edge clamping;
     * in OpenGL ES 2.0 that lets a texture of any width and height be sampled without mipmaps.
     */
    protected int createTexture(int width, int height, RenderConfig config)
    {
        GLES20.glGenTextures(1, scratch, 0);
    	int tex = scratch[0];
    	
    	GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, tex);

        int[] tex_min = new int[1];
        int[] tex_mag = new int[1];
        int[] tex_wraps = new int[1];
        int[] tex_wrapt = new int[1];
        // Each parameter is read from the new texture and set only when it differs; the values
        // read are kept for the writes after unbinding.
        GLES20.glGetTexParameteriv(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, tex_min, 0);
        if(tex_min[0] != GLES20.GL_LINEAR)
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);

        GLES20.glGetTexParameteriv(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, tex_mag, 0);
        if(tex_mag[0] != GLES20.GL_LINEAR)
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);

        GLES20.glGetTexParameteriv(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, tex_wraps, 0);
        if(tex_wraps[0] != GLES20.GL_CLAMP_TO_EDGE)
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);

        GLES20.glGetTexParameteriv(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, tex_wrapt, 0);
        if(tex_wrapt[0] != GLES20.GL_CLAMP_TO_EDGE)
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);

        int format = GLES20.GL_RGBA;
        int type   = GLES20.GL_UNSIGNED_BYTE;
        // GL_RGB storage is given 5-6-5 packed shorts as source type; any other internal format is
        // given RGBA unsigned bytes.
        if(config.internalFormat == GLES20.GL_RGB)
        {
            format = GLES20.GL_RGB;
            type   = GLES20.GL_UNSIGNED_SHORT_5_6_5;
        }
        // Passing null allocates storage with undefined contents; setup's clear fills it
        // afterwards.
        GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, config.internalFormat, 
            width, height, 0, format, type, null);

        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);

        // With texture 0 now bound, these writes go to the default texture object, so the new
        // texture keeps linear filtering and edge clamping.
        if(tex_wrapt[0] != GLES20.GL_CLAMP_TO_EDGE)
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, tex_wrapt[0]);

        if(tex_wraps[0] != GLES20.GL_CLAMP_TO_EDGE)
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, tex_wraps[0]);

        if(tex_mag[0] != GLES20.GL_LINEAR)
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, tex_mag[0]);

        if(tex_min[0] != GLES20.GL_LINEAR)
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, tex_min[0]);
        
        return tex;
    }

    /**
     * Frees a texture made by createTexture; a subclass overrides the two methods together.
     */
    protected void deleteTexture(int texture)
    {
        int[] buffer = new int[1];
        buffer[0] = texture;
        GLES20.glDeleteTextures(1, buffer, 0);
    }

    /**
     * Deletes the framebuffer, depth renderbuffer and texture; each handle is zeroed, so a second
     * call does nothing.
     */
    final void release()
    {
        // Delete, update containers.
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);

        if(framebuffer != 0)
        {
            int[] buffers = new int[1];
            buffers[0] = framebuffer;

            GLES20.glDeleteFramebuffers(1, buffers, 0);
            framebuffer = 0;
        }

        if(renderbuffer != 0)
        {
            int[] buffers = new int[1];
            buffers[0] = renderbuffer;

            GLES20.glDeleteRenderbuffers(1, buffers, 0);
            renderbuffer = 0;
        }

        if(texture != 0)
        {
            deleteTexture(texture);
            texture = 0;
        }
    }
}

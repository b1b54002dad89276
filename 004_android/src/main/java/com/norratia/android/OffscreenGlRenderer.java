/*
 * Keeps a ring of two offscreen framebuffers, each with an RGBA texture as its color attachment
 * and a 16-bit depth renderbuffer, all sized to the current EGL draw surface. bindNext first calls
 * refreshSurfaceInfo, which queries the EGL surface and, when the context or size differs from
 * what initGl last recorded, rebuilds the quad program, buffers and framebuffers. It then advances
 * the write slot, binds that slot's framebuffer and marks the slot in use. acquire hands out the
 * marked slot at the read index as a packet. draw renders a chosen slot's texture as a full-screen
 * quad into whatever framebuffer is bound, optionally saving and restoring the GL state it
 * changes.
 */
package com.norratia.android;

import android.opengl.EGL14;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;
import android.opengl.EGLSurface;
import android.opengl.GLES20;

import java.nio.ByteBuffer;
import java.nio.FloatBuffer;

/**
 * Renders into a ring of offscreen framebuffers and draws their textures
 * back onto the currently bound target on demand.
 */
final class OffscreenGlRenderer {
    /**
     * Number of ring slots; the three id arrays and the in-use flags are sized from this value
     * when the object is built.
     */
    private int bufferCount = 2;
    /**
     * Framebuffer names, one per slot. They are zero before the first initGl and after release.
     */
    private int[] framebufferIds = new int[bufferCount];
    /**
     * Color textures, one per slot. Each is attached as color attachment 0 of the framebuffer with
     * the same index, and draw samples from these.
     */
    private int[] textureIds = new int[bufferCount];
    /**
     * Depth renderbuffers, one per slot, attached as the depth attachment of the framebuffer with
     * the same index.
     */
    private int[] renderbufferIds = new int[bufferCount];
    /**
     * Linked quad program built by initGl; zero after release.
     */
    private int program;
    private int vertexShader;
    private int fragmentShader;
    /**
     * Slot most recently bound by bindNext; drawCurrent draws this slot.
     */
    private int writeIndex;
    /**
     * Next slot acquire examines; acquire returns null once this catches up with writeIndex.
     */
    private int readIndex;
    /**
     * Framebuffer name last bound by bindNext; zero after reset until the next bindNext.
     */
    private int currentFramebuffer;
    /**
     * Per-slot flags: bindNext sets them, and acquire and reset clear them.
     */
    private boolean[] slotInUse;
    /**
     * Surface width, height and context hash recorded by initGl; refreshSurfaceInfo compares fresh
     * queries against these.
     */
    private EglSurfaceInfo surfaceInfo;
    /**
     * Set at the end of initGl and cleared by release. On a resize within the same context,
     * refreshSurfaceInfo calls release before rebuilding only when this is set.
     */
    private boolean dirty;
    /**
     * Vertex and index buffer names for the quad, created in initGl and deleted by release when
     * non-zero.
     */
    private int vertexBuffer;
    private int indexBuffer;
    /**
     * Uniform locations looked up once per initGl while the new program is current; draw uses them
     * directly.
     */
    private int textureUniform;
    private int matrixUniform;
    /**
     * Attribute index bound to a_position before linking, chosen as the highest index the
     * implementation allows.
     */
    private int positionAttrib;

    /**
     * Allocates the in-use flags and clears the ring through reset. No GL call is made here, so no
     * context has to be current yet.
     */
    OffscreenGlRenderer(int videoFrameRate) {
        slotInUse = new boolean[bufferCount];
        reset();
    }

    /**
     * Empties the ring by putting both indices back to slot 0 and clearing every in-use flag. GL
     * objects are left untouched, so the textures keep whatever they last held.
     */
    final void reset() {
        writeIndex = 0;
        readIndex = 0;
        currentFramebuffer = 0;
        for (int i = 0; i < bufferCount; i++) {
            slotInUse[i] = false;
        }
    }

    /**
     * Returns null when readIndex equals writeIndex, or when the slot at readIndex is not marked.
     * In that second case readIndex still advances, so the unmarked slot is skipped rather than
     * retried.
     */
    final EncodedPacket acquire() {
        EncodedPacket pkt = null;

        // Equal indices mean nothing is pending, which is also the state right after reset.
        if (readIndex == writeIndex)
            return null;

        // Clearing the flag ensures a slot marked by one bindNext call is handed out at most once.
        if (slotInUse[readIndex]) {
            pkt = new EncodedPacket(this, readIndex);
            slotInUse[readIndex] = false;
        }

        // Move read pointer forward.
        readIndex = (readIndex + 1) % bufferCount;
        return pkt;
    }

    /**
     * Zero until the first bindNext after construction or reset.
     */
    final int getCurrentFramebuffer() {
        return currentFramebuffer;
    }

    /**
     * Move onto the next frame buffer and bind it.
     */
    final void bindNext() {
        // The surface check comes first, so that when initGl rebuilds, the framebuffer name read
        // below is a newly generated one.
        refreshSurfaceInfo();

        // With two slots the write index alternates 0, 1, 0, and so on. After reset, the first
        // call binds slot 1, not slot 0.
        writeIndex = (writeIndex + 1) % bufferCount;
        currentFramebuffer = framebufferIds[writeIndex];
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, currentFramebuffer);
        
        // Mark as in use.
        slotInUse[writeIndex] = true;
    }

    /**
     * Fills the given info with the width and height of the EGL draw surface and the hash code of
     * the context, both as current on the calling thread.
     */
    private static void querySurface(EglSurfaceInfo dump) {
        EGLDisplay disp = EGL14.eglGetCurrentDisplay();
        EGLSurface surf = EGL14.eglGetCurrentSurface(EGL14.EGL_DRAW);
        EGLContext cntx = EGL14.eglGetCurrentContext();
        // Both queries share one array: element 0 receives the width and element 1 the height.
        int width[] = { 0, 0 };
        EGL14.eglQuerySurface(disp, surf, EGL14.EGL_WIDTH, width, 0);
        EGL14.eglQuerySurface(disp, surf, EGL14.EGL_HEIGHT, width, 1);
        dump.width = width[0];
        dump.height = width[1];
        // Only the context's hash is kept, so a context change is detected by comparing hash
        // codes.
        dump.contextHash = cntx.hashCode();
    }

    /**
     * Detect changes in EGL surface and rebuild the GL resources when the
     * context or the surface size changed.
     * @return the current surface information, marked as changed when the
     *         resources were rebuilt
     */
    final EglSurfaceInfo refreshSurfaceInfo() {
        // A fresh info is queried and returned on every call. The stored surfaceInfo is updated
        // only inside initGl.
        EglSurfaceInfo newSurfInfo = new EglSurfaceInfo();
        querySurface(newSurfInfo);

        // First time?
        if (surfaceInfo == null) {
            surfaceInfo = new EglSurfaceInfo();
        }

        // Example: same context and a surface grown from 720x1280 to 1080x1920 gives
        // switchedContext false and resized true. The existing resources are then released if
        // dirty is set, and then rebuilt. A different context goes straight to initGl without
        // calling release.
        boolean switchedContext = newSurfInfo.contextHash != surfaceInfo.contextHash;
        boolean resized = (newSurfInfo.width != surfaceInfo.width) ||
                (newSurfInfo.height != surfaceInfo.height);

        if (!switchedContext) {
            if (!resized) {
                // Same context and same size: nothing is rebuilt, and the returned info is not
                // marked changed.
                return newSurfInfo;
            } else if (dirty) {
                release();
            }
        }

        // Reached on a context switch or a resize. initGl queries the surface again into
        // surfaceInfo, so the stored info matches these dimensions.
        initGl(newSurfInfo.width, newSurfInfo.height);
        // Tells the caller that the slot textures were reallocated at the new size.
        newSurfInfo.changed = true;
        return newSurfInfo;
    }

    /**
     * Builds the quad program and its vertex and index buffers, then each slot's texture, depth
     * renderbuffer and framebuffer at width x height. The work is bracketed by saveState and
     * restoreState so the caller's framebuffer, viewport and bindings come back. A GL context must
     * be current on this thread.
     */
    final void initGl(int width, int height) {
        // Texture coordinates come from the position as 0.5*(xy+1): corner (-1,-1) maps to (0,0)
        // and (1,1) maps to (1,1). No separate texture-coordinate attribute is needed.
        final String shaderVertexSource =
                "                                               \n" +
                "attribute vec4 a_position;                      \n" +
                "uniform mat4 u_matrix;                          \n" +
                "\n" +
                "\n" +
                "#ifdef GL_ES                                    \n" +
                "varying mediump vec2 v_texCoord;                \n" +
                "#else                                           \n" +
                "varying vec2 v_texCoord;                        \n" +
                "#endif                                          \n" +
                "\n" +
                "void main()                                     \n" +
                "{                                               \n" +
                "\tgl_Position = u_matrix * a_position;        \n" +
                "\tv_texCoord =                                \n" +
                "\t\t0.5*(a_position.xy+vec2(1.0, 1.0));     \n" +
                "}                                              \n";

        // Samples the texture and forces alpha to 1.0, so the drawn quad is opaque whatever alpha
        // the offscreen texture holds. Under GL ES, low precision is used for floats.
        final String shaderFragmentSource =
                "\t\t\t\t\t\t\t\t\t\t\t\t\t\t\n" +
                "#ifdef GL_ES\t\t\t\t\t\t\t\t\t\t\t\n" +
                "precision lowp float;\t\t\t\t\t\t\t\t\t\n" +
                "#endif\t\t\t\t\t\t\t\t\t\t\t\t\t\n" +
                "\n" +
                "varying vec2 v_texCoord;\t\t\t\t\t\t\t\t\n" +
                "uniform sampler2D u_texture;\t\t\t\t\t\t\t\n" +
                "\n" +
                "void main()\t\t\t\t\t\t\t\t\t\t    \n" +
                "{\t\t\t\t\t\t\t\t\t\t\t\t\t\t\n" +
                "   gl_FragColor = vec4( texture2D(u_texture, \t\t\t\n" +
                "\t    v_texCoord).xyz, 1.0 );\t\t\t\t\t\t\t\n" +
                "}\t\t\t\t\t\t\t\t\t\t\t\t\t\t\n";

        
        // ================================================================
        // Get current EGL surface size.
        if (surfaceInfo == null)
            surfaceInfo = new EglSurfaceInfo();
        // The size and context hash recorded here are what later refreshSurfaceInfo calls compare
        // against.
        querySurface(surfaceInfo);

        // ================================================================
        // Step 1. Save current GL state.
        GlState oldState = saveState(0);

        // ================================================================
        // Step 2. Create the Shader Program
        final int vertex[] = { 0 };

        // The program object is created even if a shader then fails to compile. In that case
        // nothing is attached or linked, and only the framebuffers below are built.
        program = GLES20.glCreateProgram();

        // compileShader returns zero on failure, which skips everything up to framebuffer
        // creation.
        vertexShader = compileShader(GLES20.GL_VERTEX_SHADER, shaderVertexSource);
        if (vertexShader != 0) {
            fragmentShader = compileShader(GLES20.GL_FRAGMENT_SHADER, shaderFragmentSource);
            if (fragmentShader != 0) {
                GLES20.glAttachShader(program, vertexShader);
                GLES20.glAttachShader(program, fragmentShader);

                // Once we link the program, we can reference shader attributes by unique
                // index.
                int maxAttribs[] = { 0 };
                GLES20.glGetIntegerv(GLES20.GL_MAX_VERTEX_ATTRIBS, maxAttribs, 0);
                // The location must be bound before glLinkProgram to take effect. Example: with 16
                // vertex attributes allowed, a_position gets index 15.
                positionAttrib = maxAttribs[0] - 1;
                GLES20.glBindAttribLocation(program, positionAttrib, "a_position");

                // Link program
                GLES20.glLinkProgram(program);
                // The vertex array serves only as the output slot for the status queries.
                GLES20.glGetProgramiv(program, GLES20.GL_LINK_STATUS, vertex, 0);
                // A link failure is only logged; the shaders are still deleted and the uniforms
                // and buffers still set up below.
                if (vertex[0] != GLES20.GL_TRUE) {
                    System.out.println("Shader link failure.\n");
                    String info = GLES20.glGetProgramInfoLog(program);
                    System.out.println(info+ "\n");
                } else {
                    GLES20.glGetProgramiv(program, GLES20.GL_VALIDATE_STATUS, vertex, 0);
                    if (vertex[0] != GLES20.GL_TRUE) {
                        // non-fatal
                    }
                }

                // Attached shaders may be deleted at once; GL frees them when the program is
                // deleted, so release only deletes the program.
                if (vertexShader != 0) {
                    GLES20.glDeleteShader(vertexShader);
                    vertexShader = 0;
                }
                if (fragmentShader != 0) {
                    GLES20.glDeleteShader(fragmentShader);
                    fragmentShader = 0;
                }

                // Save current program.
                int oldProg[] = { 0 };
                // The new program is made current only to look up its uniform locations; the
                // previous program is put back afterwards.
                GLES20.glGetIntegerv(GLES20.GL_CURRENT_PROGRAM, oldProg, 0);

                // Use it.
                GLES20.glUseProgram(program);
                // These locations stay valid until the program is relinked or deleted.
                textureUniform = GLES20.glGetUniformLocation(program, "u_texture");
                matrixUniform = GLES20.glGetUniformLocation(program, "u_matrix");

                // ================================================================
                // Step 3. Initialize Vertex Buffer containing our 2 triangles

                // Get the previous vertex buffer binding.
                int oldArrayBuffer[] = { 0 };
                // Both buffer bindings are saved so that uploading the quad leaves the caller's
                // bindings as they were.
                GLES20.glGetIntegerv(GLES20.GL_ARRAY_BUFFER_BINDING, oldArrayBuffer, 0);
                int oldElementArrayBuffer[] = { 0 };
                GLES20.glGetIntegerv(GLES20.GL_ELEMENT_ARRAY_BUFFER_BINDING, oldElementArrayBuffer, 0);
                int bufferIds[] = new int[1];
                GLES20.glGenBuffers(1, bufferIds, 0);
                vertexBuffer = bufferIds[0];
                // Four corners of the clip-space square in strip order: bottom-left, bottom-right,
                // top-left, top-right. Drawn as a triangle strip, they cover the whole viewport.
                FloatBuffer vertices = FloatBuffer.wrap(new float[]{
                    -1f, -1f,
                    1f, -1f,
                    -1f, 1f,
                    1f, 1f
                });
                // One byte per index, so the byte size passed below is simply the capacity, 4.
                ByteBuffer indices = ByteBuffer.wrap(new byte[]{
                    0, 1, 2, 3
                });
                GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, vertexBuffer);
                // Size in bytes: 8 floats times 32 bits, divided by 8 bits per byte, gives 32
                // bytes.
                GLES20.glBufferData(GLES20.GL_ARRAY_BUFFER, vertices.capacity() *
                        Float.SIZE / Byte.SIZE, vertices, GLES20.GL_STATIC_DRAW);

                GLES20.glGenBuffers(1, bufferIds, 0);
                indexBuffer = bufferIds[0];
                GLES20.glBindBuffer(GLES20.GL_ELEMENT_ARRAY_BUFFER, indexBuffer);
                GLES20.glBufferData(GLES20.GL_ELEMENT_ARRAY_BUFFER, indices.capacity(),
                        indices, GLES20.GL_STATIC_DRAW);

                // Restore previous binding.
                GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, oldArrayBuffer[0]);
                GLES20.glBindBuffer(GLES20.GL_ELEMENT_ARRAY_BUFFER, oldElementArrayBuffer[0]);

                // Restore previous program.
                GLES20.glUseProgram(oldProg[0]);
            }
        }

        // ================================================================
        // Step 4. Generate frame buffers.
        GLES20.glGenFramebuffers(bufferCount, framebufferIds, 0);
        // Names for all slots are generated in single calls, filling each id array with
        // bufferCount entries.
        GLES20.glGenRenderbuffers(bufferCount, renderbufferIds, 0);
        GLES20.glGenTextures(bufferCount, textureIds, 0);

        // Each slot gets its own texture and depth renderbuffer, both width x height, attached to
        // its own framebuffer.
        for (int i = 0; i < bufferCount; i++) {
            // Bind frame buffer in question.
            final int framebufferId = framebufferIds[i];
            GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, framebufferId);
            GLES20.glActiveTexture(GLES20.GL_TEXTURE0);

            // Setup frame buffer "bitmap" with state preservation handled for us.
            final int texture = textureIds[i]; 
            final int width1 = width;
            final int height1 = height;
            GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texture);
            int saveTextureMinFilter[] = { 0 };
            int saveTextureMagFilter[] = { 0 };
            int saveTextureWrapS[] = { 0 };
            int saveTextureWrapT[] = { 0 };
            GLES20.glGetTexParameteriv(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER,
                                      saveTextureMinFilter, 0);
            // The default minification filter uses mipmaps, which are never uploaded here. Linear
            // filtering keeps the texture complete so sampling it does not return black.
            if (saveTextureMinFilter[0] != GLES20.GL_LINEAR) {
                GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D,
                                       GLES20.GL_TEXTURE_MIN_FILTER,
                                       GLES20.GL_LINEAR);
            }
            GLES20.glGetTexParameteriv(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER,
                                      saveTextureMagFilter, 0);
            if (saveTextureMagFilter[0] != GLES20.GL_LINEAR) {
                GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D,
                                       GLES20.GL_TEXTURE_MAG_FILTER,
                                       GLES20.GL_LINEAR);
            }
            GLES20.glGetTexParameteriv(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S,
                                      saveTextureWrapS, 0);
            // Clamping on both axes is required in GL ES 2.0 for sizes that are not powers of two,
            // such as a 1080x1920 surface.
            if (saveTextureWrapS[0] != GLES20.GL_CLAMP_TO_EDGE) {
                GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D,
                                       GLES20.GL_TEXTURE_WRAP_S,
                                       GLES20.GL_CLAMP_TO_EDGE);
            }
            GLES20.glGetTexParameteriv(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T,
                                      saveTextureWrapT, 0);
            if (saveTextureWrapT[0] != GLES20.GL_CLAMP_TO_EDGE) {
                GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D,
                                       GLES20.GL_TEXTURE_WRAP_T,
                                       GLES20.GL_CLAMP_TO_EDGE);
            }

            // A null pixel pointer allocates RGBA storage at the surface size with undefined
            // contents; frames rendered into the framebuffer fill it later.
            GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGBA, width1,
                               height1, 0, GLES20.GL_RGBA,
                               GLES20.GL_UNSIGNED_BYTE, null);

            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);

            if (saveTextureWrapT[0] != GLES20.GL_CLAMP_TO_EDGE) {
                GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D,
                                       GLES20.GL_TEXTURE_WRAP_T,
                                       saveTextureWrapT[0]);
            }
            if (saveTextureWrapS[0] != GLES20.GL_CLAMP_TO_EDGE) {
                GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D,
                                       GLES20.GL_TEXTURE_WRAP_S,
                                       saveTextureWrapS[0]);
            }
            if (saveTextureMagFilter[0] != GLES20.GL_LINEAR) {
                GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D,
                                       GLES20.GL_TEXTURE_MAG_FILTER,
                                       saveTextureMagFilter[0]);
            }
            if (saveTextureMinFilter[0] != GLES20.GL_LINEAR) {
                GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D,
                                       GLES20.GL_TEXTURE_MIN_FILTER,
                                       saveTextureMinFilter[0]);
            }        
            
            // Setup the frame buffer to be tied to "bitmap".
            final int colorbuffer = textureIds[i];
            GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, colorbuffer);
            // The texture is attached at mip level 0 to the framebuffer bound at the top of this
            // iteration.
            GLES20.glFramebufferTexture2D(GLES20.GL_FRAMEBUFFER,
                                         GLES20.GL_COLOR_ATTACHMENT0,
                                         GLES20.GL_TEXTURE_2D, colorbuffer, 0);

            // The completeness check runs before the depth attachment is added, and a failure is
            // only logged.
            final int status1 = GLES20.glCheckFramebufferStatus(GLES20.GL_FRAMEBUFFER);
            if (status1 != GLES20.GL_FRAMEBUFFER_COMPLETE) {
                System.out.println("Failure with offscreen framebuffer generation\n");
            }
            
            
            
            final int renderbufferid = renderbufferIds[i];
            final int width2 = width;
            final int height2 = height;
            int oldRenderbuffer[] = { 0 };
            GLES20.glGetIntegerv(GLES20.GL_RENDERBUFFER_BINDING, oldRenderbuffer, 0);
            GLES20.glBindRenderbuffer(GLES20.GL_RENDERBUFFER, renderbufferid);
            // In GL ES 2.0 all attachments of a framebuffer must have the same size, so the depth
            // storage uses the texture's width and height.
            GLES20.glRenderbufferStorage(GLES20.GL_RENDERBUFFER,
                                        GLES20.GL_DEPTH_COMPONENT16,
                                        width2, height2);
            GLES20.glFramebufferRenderbuffer(GLES20.GL_FRAMEBUFFER,
                                            GLES20.GL_DEPTH_ATTACHMENT,
                                            GLES20.GL_RENDERBUFFER,
                                            renderbufferid);
            GLES20.glBindRenderbuffer(GLES20.GL_RENDERBUFFER,
                                     oldRenderbuffer[0]);
        }

        // ================================================================
        // Step 5. Restore state
        restoreState(oldState, false);
        
        // Marks the resources as present, so a later resize in refreshSurfaceInfo releases them
        // before rebuilding.
        dirty = true;
    }

    /**
     * Deletes the slot framebuffers, renderbuffers and textures, the program and the quad buffers
     * in the current context. Each slot array is tested through its first entry, because all its
     * entries are generated and deleted together.
     */
    final void release() {
        // Cleared first, so refreshSurfaceInfo does not release again until initGl has run.
        dirty = false;

        if (framebufferIds[0] != 0) {
            GLES20.glDeleteFramebuffers(bufferCount, framebufferIds, 0);
            for (int i = 0; i < bufferCount; i++) {
                framebufferIds[i] = 0;
            }
        }

        if (renderbufferIds[0] != 0) {
            GLES20.glDeleteRenderbuffers(bufferCount, renderbufferIds, 0);
            for (int i = 0; i < bufferCount; i++) {
                renderbufferIds[i] = 0;
            }
        }

        if (textureIds[0] != 0) {
            GLES20.glDeleteTextures(bufferCount, textureIds, 0);
            for (int i = 0; i < bufferCount; i++) {
                textureIds[i] = 0;
            }
        }

        // Cleanup our OpenGL assets.
        if (program != 0) {
            // Deleting the program also frees the shaders that initGl already flagged for
            // deletion.
            GLES20.glDeleteProgram(program);
            program = 0;
        }
        if (vertexBuffer != 0) {
            // glDeleteBuffers takes an array, so the single name is wrapped in a one-element
            // array.
            int[] b = new int[1];
            b[0] = vertexBuffer;
            GLES20.glDeleteBuffers(1, b, 0);
        }
        if (indexBuffer != 0) {
            int[] b = new int[1];
            b[0] = indexBuffer;
            GLES20.glDeleteBuffers(1, b, 0);
        }
    }

    /**
     * Creates and compiles one shader of the given type. Returns its name, or zero when the source
     * is null or compilation fails; on failure the info log is printed to standard output.
     */
    private static int compileShader(final int type, final String shaderCode) {
        final int success[] = { 0 };

        if (shaderCode == null) {
            return 0;
        }

        final int shaderId = GLES20.glCreateShader(type);
        GLES20.glShaderSource(shaderId, shaderCode);
        GLES20.glCompileShader(shaderId);
        GLES20.glGetShaderiv(shaderId, GLES20.GL_COMPILE_STATUS, success, 0);
        if (success[0] == 0) {
            System.out.println("Shader compile failure.\n");
            String info = GLES20.glGetShaderInfoLog(shaderId);
            System.out.println(info + "\n");
            return 0;
        }

        return shaderId;
    }

    /**
     * Stores the OpenGL states that we need to restore when we're done
     * drawing to our frame buffer.
     */
    final class GlState {
        /**
         * Holds the enum value, such as GL_TEXTURE0, not a unit number; restoreState compares it
         * with GL_TEXTURE0.
         */
        int activeTexture;
        int texture2DBinding;
        int program;
        int elementArrayBufferBinding;
        int arrayBufferBinding;
        boolean blendEnabled;
        boolean cullFaceEnabled;
        boolean depthTestEnabled;
        int depthFunc;
        /**
         * The four texture parameters are filled only when saveState receives a non-zero texture,
         * and are written back only when restoreState is asked to do so.
         */
        int minFilter;
        int magFilter;
        int wrapS;
        int wrapT;
        int framebufferBinding;
        /**
         * Viewport as x, y, width and height, in the order glGetIntegerv returns them.
         */
        int[] viewport = new int[4];
    }

    /**
     * Enabled flag and buffer binding of the position attribute, saved by draw and put back after
     * the draw call.
     */
    final class VertexAttribState {
        boolean enabled;
        int bufferBinding;
    }

    /**
     * Records the state that initGl and draw change and, in the same pass, sets what the quad
     * needs: unit 0 active, blending, culling and depth test off, depth function LESS, and a
     * viewport of the stored surface size. For a non-zero texture it also sets linear filtering
     * and edge clamping. A value is changed only when it differs, and restoreState writes back
     * only the values that differ from these settings.
     */
    private GlState saveState(final int texture) {
        GlState oldState = new GlState();
        int value[] = { 0 };

        GLES20.glGetIntegerv(GLES20.GL_ACTIVE_TEXTURE, value, 0);
        oldState.activeTexture = value[0];

        // Unit 0 is made active before the 2D binding is read, so the saved texture binding is
        // that of unit 0.
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glGetIntegerv(GLES20.GL_TEXTURE_BINDING_2D, value, 0);
        oldState.texture2DBinding = value[0];

        GLES20.glGetIntegerv(GLES20.GL_CURRENT_PROGRAM, value, 0);
        oldState.program = value[0];

        GLES20.glGetIntegerv(GLES20.GL_ELEMENT_ARRAY_BUFFER_BINDING, value, 0);
        oldState.elementArrayBufferBinding = value[0];
        // The element buffer binding is saved and then replaced; restoreState rebinds the saved
        // value.
        GLES20.glBindBuffer(GLES20.GL_ELEMENT_ARRAY_BUFFER, indexBuffer);

        GLES20.glGetIntegerv(GLES20.GL_ARRAY_BUFFER_BINDING, value, 0);
        oldState.arrayBufferBinding = value[0];

        // With blending off, the quad replaces the target pixels instead of mixing with them.
        oldState.blendEnabled = GLES20.glIsEnabled(GLES20.GL_BLEND);
        if (oldState.blendEnabled) {
            GLES20.glDisable(GLES20.GL_BLEND);
        }

        // With culling off, the strip is drawn whatever its winding.
        oldState.cullFaceEnabled = GLES20.glIsEnabled(GLES20.GL_CULL_FACE);
        if (oldState.cullFaceEnabled) {
            GLES20.glDisable(GLES20.GL_CULL_FACE);
        }

        oldState.depthTestEnabled = GLES20.glIsEnabled(GLES20.GL_DEPTH_TEST);
        if (oldState.depthTestEnabled) {
            // With the depth test off, the quad cannot be rejected by depth values already in the
            // target.
            GLES20.glDisable(GLES20.GL_DEPTH_TEST);
        }

        GLES20.glGetIntegerv(GLES20.GL_DEPTH_FUNC, value, 0);
        oldState.depthFunc = value[0];
        if (oldState.depthFunc != GLES20.GL_LESS) {
            GLES20.glDepthFunc(GLES20.GL_LESS);
        }

        // A texture of zero, as initGl passes, skips this block, and the parameter fields keep
        // their default of zero.
        if (texture != 0) {
            // The texture stays bound to unit 0 afterwards, which is the binding draw uses.
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texture);
            GLES20.glGetTexParameteriv(GLES20.GL_TEXTURE_2D,
                                       GLES20.GL_TEXTURE_MIN_FILTER,
                                       value, 0);
            oldState.minFilter = value[0];
            if (oldState.minFilter != GLES20.GL_LINEAR) {
                GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D,
                                       GLES20.GL_TEXTURE_MIN_FILTER,
                                       GLES20.GL_LINEAR);
            }
            GLES20.glGetTexParameteriv(GLES20.GL_TEXTURE_2D,
                                       GLES20.GL_TEXTURE_MAG_FILTER,
                                       value, 0);
            oldState.magFilter = value[0];
            if (oldState.magFilter != GLES20.GL_LINEAR) {
                GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D,
                                       GLES20.GL_TEXTURE_MAG_FILTER,
                                       GLES20.GL_LINEAR);
            }
            GLES20.glGetTexParameteriv(GLES20.GL_TEXTURE_2D,
                                       GLES20.GL_TEXTURE_WRAP_S,
                                       value, 0);
            oldState.wrapS = value[0];
            if (oldState.wrapS != GLES20.GL_CLAMP_TO_EDGE) {
                GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D,
                                       GLES20.GL_TEXTURE_WRAP_S,
                                       GLES20.GL_CLAMP_TO_EDGE);
            }
            GLES20.glGetTexParameteriv(GLES20.GL_TEXTURE_2D,
                                       GLES20.GL_TEXTURE_WRAP_T,
                                       value, 0);
            oldState.wrapT = value[0];
            if (oldState.wrapT != GLES20.GL_CLAMP_TO_EDGE) {
                GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D,
                                       GLES20.GL_TEXTURE_WRAP_T,
                                       GLES20.GL_CLAMP_TO_EDGE);
            }
        }

        GLES20.glGetIntegerv(GLES20.GL_FRAMEBUFFER_BINDING, value, 0);
        oldState.framebufferBinding = value[0];

        GLES20.glGetIntegerv(GLES20.GL_VIEWPORT, oldState.viewport, 0);
        // The viewport matches the stored surface size, which is also the size of the offscreen
        // textures.
        GLES20.glViewport(0, 0, surfaceInfo.width, surfaceInfo.height);

        return oldState;
    }

    /**
     * Undoes saveState. When shouldRestoreTextureParameters is false, as in initGl, the parameter
     * fields are ignored. Otherwise they are written to the texture bound on unit 0 at that
     * moment; in draw that is the drawn slot's texture, and the parameters are written before the
     * old binding is put back.
     */
    private static void restoreState(final GlState oldState, final boolean shouldRestoreTextureParameters) {
        // The caller's framebuffer and viewport are put back first.
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, oldState.framebufferBinding);
        GLES20.glViewport(oldState.viewport[0], oldState.viewport[1],
                oldState.viewport[2], oldState.viewport[3]);

        if (shouldRestoreTextureParameters) {
            if (oldState.wrapT != GLES20.GL_CLAMP_TO_EDGE) {
                GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D,
                                       GLES20.GL_TEXTURE_WRAP_T,
                                       oldState.wrapT);
            }
            if (oldState.wrapS != GLES20.GL_CLAMP_TO_EDGE) {
                GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D,
                                       GLES20.GL_TEXTURE_WRAP_S,
                                       oldState.wrapS);
            }
            if (oldState.magFilter != GLES20.GL_LINEAR) {
                GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D,
                                       GLES20.GL_TEXTURE_MAG_FILTER,
                                       oldState.magFilter);
            }
            if (oldState.minFilter != GLES20.GL_LINEAR) {
                GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D,
                                       GLES20.GL_TEXTURE_MIN_FILTER,
                                       oldState.minFilter);
            }
        }
        if (oldState.depthFunc != GLES20.GL_LESS) {
            GLES20.glDepthFunc(oldState.depthFunc);
        }
        if (oldState.depthTestEnabled) {
            GLES20.glEnable(GLES20.GL_DEPTH_TEST);
        }
        if (oldState.cullFaceEnabled) {
            GLES20.glEnable(GLES20.GL_CULL_FACE);
        }
        if (oldState.blendEnabled) {
            GLES20.glEnable(GLES20.GL_BLEND);
        }
        GLES20.glUseProgram(oldState.program);
        GLES20.glBindBuffer(GLES20.GL_ELEMENT_ARRAY_BUFFER,
                oldState.elementArrayBufferBinding);
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER,
                oldState.arrayBufferBinding);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D,
                oldState.texture2DBinding);
        // The active unit is switched last, so the bind above applies to unit 0, whose binding
        // saveState recorded.
        if (oldState.activeTexture != GLES20.GL_TEXTURE0) {
            GLES20.glActiveTexture(oldState.activeTexture);
        }
    }

    /**
     * Draws the texture of slot targetTextureIndex, which must lie in 0 to bufferCount-1, as a
     * full-screen quad into the bound framebuffer. With shouldClobber true, the changed GL state
     * is saved before the draw and restored after it. With false, the program, buffers, texture
     * and attribute array remain changed, and capabilities such as blending stay as the caller set
     * them.
     */
    final void draw(final boolean shouldClobber, final int targetTextureIndex) {
        final int texture = textureIds[targetTextureIndex];

        GlState oldState = null;
        VertexAttribState oldVertCoordState = null;

        if (shouldClobber) {
            oldState = saveState(texture);
            final int attrib = positionAttrib;
            oldVertCoordState = new VertexAttribState();

            int value[] = { 0 };
            GLES20.glGetVertexAttribiv(attrib, GLES20.GL_VERTEX_ATTRIB_ARRAY_ENABLED,
                                       value, 0);
            // The enabled flag is saved so the attribute can be switched back to exactly this
            // state after the draw.
            oldVertCoordState.enabled = (value[0] != 0);

            GLES20.glGetVertexAttribiv(attrib, GLES20.GL_VERTEX_ATTRIB_ARRAY_SIZE,
                                       value, 0);

            GLES20.glGetVertexAttribiv(attrib, GLES20.GL_VERTEX_ATTRIB_ARRAY_TYPE,
                                       value, 0);

            GLES20.glGetVertexAttribiv(attrib, GLES20.GL_VERTEX_ATTRIB_ARRAY_NORMALIZED,
                                       value, 0);

            GLES20.glGetVertexAttribiv(attrib, GLES20.GL_VERTEX_ATTRIB_ARRAY_STRIDE,
                                       value, 0);

            GLES20.glGetVertexAttribiv(attrib, GLES20.GL_VERTEX_ATTRIB_ARRAY_BUFFER_BINDING,
                                       value, 0);
            // The buffer behind this attribute is saved; after the draw it is rebound to
            // GL_ARRAY_BUFFER.
            oldVertCoordState.bufferBinding = value[0];
        }

        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texture);

        GLES20.glUseProgram(program);
        // glVertexAttribPointer with offset 0 reads from whichever array buffer is bound, so the
        // quad buffer must be bound first.
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, vertexBuffer);
        GLES20.glBindBuffer(GLES20.GL_ELEMENT_ARRAY_BUFFER, indexBuffer);

        GLES20.glEnableVertexAttribArray(positionAttrib);
        // Two floats per vertex, tightly packed (stride 0), starting at byte 0 of vertexBuffer.
        GLES20.glVertexAttribPointer(positionAttrib, 2, GLES20.GL_FLOAT,
                false, 0, 0);

        /* Identity matrix. */
        float matrix[] = new float[]{
                1f, 0f, 0f, 0f,
                0f, 1f, 0f, 0f,
                0f, 0f, 1f, 0f,
                0f, 0f, 0f, 1f
        };

        /* Tell the shader: */
        GLES20.glUniformMatrix4fv(matrixUniform, 1, false, matrix, 0);
        /* The offscreen buffer is connected to texture unit 0. */
        GLES20.glUniform1i(textureUniform, 0);

        // Four vertices as a strip form two triangles, (0,1,2) and (2,1,3), covering the viewport.
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);

        if (shouldClobber) {
            // Puts back the enable state captured before the draw.
            if (oldVertCoordState.enabled) {
                GLES20.glEnableVertexAttribArray(positionAttrib);
            } else {
                GLES20.glDisableVertexAttribArray(positionAttrib);
            }

            int value[] = { 0 };
            GLES20.glGetIntegerv(GLES20.GL_ARRAY_BUFFER_BINDING, value, 0);
            GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, oldVertCoordState.bufferBinding);
        }

        if (shouldClobber) {
            // Texture parameters are restored too, since saveState received the slot texture and
            // may have changed its parameters.
            restoreState(oldState, true);
        }
    }

    /**
     * Render the contents of the current frame buffer.
     */
    final void drawCurrent() {
        // Draws the slot that bindNext bound last, saving and restoring the GL state around the
        // draw.
        draw(true, writeIndex);
    }
}

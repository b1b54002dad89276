/*
 * Copies one render target's texture into another target's framebuffer by drawing a full-screen
 * textured quad. initialize must run first, with a GL context current. It compiles and links the
 * shader pair, picks the position attribute index and uploads the quad vertices, and it puts the
 * caller's program and buffer bindings back afterwards. draw then binds the target framebuffer,
 * samples the source texture on unit 0 and draws a four-vertex strip, with the option of restoring
 * GL state afterwards. release deletes the program and buffers.
 */
package com.norratia.android.core;

import android.opengl.GLES20;

import com.norratia.android.Norratia;

import java.nio.ByteBuffer;
import java.nio.FloatBuffer;

final class QuadRenderer
{
    /* Draws a textured full-screen quad into a render target. */

    private int program;
    /**
     * Attribute index for a_position, fixed before linking; draw enables this index and, when
     * finishing, restores only this index's attribute state.
     */
    private int positionAttrib;
    private int textureUniform;
    private int matrixUniform;
    private int vertexBuffer;
    private int indexBuffer;

    private int vertexShader;
    private int fragmentShader;

    final boolean initialize()
    {

        // Texture coordinates come from the untransformed position as 0.5*(xy+1), so corner
        // (-1,-1) samples (0,0) and (1,1) samples (1,1); u_matrix only moves where the vertex
        // lands, which is what lets draw's flip mirror the image.
        String v_shader = new String(
            "\n" +
            "attribute vec4 a_position;\nuniform mat4 u_matrix;\n" +
            "\n\n" +
            "#ifdef GL_ES\nvarying mediump vec2 v_texCoord;\n" +
            "#else\nvarying vec2 v_texCoord;\n" +
            "#endif\n\n" +
            "void main()\n{\n" +
            "    gl_Position = u_matrix * a_position;\n    v_texCoord =\n" +
            "        0.5*(a_position.xy+vec2(1.0, 1.0));\n}\n");

        // Writes the sampled RGB with alpha forced to 1.0, so the copy is opaque whatever alpha
        // the source holds.
        String f_shader = new String(
            "\n" +
            "#ifdef GL_ES\nprecision lowp float;\n" +
            "#endif\n\n" +
            "varying vec2 v_texCoord;\nuniform sampler2D u_texture;\n" +
            "\nvoid main()\n" +
            "{\n   gl_FragColor = vec4( texture2D(u_texture,\n" +
            "        v_texCoord).xyz, 1.0 );\n}\n");

        // link up the shaders, program
        program = GLES20.glCreateProgram();

        vertexShader = compileShader(GLES20.GL_VERTEX_SHADER, v_shader);
        // A failed compile returns false before anything is attached; compileShader has already
        // logged the compiler output.
        if(vertexShader == 0) return false;

        fragmentShader = compileShader(GLES20.GL_FRAGMENT_SHADER, f_shader);
        if(fragmentShader == 0) return false;

        // attach shaders to program
        GLES20.glAttachShader(program, vertexShader);
        GLES20.glAttachShader(program, fragmentShader);

        // use the last available attribute index for the position.

        {
            int[] maxattribs = new int[1];
            NorratiaNative.glGetIntegerv(
                GLES20.GL_MAX_VERTEX_ATTRIBS, maxattribs, 0);
            // With GL_MAX_VERTEX_ATTRIBS of 8, for example, the position uses index 7.
            positionAttrib = maxattribs[0] - 1;
        }

        // A bound attribute location only takes effect when the program is linked, so this call
        // must come before glLinkProgram.
        GLES20.glBindAttribLocation(program, positionAttrib,
            "a_position");

        // link things up, and then figure out if we're okay.
        GLES20.glLinkProgram(program);
        int[] status = new int[1];

        GLES20.glGetProgramiv(program, GLES20.GL_LINK_STATUS, status, 0);
        // Link and validation problems are logged together with the program info log; neither
        // changes the value initialize returns.
        if(status[0] != GLES20.GL_TRUE)
        {
            Norratia.Logger.warn("Shader link status non-true.\n");
            String info = GLES20.glGetProgramInfoLog(program);
            Norratia.Logger.warn(info + "\n");
        }
        else
        {
            // Validation is attempted only after a successful link.
            GLES20.glValidateProgram(program);
            GLES20.glGetProgramiv(program, GLES20.GL_VALIDATE_STATUS, status, 0);
            if(status[0] != GLES20.GL_TRUE)
            {
                Norratia.Logger.warn("Shader validation failure.\n");
                String info = GLES20.glGetProgramInfoLog(program);
                Norratia.Logger.warn(info + "\n");
            }
        }

        // The linked program keeps the compiled code, so the shader objects can be deleted now and
        // their fields reset to zero.
        if(vertexShader != 0)
        {
            GLES20.glDeleteShader(vertexShader);
            vertexShader = 0;
        }

        if(fragmentShader != 0)
        {
            GLES20.glDeleteShader(fragmentShader);
            fragmentShader = 0;
        }

        // save the current program and buffer bindings so they can be restored.
        int[] prog = new int[1];
        // The caller's current program is read here so it can be reinstated at the end of
        // initialize.
        NorratiaNative.glGetIntegerv(GLES20.GL_CURRENT_PROGRAM, prog, 0);

        GLES20.glUseProgram(program);

        textureUniform = GLES20.glGetUniformLocation(program, "u_texture");
        matrixUniform  = GLES20.glGetUniformLocation(program,"u_matrix");


        // Both buffer bindings are saved because the uploads below rebind both targets.
        int[] ab = new int[1];
        NorratiaNative.glGetIntegerv(GLES20.GL_ARRAY_BUFFER_BINDING, ab, 0);

        int[] eab = new int[1];
        NorratiaNative.glGetIntegerv(GLES20.GL_ELEMENT_ARRAY_BUFFER_BINDING, eab, 0);

        int[] vbuf = new int[1];
        GLES20.glGenBuffers(1, vbuf, 0);
        vertexBuffer = vbuf[0];
        // Four corners in triangle-strip order, (-1,-1), (1,-1), (-1,1), (1,1), which draw turns
        // into two triangles covering the whole viewport.
        FloatBuffer vbufa = FloatBuffer.wrap(new float[]
            {
                -1.0f,-1.0f, 1.0f,-1.0f,
                -1.0f, 1.0f, 1.0f, 1.0f
            });
        ByteBuffer ibufa = ByteBuffer.wrap(new byte[] {0,1,2,3});
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, vertexBuffer);
        // The size is in bytes: 8 floats times 4 bytes gives 32.
        GLES20.glBufferData(GLES20.GL_ARRAY_BUFFER, vbufa.capacity() * 4, vbufa,
                            GLES20.GL_STATIC_DRAW);

        // The one-element array is reused for the second handle, because vertexBuffer already
        // holds the first.
        GLES20.glGenBuffers(1, vbuf, 0);
        indexBuffer = vbuf[0];
        GLES20.glBindBuffer(GLES20.GL_ELEMENT_ARRAY_BUFFER, indexBuffer);
        GLES20.glBufferData(GLES20.GL_ELEMENT_ARRAY_BUFFER, 
                            ibufa.capacity(), ibufa,
                            GLES20.GL_STATIC_DRAW);

        // The caller's buffer bindings are restored first and then its program, so initialize
        // leaves the visible bindings as it found them.
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER,         ab[0]);
        GLES20.glBindBuffer(GLES20.GL_ELEMENT_ARRAY_BUFFER, eab[0]);

        GLES20.glUseProgram(prog[0]);
        return true;
    }

    /**
     * Deletes the program and both buffers made by initialize; the context they were created in
     * must be current.
     */
    final void release()
    {
        if(program != 0)
        {
            GLES20.glDeleteProgram(program);
            program = 0;
        }
        if(vertexBuffer != 0)
        {
            int[] buffers = new int[1];
            buffers[0] = vertexBuffer;

            GLES20.glDeleteBuffers(1, buffers, 0);
        }
        if(indexBuffer != 0)
        {
            int[] buffers = new int[1];
            buffers[0] = indexBuffer;

            GLES20.glDeleteBuffers(1, buffers, 0);
        }
    }


    private static int compileShader(int type, String shaderStr)
    {
        /* attempts to compile the given shader. returns the index, zero on
         * failure. */

        int[] compiled = new int[1];

        // A null source returns 0 before any shader object is created.
        if(shaderStr == null) return 0;

        int shader = GLES20.glCreateShader(type);

        GLES20.glShaderSource(shader, shaderStr);
        GLES20.glCompileShader(shader);

        GLES20.glGetShaderiv(shader, GLES20.GL_COMPILE_STATUS, compiled, 0);

        // A zero status means failure: the info log is written out and 0 is returned, which
        // initialize treats as failure.
        if(compiled[0] == 0)
        {
            Norratia.Logger.warn("Shader compile status non-zero.\n");
            String info = GLES20.glGetShaderInfoLog(shader);
            Norratia.Logger.warn(info + "\n");
            return 0;
        }

        return shader;
    }

    /**
     * With finish true, the caller's GL state is saved first and put back after the draw. With
     * finish false, the target framebuffer, viewport, program, buffers and attribute setup stay
     * bound.
     */
    final void draw(boolean finish, boolean flip,
        RenderTarget src, RenderTarget tgt)
    {
        GlStateSnapshot ss = null;
        VertexAttribState[] vas = null;


        /* draws src over tgt */
        if(finish)
        {
            // GlHelper saves general state, while the position attribute's enabled flag and buffer
            // binding are captured separately below because the draw changes both.
            ss = GlHelper.saveState(src.texture);
            {
                for(int i : new int[] {positionAttrib } )
                {{
                    VertexAttribState va = new VertexAttribState();
                    int[] tmpvalues = new int[1];
                    // Of these queries, only the enabled flag and the buffer binding end up stored
                    // in va.
                    GLES20.glGetVertexAttribiv(i, GLES20.GL_VERTEX_ATTRIB_ARRAY_ENABLED, tmpvalues, 0);
                    va.enabled = tmpvalues[0] != 0;
                    GLES20.glGetVertexAttribiv(i, GLES20.GL_VERTEX_ATTRIB_ARRAY_SIZE, tmpvalues, 0);
                    GLES20.glGetVertexAttribiv(i, GLES20.GL_VERTEX_ATTRIB_ARRAY_TYPE, tmpvalues, 0);

                    GLES20.glGetVertexAttribiv(i, GLES20.GL_VERTEX_ATTRIB_ARRAY_NORMALIZED, tmpvalues, 0);
                    GLES20.glGetVertexAttribiv(i, GLES20.GL_VERTEX_ATTRIB_ARRAY_STRIDE, tmpvalues, 0);
                    GLES20.glGetVertexAttribiv(i, GLES20.GL_VERTEX_ATTRIB_ARRAY_BUFFER_BINDING, tmpvalues, 0);
                    va.buffer = tmpvalues[0];
                    if(vas == null)
                    {
                        vas = new VertexAttribState[1];
                    }
                    vas[0] = va;
                }}
            }
        }


        NorratiaNative.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, tgt.framebuffer);
        // The viewport covers the whole target, so the -1..1 quad fills it.
        GLES20.glViewport(0, 0, tgt.width, tgt.height);

        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        // The source texture goes on unit 0, matching the sampler uniform set to 0 below.
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, src.texture);

        // use this program
        GLES20.glUseProgram(program);

        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, vertexBuffer);
        GLES20.glBindBuffer(GLES20.GL_ELEMENT_ARRAY_BUFFER, indexBuffer);

        GLES20.glEnableVertexAttribArray(positionAttrib);
        // Two floats per vertex, tightly packed (stride 0), read from offset 0 of vertexBuffer
        // bound above.
        GLES20.glVertexAttribPointer(positionAttrib, 2,
            GLES20.GL_FLOAT, false, 0, 0);

        float[] matrix =
            {
                1,0,0,0,
                0,1,0,0,
                0,0,1,0,
                0,0,0,1
            };
        // matrix[5] is the y scale: -1 mirrors positions vertically while texture coordinates stay
        // computed from the unflipped position, so the picture lands upside down in the target.
        if(flip) matrix[5] = -1.0f;

        GLES20.glUniformMatrix4fv(matrixUniform, 1, false, matrix, 0);

        // set up texturing, draw
        GLES20.glUniform1i(textureUniform, 0);
        // Four strip vertices give two triangles.
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);

        if(finish)
        {
            // Restores the position attribute's enabled flag, then its buffer, before GlHelper
            // restores the rest of the saved state.
            for(int i = 0; i != 1; ++i)
            {
                {{
                    VertexAttribState va = vas[i];
                    if(va.enabled) GLES20.glEnableVertexAttribArray(positionAttrib);
                    else GLES20.glDisableVertexAttribArray(positionAttrib);
                }}
            }

            // restore the array buffer binding
            int[] abo = new int[1];
            NorratiaNative.glGetIntegerv(GLES20.GL_ARRAY_BUFFER_BINDING, abo, 0);
            // The array buffer is bound to the buffer the position attribute used before the draw.
            GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, vas[0].buffer);

            GlHelper.restoreState(ss, true);
        }
    }
}

/*
 * Draws a source texture onto a destination framebuffer as a full-screen quad, using a small GLES
 * 2.0 shader program. createProgram must run first, on a thread with a current GL context. It
 * compiles and links the shaders, looks up the uniform locations and uploads the quad geometry,
 * then restores the program and buffer bindings it found on entry. render binds the destination
 * framebuffer and the source texture and draws the quad. It can also save and restore the
 * surrounding GL state so the caller's own rendering is left as it was. release deletes the
 * program and both buffers.
 */
package com.norratia.android.core;

import android.opengl.GLES20;

import com.norratia.android.Norratia;

import java.nio.ByteBuffer;
import java.nio.FloatBuffer;

/**
 * Holds the GL object names that createProgram creates. Each stays 0 until it is created, and
 * release deletes an object only when its name is nonzero.
 */
final class GlRenderer
{
    private int vertexBuffer;
    private int indexBuffer;
    private int vertexShader;
    private int fragmentShader;
    private int program;
    /**
     * The attribute index is fixed before linking, so render can enable and point it without
     * querying the linked program.
     */
    private int positionAttrib;
    private int matrixUniform;
    private int textureUniform;
    /**
     * Create the GL program and buffers for blitting.
     *
     * @return boolean true on success.
     */
    final boolean createProgram()
    {
        // The vertex shader derives the texture coordinate from the untransformed position as
        // 0.5*(xy+1). The corner (-1,-1) therefore samples (0,0), and (1,1) samples (1,1).
        final String vertexShaderSource = new StringBuilder()
                .append("\n")
                .append("attribute vec4 a_position;\nuniform mat4 u_matrix;\n")
                .append("\n\n")
                .append("#ifdef GL_ES\nvarying mediump vec2 v_texCoord;\n")
                .append("#else\nvarying vec2 v_texCoord;\n")
                .append("#endif\n\n")
                .append("void main()\n{\n")
                .append("    gl_Position = u_matrix * a_position;\n    v_texCoord =\n")
                .append("        0.5*(a_position.xy+vec2(1.0, 1.0));\n}\n")
                .toString();

        // The fragment shader copies the texture's RGB and forces alpha to 1.0, so the blit is
        // opaque whatever alpha the source holds.
        final String fragmentShaderSource = new StringBuilder()
                .append("\n")
                .append("#ifdef GL_ES\nprecision lowp float;\n")
                .append("#endif\n\n")
                .append("varying vec2 v_texCoord;\nuniform sampler2D u_texture;\n")
                .append("\nvoid main()\n")
                .append("{\n   gl_FragColor = vec4( texture2D(u_texture,\n")
                .append("        v_texCoord).xyz, 1.0 );\n}\n")
                .toString();

        int infolen[] = new int[1];
        program = GLES20.glCreateProgram();

        // If either compile fails, the method returns false before anything is attached to the
        // program.
        vertexShader = compileShader(GLES20.GL_VERTEX_SHADER, vertexShaderSource);
        if (vertexShader == 0)
            return false;
        fragmentShader = compileShader(GLES20.GL_FRAGMENT_SHADER, fragmentShaderSource);
        if (fragmentShader == 0)
            return false;

        GLES20.glAttachShader(program, vertexShader);
        GLES20.glAttachShader(program, fragmentShader);

        int maxGlVertexAttribs = 0;
        GLES20.glGetIntegerv(GLES20.GL_MAX_VERTEX_ATTRIBS, infolen, 0);
        maxGlVertexAttribs = infolen[0];
        // The highest index the driver supports is used. For example, a GL_MAX_VERTEX_ATTRIBS of
        // 16 binds a_position to index 15. glBindAttribLocation only takes effect at the next
        // link, so it must come before glLinkProgram.
        positionAttrib = maxGlVertexAttribs - 1;
        GLES20.glBindAttribLocation(program, positionAttrib, "a_position");

        GLES20.glLinkProgram(program);
        GLES20.glGetProgramiv(program, GLES20.GL_LINK_STATUS, infolen, 0);
        // A link or validation failure is only logged. Execution continues and the method still
        // returns true.
        if (infolen[0] != 1)
        {
            Norratia.Logger.warn( "Shader link status non-true.\n" );
            String s = GLES20.glGetProgramInfoLog( program );
            Norratia.Logger.warn( s + "\n" );
        }
        else
        {
            GLES20.glValidateProgram(program);
            GLES20.glGetProgramiv(program, GLES20.GL_VALIDATE_STATUS, infolen, 0);
            if (infolen[0] != 1)
            {
                Norratia.Logger.warn( "Shader validation failure.\n" );
                String d = GLES20.glGetProgramInfoLog(program);
                Norratia.Logger.warn(d + "\n");
            }
        }

        // delete shaders (doesn't unlink them)
        if (vertexShader != 0)
        {
            GLES20.glDeleteShader(vertexShader);
            vertexShader = 0;
        }
        if (fragmentShader != 0)
        {
            GLES20.glDeleteShader(fragmentShader);
            fragmentShader = 0;
        }

        int id[] = new int[1];
        // The currently active program is recorded here and reinstated at the end, so
        // createProgram leaves the caller's program selection unchanged.
        GLES20.glGetIntegerv(GLES20.GL_CURRENT_PROGRAM, id, 0);
        GLES20.glUseProgram(program);

        textureUniform = GLES20.glGetUniformLocation(program, "u_texture");
        matrixUniform = GLES20.glGetUniformLocation(program, "u_matrix");

        int bufid[] = new int[1];
        // The current array and element buffer bindings are captured the same way and rebound
        // after the uploads below.
        GLES20.glGetIntegerv(GLES20.GL_ARRAY_BUFFER_BINDING, bufid, 0);
        int elebufid[] = new int[1];
        GLES20.glGetIntegerv(GLES20.GL_ELEMENT_ARRAY_BUFFER_BINDING, elebufid, 0);

        // create VBO
        int bufid2[] = new int[1];
        GLES20.glGenBuffers(1, bufid2, 0);
        vertexBuffer = bufid2[0];

        // Four 2D clip-space corners in triangle-strip order: bottom-left, bottom-right, top-left,
        // top-right. Drawn as a strip they form two triangles covering the whole viewport.
        final float vertices[] = new float[]
        {
            -1, -1,
             1, -1,
            -1,  1,
             1,  1
        };

        // The indices run 0 to 3, the same strip order as the vertices.
        final byte indices[] = new byte[]
        {
            0, 1, 2,
            3
        };

        FloatBuffer verticesBuf = FloatBuffer.wrap(vertices);
        ByteBuffer indicesBuf = ByteBuffer.wrap(indices);

        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, vertexBuffer);
        // 32 bytes is 8 floats of 4 bytes each, the whole vertex array.
        GLES20.glBufferData(GLES20.GL_ARRAY_BUFFER, 32, verticesBuf, GLES20.GL_STATIC_DRAW);

        // create IBO
        int bufid3[] = new int[1];
        GLES20.glGenBuffers(1, bufid3, 0);
        indexBuffer = bufid3[0];

        GLES20.glBindBuffer(GLES20.GL_ELEMENT_ARRAY_BUFFER, indexBuffer);
        // 4 bytes is one byte for each of the four indices.
        GLES20.glBufferData(GLES20.GL_ELEMENT_ARRAY_BUFFER, 4, indicesBuf, GLES20.GL_STATIC_DRAW);

        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, bufid[0]);
        GLES20.glBindBuffer(GLES20.GL_ELEMENT_ARRAY_BUFFER, elebufid[0]);

        GLES20.glUseProgram(id[0]);

        return true;
    }

    /**
     * Deletes our GL program and buffer objects.
     */
    final void release()
    {
        // Each object is deleted only when its name is nonzero, and the program name is then reset
        // to 0.
        if (program != 0)
        {
            GLES20.glDeleteProgram(program);
            program = 0;
        }
        if (vertexBuffer != 0)
        {
            int[] buf = new int[1];
            buf[0] = vertexBuffer;
            GLES20.glDeleteBuffers(1, buf, 0);
        }
        if (indexBuffer != 0)
        {
            int[] buf = new int[1];
            buf[0] = indexBuffer;
            GLES20.glDeleteBuffers(1, buf, 0);
        }
    }

    /**
     * Compile a shader in source code form.
     *
     * @param shaderType The shader type: GL_VERTEX_SHADER or
     *                   GL_FRAGMENT_SHADER.
     * @param source     The shader source code.
     * @return the shader id on success, 0 on failure.
     */
    private static int compileShader(int shaderType, String source)
    {
        int infolen[] = new int[1];
        if (source == null)
            return 0;

        int gls = GLES20.glCreateShader( shaderType );
        GLES20.glShaderSource(gls, source);
        GLES20.glCompileShader(gls);
        GLES20.glGetShaderiv(gls, GLES20.GL_COMPILE_STATUS, infolen, 0);

        // A compile status of 0 means failure. The driver's info log is written to the logger and
        // 0 is returned, which createProgram treats as failure.
        if (infolen[0] == 0)
        {
            Norratia.Logger.warn( "Shader compile status non-zero.\n" );
            String s = GLES20.glGetShaderInfoLog(gls);
            Norratia.Logger.warn( s + "\n" );
            return 0;
        }

        return gls;
    }

    /**
     * Render a texture to the given framebuffer.
     *
     * @param saveState whether or not to save and restore GL attributes and
     *        settings
     * @param flipped whether or not to flip the y texture coordinates
     * @param src the source texture and dimensions
     * @param dst the destination framebuffer and dimensions
     */
    final void render(boolean saveState, boolean flipped, RenderTarget src, RenderTarget dst)
    {
        VertexAttribState state = null;
        GlStateSnapshot glState = null;

        // With saveState, GlHelper snapshots the general GL state, and this method records the
        // position attribute's enabled flag and its array-buffer binding. Both are reinstated
        // after the draw.
        if (saveState)
        {
            glState = GlHelper.saveState(src.texture);

            // remember the position attribute's enabled flag and buffer binding
            state = new VertexAttribState();
            int[] value = new int[1];
            GLES20.glGetVertexAttribiv(positionAttrib, GLES20.GL_VERTEX_ATTRIB_ARRAY_ENABLED, value, 0);
            state.enabled = value[0] != 0;
            GLES20.glGetVertexAttribiv(positionAttrib, GLES20.GL_VERTEX_ATTRIB_ARRAY_SIZE, value, 0);
            GLES20.glGetVertexAttribiv(positionAttrib, GLES20.GL_VERTEX_ATTRIB_ARRAY_TYPE, value, 0);
            GLES20.glGetVertexAttribiv(positionAttrib, GLES20.GL_VERTEX_ATTRIB_ARRAY_NORMALIZED, value, 0);
            GLES20.glGetVertexAttribiv(positionAttrib, GLES20.GL_VERTEX_ATTRIB_ARRAY_STRIDE, value, 0);
            GLES20.glGetVertexAttribiv(positionAttrib, GLES20.GL_VERTEX_ATTRIB_ARRAY_BUFFER_BINDING, value, 0);
            state.buffer = value[0];
        }

        // The viewport covers the destination's full width and height, so the quad fills the whole
        // target.
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, dst.framebuffer);
        GLES20.glViewport(0, 0, dst.width, dst.height);

        // The texture is bound on unit 0, which matches the sampler value set below.
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, src.texture);

        GLES20.glUseProgram(program);

        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, vertexBuffer);
        GLES20.glBindBuffer(GLES20.GL_ELEMENT_ARRAY_BUFFER, indexBuffer);
        GLES20.glEnableVertexAttribArray(positionAttrib);

        // Two floats per vertex, tightly packed (stride 0), read from offset 0 of the vertex
        // buffer bound just above.
        GLES20.glVertexAttribPointer(positionAttrib, 2, GLES20.GL_FLOAT, false, 0, 0);
        float[] identityMatrix = new float[] {
                1f,  0f,  0f,  0f,
                0f,  1f,  0f,  0f,
                0f,  0f,  1f,  0f,
                0f,  0f,  0f,  1f
        };

        // Element 5 is the y scale of the matrix, so -1 mirrors each position vertically. Texture
        // coordinates come from the position before the matrix is applied, so the image flips. For
        // example, vertex (-1,-1) still samples (0,0) but lands at (-1,1).
        if (flipped)
        {
            identityMatrix[5] = -1f;
        }
        GLES20.glUniformMatrix4fv(matrixUniform, 1, false, identityMatrix, 0);

        GLES20.glUniform1i(textureUniform, 0);

        // Four vertices drawn as a triangle strip give two triangles that cover the viewport.
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);

        if (saveState)
        {
            // Restores the position attribute's enabled flag and the saved array-buffer binding
            // before GlHelper restores the rest of the snapshot.
            if (state.enabled)
            {
                GLES20.glEnableVertexAttribArray(positionAttrib);
            }
            else
            {
                GLES20.glDisableVertexAttribArray(positionAttrib);
            }
            GLES20.glGetIntegerv(GLES20.GL_ARRAY_BUFFER_BINDING, new int[1], 0);
            GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, state.buffer);
            GlHelper.restoreState(glState, true);
        }
    }
}

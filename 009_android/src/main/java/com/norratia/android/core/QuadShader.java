/*
 * Draws the whole of one texture onto a target framebuffer as a screen-filling quad using OpenGL
 * ES 2.0. init compiles and links a small shader program and uploads a square's corners into a
 * vertex buffer, restoring the program and buffer bindings it found. draw binds the destination,
 * samples the source texture on unit 0, draws the square and puts back the attribute and buffer
 * state it changed. All calls need a current GL context, init must run before draw, and release
 * frees the program and buffers.
 */
package com.norratia.android.core;

import android.opengl.GLES20;

import com.norratia.android.Norratia;

import java.nio.ByteBuffer;
import java.nio.FloatBuffer;

final class QuadShader {
    private int fragmentShader;
    private int vertexShader;
    private int program;
    private int vertexBuffer;
    private int indexBuffer;
    private int positionLocation;
    private int textureLocation;
    private int matrixLocation;

    final boolean init() {
        String precisionString = "\n";
        String str2 = "attribute vec4 a_position;\nuniform mat4 u_matrix;\n";
        // The vertex shader maps clip-space positions in -1..1 to texture coordinates in 0..1, so
        // corner (-1,-1) samples (0,0) and corner (1,1) samples (1,1).
        String vShaderSrc = precisionString + str2 + ("\n\n#ifdef GL_ES\nvarying mediump vec2 v_texCoord;\n#else\nvarying vec2 v_texCoord;\n#endif\n\nvoid main()\n{\n    gl_Position = u_matrix * a_position;\n    v_texCoord =\n" + "        0.5*(a_position.xy+vec2(1.0, 1.0));\n}\n");
        // The fragment shader keeps the texture's color and forces alpha to 1.0.
        String fShaderSrc = "\n#ifdef GL_ES\nprecision lowp float;\n#endif\n\nvarying vec2 v_texCoord;\nuniform sampler2D u_texture;\n" + "\nvoid main()\n{\n   gl_FragColor = vec4( texture2D(u_texture,\n" + "        v_texCoord).xyz, 1.0 );\n}\n";
        this.program = GLES20.glCreateProgram();
        this.vertexShader = compileShader(GLES20.GL_VERTEX_SHADER, vShaderSrc);
        // compileShader returns 0 on failure, and init then returns false at once.
        if (this.vertexShader == 0) {
            return false;
        }
        this.fragmentShader = compileShader(GLES20.GL_FRAGMENT_SHADER, fShaderSrc);
        if (this.fragmentShader == 0) {
            return false;
        }
        GLES20.glAttachShader(this.program, this.vertexShader);
        GLES20.glAttachShader(this.program, this.fragmentShader);
        int[] vattribs = new int[1];
        NorratiaNative.glGetIntegerv(GLES20.GL_MAX_VERTEX_ATTRIBS, vattribs, 0);
        // a_position is bound to the highest attribute slot, for example 15 when
        // GL_MAX_VERTEX_ATTRIBS is 16. The binding must come before glLinkProgram to take effect.
        this.positionLocation = vattribs[0] - 1;
        GLES20.glBindAttribLocation(this.program, this.positionLocation, "a_position");
        GLES20.glLinkProgram(this.program);
        int[] linkStatus = new int[1];
        GLES20.glGetProgramiv(this.program, GLES20.GL_LINK_STATUS, linkStatus, 0);
        // Link and validation failures are only logged, and init goes on and still returns true.
        if (linkStatus[0] != GLES20.GL_TRUE) {
            Norratia.Logger.error("Shader link status non-true.\n");
            String log = GLES20.glGetProgramInfoLog(this.program);
            Norratia.Logger.error(log + "\n");
        } else {
            GLES20.glValidateProgram(this.program);
            linkStatus = new int[1];
            GLES20.glGetProgramiv(this.program, GLES20.GL_VALIDATE_STATUS, linkStatus, 0);
            if (linkStatus[0] != GLES20.GL_TRUE) {
                Norratia.Logger.error("Shader validation failure.\n");
                String log = GLES20.glGetProgramInfoLog(this.program);
                Norratia.Logger.error(log + "\n");
            }
        }
        // Deleting the shaders after linking is allowed, because GL keeps them alive while they
        // stay attached to the program.
        if (vertexShader != GLES20.GL_FALSE) {
            GLES20.glDeleteShader(vertexShader);
            vertexShader = 0;
        }
        if (this.fragmentShader != GLES20.GL_FALSE) {
            GLES20.glDeleteShader(this.fragmentShader);
            this.fragmentShader = 0;
        }
        int[] buffer = new int[1];
        // The current program and both buffer bindings are saved here and restored at the end, so
        // they are unchanged after init.
        NorratiaNative.glGetIntegerv(GLES20.GL_CURRENT_PROGRAM, buffer, 0);
        GLES20.glUseProgram(this.program);
        this.textureLocation = GLES20.glGetUniformLocation(this.program, "u_texture");
        this.matrixLocation = GLES20.glGetUniformLocation(this.program, "u_matrix");
        int[] abuffer2 = new int[1];
        NorratiaNative.glGetIntegerv(GLES20.GL_ARRAY_BUFFER_BINDING, abuffer2, 0);
        int[] ebuffer1 = new int[1];
        NorratiaNative.glGetIntegerv(GLES20.GL_ELEMENT_ARRAY_BUFFER_BINDING, ebuffer1, 0);
        int[] vertexBufferId = new int[1];
        // 32 bytes holds the 8 floats below at 4 bytes each: four (x, y) corners ordered
        // bottom-left, bottom-right, top-left, top-right. A triangle strip turns these into two
        // triangles covering the square.
        int vertexBufferSize = 32;
        GLES20.glGenBuffers(1, vertexBufferId, 0);
        this.vertexBuffer = vertexBufferId[0];
        FloatBuffer vertices = FloatBuffer.wrap(new float[]{-1.0f, -1.0f, 1.0f, -1.0f, -1.0f, 1.0f, 1.0f, 1.0f });
        ByteBuffer indices = ByteBuffer.wrap(new byte[]{0, 1, 2, 3 });
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, this.vertexBuffer);
        GLES20.glBufferData(GLES20.GL_ARRAY_BUFFER, vertexBufferSize, vertices, GLES20.GL_STATIC_DRAW);
        vertexBufferId = new int[1];
        // Four one-byte indices, one per corner.
        int indexBufferSize = 4;
        GLES20.glGenBuffers(1, vertexBufferId, 0);
        this.indexBuffer = vertexBufferId[0];
        GLES20.glBindBuffer(GLES20.GL_ELEMENT_ARRAY_BUFFER, this.indexBuffer);
        GLES20.glBufferData(GLES20.GL_ELEMENT_ARRAY_BUFFER, indexBufferSize, indices, GLES20.GL_STATIC_DRAW);
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, abuffer2[0]);
        GLES20.glBindBuffer(GLES20.GL_ELEMENT_ARRAY_BUFFER, ebuffer1[0]);
        GLES20.glUseProgram(buffer[0]);
        return true;
    }

    final void release() {
        if (this.program != 0) {
            GLES20.glDeleteProgram(this.program);
            this.program = 0;
        }
        if (vertexBuffer != 0) {
            int[] vertexBufferId = new int[1];
            vertexBufferId[0] = this.vertexBuffer;
            GLES20.glDeleteBuffers(1, vertexBufferId, 0);
        }
        if (indexBuffer != 0) {
            int[] indexBufferId = new int[1];
            indexBufferId[0] = this.indexBuffer;
            GLES20.glDeleteBuffers(1, indexBufferId, 0);
        }
    }

    /**
     * Returns the new shader id, or 0 when the source is null or compilation fails. GL never gives
     * 0 to a real shader object, which is why callers test for it.
     */
    private static int compileShader(int type, String shaderSrc) {
        int[] compiled = new int[1];
        int shader = 0;
        if (shaderSrc == null) {
            return 0;
        }
        shader = GLES20.glCreateShader(type);
        GLES20.glShaderSource(shader, shaderSrc);
        GLES20.glCompileShader(shader);
        GLES20.glGetShaderiv(shader, GLES20.GL_COMPILE_STATUS, compiled, 0);
        if (compiled[0] == 0) {
            Norratia.Logger.error("Shader compile status non-zero.\n");
            String shaderLog = GLES20.glGetShaderInfoLog(shader);
            Norratia.Logger.error(shaderLog + "\n");
            shader = 0;
        }
        return shader;
    }

    final void draw(boolean flip, boolean force, FramebufferTarget src, FramebufferTarget dst) {
        GlStateSnapshot info;
        int tmp = 0;
        // The GL state saved here for src's texture is put back at the end by restoreGlState.
        info = GlStateHelper.saveGlState(src.textureId);
        int enabled = GLES20.GL_VERTEX_ATTRIB_ARRAY_ENABLED;
        int size = GLES20.GL_VERTEX_ATTRIB_ARRAY_SIZE;
        int stride = GLES20.GL_VERTEX_ATTRIB_ARRAY_STRIDE;
        int type = GLES20.GL_VERTEX_ATTRIB_ARRAY_TYPE;
        int normalized = GLES20.GL_VERTEX_ATTRIB_ARRAY_NORMALIZED;
        int buffer = GLES20.GL_VERTEX_ATTRIB_ARRAY_BUFFER_BINDING;
        int index = this.positionLocation;
        // Only the enabled flag and the final buffer-binding query are kept, because each query
        // overwrites values[0].
        VertexAttribState vertexAttribState = new VertexAttribState();
        tmp = 0;
        int[] values = new int[1];
        GLES20.glGetVertexAttribiv(index, enabled, values, tmp);
        vertexAttribState.enabled = values[0] != 0;
        tmp = 0;
        GLES20.glGetVertexAttribiv(index, size, values, tmp);
        GLES20.glGetVertexAttribiv(index, type, values, tmp);
        GLES20.glGetVertexAttribiv(index, normalized, values, tmp);
        GLES20.glGetVertexAttribiv(index, stride, values, tmp);
        GLES20.glGetVertexAttribiv(index, buffer, values, tmp);
        vertexAttribState.buffer = values[0];
        dst.bind();
        // The viewport covers the whole destination, so the quad fills it whatever the source's
        // size.
        GLES20.glViewport(0, 0, dst.width, dst.height);
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, src.textureId);
        GLES20.glUseProgram(this.program);
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, this.vertexBuffer);
        GLES20.glBindBuffer(GLES20.GL_ELEMENT_ARRAY_BUFFER, this.indexBuffer);
        GLES20.glEnableVertexAttribArray(this.positionLocation);
        // Two floats per vertex, tightly packed, read from offset 0 of the bound vertex buffer.
        GLES20.glVertexAttribPointer(this.positionLocation, 2, GLES20.GL_FLOAT, false, 0, 0);
        // An identity matrix, so gl_Position equals a_position and the quad spans the full
        // viewport.
        float[] values2 = new float[]{1.0f, 0.0f, 0.0f, 0.0f, 0.0f, 1.0f, 0.0f, 0.0f, 0.0f, 0.0f, 1.0f, 0.0f, 0.0f, 0.0f, 0.0f, 1.0f
        };
        GLES20.glUniformMatrix4fv(this.matrixLocation, 1, false, values2, 0);
        // The sampler reads texture unit 0, where src was bound above.
        GLES20.glUniform1i(this.textureLocation, 0);
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
        index = this.positionLocation;
        VertexAttribState old = vertexAttribState;
        // The position attribute's enabled state and the array buffer binding are put back before
        // the wider restore.
        if (old.enabled) {
            GLES20.glEnableVertexAttribArray(index);
        } else {
            GLES20.glDisableVertexAttribArray(index);
        }
        values = new int[1];
        NorratiaNative.glGetIntegerv(GLES20.GL_ARRAY_BUFFER_BINDING, values, 0);
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, vertexAttribState.buffer);
        GlStateHelper.restoreGlState(info, true);
    }
}

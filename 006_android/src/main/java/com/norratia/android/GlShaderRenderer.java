/*
 * Copies a source offscreen surface's texture onto a target surface's framebuffer as a full-screen
 * quad, optionally flipped vertically. setup must run first: it compiles and links the program,
 * picks the position attribute slot, looks up the uniforms and uploads the quad buffers, then
 * restores the program and buffer bindings it changed. draw binds those objects and issues one
 * triangle-strip draw; with postProcessing set it also saves and restores GL state around the
 * draw. release deletes the program and buffers.
 */
package com.norratia.android;

import android.opengl.GLES20;

import com.norratia.android.core.GlStateSnapshot;

import java.nio.ByteBuffer;
import java.nio.FloatBuffer;

final class GlShaderRenderer {
	/**
	 * GL names and locations written by setup and read by draw and release; each is zero until
	 * setup creates it.
	 */
	private int vertexShader, fragmentShader, createProgram, positionAttrib,
			vertexBuffer, indexBuffer, textureUniform, matrixUniform;

	final boolean setup() {
		String vertexSrc = "\n", fragmentSrc = "\n";

		// Texture coordinates come from the untransformed position, mapping clip space -1..1 to
		// 0..1: corner (-1,-1) samples (0,0) and (1,1) samples (1,1), so u_matrix moves a vertex
		// without changing what it samples.
		vertexSrc += "attribute vec4 a_position;\n"
				+ "uniform mat4 u_matrix;\n" + "\n\n"
				+ "#ifdef GL_ES\n" + "varying mediump vec2 v_texCoord;\n"
				+ "#else\n" + "varying vec2 v_texCoord;\n" + "#endif\n\n"
				+ "void main()\n" + "{\n"
				+ "    gl_Position = u_matrix * a_position;\n"
				+ "    v_texCoord =\n"
				+ "        0.5*(a_position.xy+vec2(1.0, 1.0));\n" + "}\n";

		// Only the sampled RGB is kept and alpha is forced to 1.0, so any transparency in the
		// source is dropped.
		fragmentSrc += "#ifdef GL_ES\n" + "precision lowp float;\n"
				+ "#endif\n\n" + "varying vec2 v_texCoord;\n"
				+ "uniform sampler2D u_texture;\n" + "\n" + "void main()\n"
				+ "{\n" + "   gl_FragColor = vec4( texture2D(u_texture,\n"
				+ "        v_texCoord).xyz, 1.0 );\n" + "}\n";
		
		createProgram = GLES20.glCreateProgram();

		// setup returns false only when a shader fails to compile; a failed link or validation
		// below is just logged and setup still returns true.
		vertexShader = compileShader(GLES20.GL_VERTEX_SHADER, vertexSrc);
		if (vertexShader == 0) {
			return false;
		}

		fragmentShader = compileShader(GLES20.GL_FRAGMENT_SHADER, fragmentSrc);
		if (fragmentShader == 0) {
			return false;
		}

		GLES20.glAttachShader(createProgram, vertexShader);
		GLES20.glAttachShader(createProgram, fragmentShader);

		int[] tempInt = new int[1];

		// the position is bound to the last available attribute slot
		GLES20.glGetIntegerv(GLES20.GL_MAX_VERTEX_ATTRIBS, tempInt, 0);
		// With a limit of 16 attributes this gives slot 15; the binding has to come before
		// glLinkProgram, since locations are fixed at link time.
		positionAttrib = tempInt[0] - 1;

		GLES20.glBindAttribLocation(createProgram, positionAttrib,
				"a_position");

		GLES20.glLinkProgram(createProgram);
		GLES20.glGetProgramiv(createProgram, GLES20.GL_LINK_STATUS, tempInt, 0);
		if (tempInt[0] != GLES20.GL_TRUE) {
			Norratia.Logger.warn("Shader link status non-true.\n");
			String shaderInfoLog = GLES20.glGetProgramInfoLog(createProgram);
			Norratia.Logger.warn(shaderInfoLog + "\n");
		} else {
			GLES20.glGetProgramiv(createProgram, GLES20.GL_VALIDATE_STATUS,
					tempInt, 0);
			if (tempInt[0] != GLES20.GL_TRUE) {
				Norratia.Logger.warn("Shader validation failure.\n");
				String shaderInfoLog = GLES20
						.glGetProgramInfoLog(createProgram);
				Norratia.Logger.warn(shaderInfoLog + "\n");
			}
		}

		// Both shaders are already attached and linked, so flagging them for deletion here does
		// not affect the program.
		if (vertexShader != 0) {
			GLES20.glDeleteShader(vertexShader);
			vertexShader = 0;
		}

		if (fragmentShader != 0) {
			GLES20.glDeleteShader(fragmentShader);
			fragmentShader = 0;
		}

		int[] lastProgram = new int[1];
		GLES20.glGetIntegerv(GLES20.GL_CURRENT_PROGRAM, lastProgram, 0);
		
		GLES20.glUseProgram(createProgram);

		textureUniform = GLES20.glGetUniformLocation(createProgram, "u_texture");
		matrixUniform = GLES20.glGetUniformLocation(createProgram, "u_matrix");
		
		// The array and element buffer bindings, like the program saved above, are recorded
		// because the uploads below rebind both targets.
		int[] existingBuffers = new int[1];
		GLES20.glGetIntegerv(GLES20.GL_ARRAY_BUFFER_BINDING, existingBuffers, 0);
		
		int[] bindingBuffer = new int[1];
		GLES20.glGetIntegerv(GLES20.GL_ELEMENT_ARRAY_BUFFER_BINDING, bindingBuffer, 0);
		
		int[] buffers = new int[1];
		GLES20.glGenBuffers(1, buffers, 0);
		vertexBuffer = buffers[0];

		// Corner order suits a triangle strip: the first three vertices form the lower-left
		// triangle and the last three the upper-right, together covering the whole viewport.
		float[] vertexData = new float[]{
                -1.0f, -1.0f,
                1.0f, -1.0f,
                -1.0f,  1.0f,
                1.0f,  1.0f, };
		
		byte[] indexData = new byte[]{0, 1, 2, 3};
		
		FloatBuffer vertexDataBuffer = FloatBuffer.wrap(vertexData);
		ByteBuffer indexDataBuffer = ByteBuffer.wrap(indexData);
		
		GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, vertexBuffer);
		
		// capacity() counts floats, so 8 floats times 4 bytes gives a 32-byte upload; the index
		// upload below counts bytes directly, 4 in all.
		GLES20.glBufferData(GLES20.GL_ARRAY_BUFFER, vertexDataBuffer.capacity() * 4,
                vertexDataBuffer, GLES20.GL_STATIC_DRAW);

        GLES20.glGenBuffers(1, buffers, 0);
        indexBuffer = buffers[0];
        
        GLES20.glBindBuffer(GLES20.GL_ELEMENT_ARRAY_BUFFER, indexBuffer);
        
        GLES20.glBufferData(GLES20.GL_ELEMENT_ARRAY_BUFFER, indexDataBuffer.capacity(),
                indexDataBuffer, GLES20.GL_STATIC_DRAW);

        // restore whatever was bound before
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, existingBuffers[0]);
        GLES20.glBindBuffer(GLES20.GL_ELEMENT_ARRAY_BUFFER, bindingBuffer[0]);
        
        GLES20.glUseProgram(lastProgram[0]);
        
		return true;
	}

	final void release() {
		if (createProgram != 0) {
			GLES20.glDeleteProgram(createProgram);
			createProgram = 0;
		}
		
		if (vertexBuffer != 0) {
			int[] buffers = new int[1];
			
			buffers[0] = vertexBuffer;
			GLES20.glDeleteBuffers(1, buffers, 0);
		}
		
		if (indexBuffer != 0) {
			int[] buffers = new int[1];
			
			buffers[0] = indexBuffer;
			GLES20.glDeleteBuffers(1, buffers, 0);
		}
	}
	
	/**
	 * Returns the compiled shader name, or 0 for null source or a failed compile, in which case
	 * the info log is written as a warning.
	 */
	private static int compileShader(int type, String shaderCode) {
		int shaderObj;
		int[] tempInt = new int[1];

		if (shaderCode == null) {
			return 0;
		}

		shaderObj = GLES20.glCreateShader(type);
		GLES20.glShaderSource(shaderObj, shaderCode);
		GLES20.glCompileShader(shaderObj);
		GLES20.glGetShaderiv(shaderObj, GLES20.GL_COMPILE_STATUS, tempInt, 0);

		if (tempInt[0] == 0) {
			Norratia.Logger.warn("Shader compile status non-zero.\n");
			String shaderInfoLog = GLES20.glGetShaderInfoLog(shaderObj);
			Norratia.Logger.warn(shaderInfoLog + "\n");
			return 0;
		}

		return shaderObj;
	}

	/**
	 * Renders into target's framebuffer over a drawWidth by drawHeight viewport, sampling source's
	 * texture on unit 0 with the program and buffers from setup.
	 */
	final void draw(boolean postProcessing, boolean flipY, OffscreenSurface source,
            OffscreenSurface target) {
        int attrib = positionAttrib;
        StateHolder restoreGl = null;

        GlStateSnapshot handle = null;
        // Without postProcessing, draw leaves the framebuffer, viewport, texture, program, buffer
        // bindings and attribute enable as it set them.
        if (postProcessing){
            handle = FrameCaptureTarget.saveGLState(source.textureId);

            // save the state of the position attribute so it can be restored
            restoreGl = new StateHolder();
			int[] tempInt = new int[1];

            GLES20.glGetVertexAttribiv(attrib,
                    GLES20.GL_VERTEX_ATTRIB_ARRAY_ENABLED, tempInt, 0);
            restoreGl.active = (tempInt[0] != 0);

            GLES20.glGetVertexAttribiv(attrib,
                    GLES20.GL_VERTEX_ATTRIB_ARRAY_SIZE, tempInt, 0);

            GLES20.glGetVertexAttribiv(attrib,
                    GLES20.GL_VERTEX_ATTRIB_ARRAY_TYPE, tempInt, 0);

            GLES20.glGetVertexAttribiv(attrib,
                    GLES20.GL_VERTEX_ATTRIB_ARRAY_NORMALIZED, tempInt, 0);

            GLES20.glGetVertexAttribiv(attrib,
                    GLES20.GL_VERTEX_ATTRIB_ARRAY_STRIDE, tempInt, 0);

            GLES20.glGetVertexAttribiv(attrib,
                    GLES20.GL_VERTEX_ATTRIB_ARRAY_BUFFER_BINDING, tempInt, 0);
            // count holds the array buffer name bound to the attribute, not a count; it is rebound
            // after the draw.
            restoreGl.count = tempInt[0];
        }

        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, target.framebufferId);
        GLES20.glViewport(0, 0, target.drawWidth, target.drawHeight);

        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, source.textureId);

        GLES20.glUseProgram(createProgram);
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, vertexBuffer);
        GLES20.glBindBuffer(GLES20.GL_ELEMENT_ARRAY_BUFFER, indexBuffer);

        GLES20.glEnableVertexAttribArray(positionAttrib);
        GLES20.glVertexAttribPointer(positionAttrib, 2, GLES20.GL_FLOAT, false,
                0, 0);

        // Column-major identity; with flipY, element 5 becomes -1, so the corner at y=-1 lands at
        // y=1 while still sampling t=0, mirroring the image vertically.
        float[] matrix = new float[]{1.0f, 0, 0, 0, 0, 1.0f, 0, 0, 0, 0, 1.0f,
                0, 0, 0, 0, 1.0f};

        if (flipY)
                matrix[5] = -1.0f;

        GLES20.glUniformMatrix4fv(matrixUniform, 1, false, matrix, 0);

        // Sampler unit 0 matches the GL_TEXTURE0 unit the source texture was bound to.
        GLES20.glUniform1i(textureUniform, 0);
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);

        if (postProcessing) {
            // restore the saved attribute state
            if (restoreGl.active)
                GLES20.glEnableVertexAttribArray(attrib);
            else
                GLES20.glDisableVertexAttribArray(attrib);

            GLES20.glGetIntegerv(GLES20.GL_ARRAY_BUFFER_BINDING,
                    new int[1], 0);
            GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, restoreGl.count);
            
            // The handle returned by saveGLState before the draw is handed back here, so the two
            // calls stay paired inside the postProcessing branch.
            FrameCaptureTarget.restoreGLState(handle, true);
        }
    }
}

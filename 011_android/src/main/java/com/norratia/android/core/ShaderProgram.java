/*
 * Holds a small GL program that copies one RenderTarget's texture onto another's framebuffer by
 * drawing a full-viewport quad. initialize compiles and links the shaders, looks up the uniforms
 * and uploads the quad's vertex and index buffers. draw binds dest's framebuffer and src's texture
 * and issues the draw, and release deletes the program and the buffers. initialize must run before
 * draw, and all three need a current GL context. draw can save and restore the caller's GL state
 * around the copy.
 */
package com.norratia.android.core;

import android.opengl.GLES20;

import com.norratia.android.Norratia;

import java.nio.ByteBuffer;
import java.nio.FloatBuffer;

final class ShaderProgram {

	// * Core

	final boolean initialize() {

		//
		// Compile the shaders.
		//

		final String vs = "\n"
			+ "attribute vec4 a_position;\n"
			+ "uniform mat4 u_matrix;\n"
			+ "\n\n"
			+ "#ifdef GL_ES\n"
			+ "varying mediump vec2 v_texCoord;\n"
			+ "#else\n"
			+ "varying vec2 v_texCoord;\n"
			+ "#endif\n\n"
			+ "void main()\n"
			+ "{\n"
			+ "    gl_Position = u_matrix * a_position;\n"
			+ "    v_texCoord =\n"
			+ "        0.5*(a_position.xy+vec2(1.0, 1.0));\n"
			+ "}\n";
		
		// The vertex shader derives texture coordinates from position, mapping -1..1 to 0..1 (x =
		// -1 gives 0, x = 1 gives 1). The fragment shader samples only RGB and forces alpha to
		// 1.0, so source alpha is dropped.
		final String fs = "\n"
			+ "#ifdef GL_ES\n"
			+ "precision lowp float;\n"
			+ "#endif\n\n"
			+ "varying vec2 v_texCoord;\n"
			+ "uniform sampler2D u_texture;\n"
			+ "\n"
			+ "void main()\n"
			+ "{\n"
			+ "   gl_FragColor = vec4( texture2D(u_texture,\n"
			+ "        v_texCoord).xyz, 1.0 );\n"
			+ "}\n";

		// Returns false if either shader fails to compile; a link or validation failure is only
		// logged, and the method still returns true.
		program = GLES20.glCreateProgram();
		vertexShader = compileShader(GLES20.GL_VERTEX_SHADER, vs);
		if (vertexShader == 0)
			return false;
		fragmentShader = compileShader(GLES20.GL_FRAGMENT_SHADER, fs);
		if (fragmentShader == 0)
			return false;

		GLES20.glAttachShader(program, vertexShader);
		GLES20.glAttachShader(program, fragmentShader);

		int status[] = new int[1];

		int maxAttribs[] = new int[1];
		NorratiaNative.glGetIntegerv(GLES20.GL_MAX_VERTEX_ATTRIBS,
			maxAttribs, 0);
		// The position attribute takes the highest slot; for example, with 16 attributes it binds
		// at index 15. The binding must come before glLinkProgram to take effect.
		positionLocation = maxAttribs[0] - 1;

		GLES20.glBindAttribLocation(program, positionLocation,
			"a_position");

		//
		// Link the shaders.
		//

		GLES20.glLinkProgram(program);
		GLES20.glGetProgramiv(program, GLES20.GL_LINK_STATUS, status, 0);
		if (status[0] != GLES20.GL_TRUE) {
			Norratia.Logger.error("Shader link status non-true.\n");
			String log = GLES20.glGetProgramInfoLog(program);
			Norratia.Logger.error(log + "\n");
		}
		else {
			GLES20.glValidateProgram(program);
			GLES20.glGetProgramiv(program, GLES20.GL_VALIDATE_STATUS,
				status, 0);
			if (status[0] != GLES20.GL_TRUE) {
				Norratia.Logger.error(
					"Shader validation failure.\n");
				String log = GLES20.glGetProgramInfoLog(program);
				Norratia.Logger.error(log + "\n");
			}
		}

		//
		// Delete the shaders once the program is linked.
		//

		if (vertexShader != 0) {
			// Attached shaders can be deleted after linking; the program keeps them alive.
			GLES20.glDeleteShader(vertexShader);
			vertexShader = 0;
		}
		if (fragmentShader != 0) {
			GLES20.glDeleteShader(fragmentShader);
			fragmentShader = 0;
		}

		//
		// Get program uniform locations.
		//

		int savedProgram[] = new int[1];
		NorratiaNative.glGetIntegerv(GLES20.GL_CURRENT_PROGRAM,
			savedProgram, 0);
		// The program is made current only for the uniform lookups and is swapped back at the end.
		GLES20.glUseProgram(program);
		textureLocation = GLES20.glGetUniformLocation(program,
			"u_texture");
		matrixLocation = GLES20.glGetUniformLocation(program, "u_matrix");

		//
		// Initialize geometry.
		//

		int savedArrayBuffer[] = new int[1];
		NorratiaNative.glGetIntegerv(GLES20.GL_ARRAY_BUFFER_BINDING,
			savedArrayBuffer, 0);
		int savedElementArrayBuffer[] = new int[1];
		NorratiaNative.glGetIntegerv(GLES20.GL_ELEMENT_ARRAY_BUFFER_BINDING,
			savedElementArrayBuffer, 0);

		int buffers[] = new int[1];
		GLES20.glGenBuffers(1, buffers, 0);
		vertexBuffer = buffers[0];
		// The four corners of clip space in triangle-strip order; 8 floats at 4 bytes each gives
		// the 32-byte upload.
		float vboData[] = new float[] {
			-1.0f, -1.0f,
			1.0f, -1.0f,
			-1.0f, 1.0f,
			1.0f, 1.0f
		};
		FloatBuffer vboBuffer = FloatBuffer.wrap(vboData);
		byte[] indexData = new byte[] {
			0, 1, 2, 3
		};
		ByteBuffer indexBuffer2 = ByteBuffer.wrap(indexData);
		GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, vertexBuffer);
		GLES20.glBufferData(GLES20.GL_ARRAY_BUFFER,
			4 * vboData.length, vboBuffer, GLES20.GL_STATIC_DRAW);

		GLES20.glGenBuffers(1, buffers, 0);
		indexBuffer = buffers[0];
		GLES20.glBindBuffer(GLES20.GL_ELEMENT_ARRAY_BUFFER, indexBuffer);
		GLES20.glBufferData(GLES20.GL_ELEMENT_ARRAY_BUFFER,
			indexData.length, indexBuffer2, GLES20.GL_STATIC_DRAW);

		// The caller's array and element-array bindings are put back, so the new buffers are bound
		// again only in draw.
		GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, savedArrayBuffer[0]);
		GLES20.glBindBuffer(GLES20.GL_ELEMENT_ARRAY_BUFFER,
			savedElementArrayBuffer[0]);

		//
		// Restore state.
		//

		GLES20.glUseProgram(savedProgram[0]);

		return true;
	}

	final void release() {
		if (program != 0) {
			GLES20.glDeleteProgram(program);
			program = 0;
		}
		if (vertexBuffer != 0) {
			int[] buffers = new int[1];
			buffers[0] = vertexBuffer;
			GLES20.glDeleteBuffers(1, buffers, 0);
			vertexBuffer = 0;
		}
		if (indexBuffer != 0) {
			int[] buffers = new int[1];
			buffers[0] = indexBuffer;
			GLES20.glDeleteBuffers(1, buffers, 0);
			indexBuffer = 0;
		}
	}

	/**
	 * Logs the info log and returns 0 for a null source or a failed compile; otherwise returns the
	 * new shader name.
	 */
	private static int compileShader(int type, String source) {

		int status[] = new int[1];

		if (source == null)
			return 0;

		int shader = GLES20.glCreateShader(type);
		GLES20.glShaderSource(shader, source);
		GLES20.glCompileShader(shader);
		GLES20.glGetShaderiv(shader, GLES20.GL_COMPILE_STATUS, status, 0);

		if (status[0] == 0) {
			Norratia.Logger.error("Shader compile status non-zero.\n");

			String log = GLES20.glGetShaderInfoLog(shader);
			Norratia.Logger.error(log + "\n");

			return 0;
		}

		return shader;
	}

	// * Rendering

	final void draw(boolean saveState, boolean flipY, RenderTarget src,
		RenderTarget dest) {

		// When saveState is false, the caller's framebuffer, viewport, texture, program and
		// attribute bindings stay changed after the draw.
		VertexAttribState vertexAttribState = null;
		GlStateSnapshot savedState = null;

		//
		// Save GL state if required.
		//

		if (saveState) {
			savedState = GlHelper.saveState(src.texture);
			// Only the quad's attribute slot is captured, since it is the one draw enables and
			// points at vertexBuffer.
			int index = positionLocation;
			VertexAttribState state = new VertexAttribState();
			int temp[] = new int[1];
			GLES20.glGetVertexAttribiv(index, GLES20.GL_VERTEX_ATTRIB_ARRAY_ENABLED,
				temp, 0);
			state.enabled = temp[0] != 0;
			// Only the enabled flag and the buffer binding are kept.
			GLES20.glGetVertexAttribiv(index, GLES20.GL_VERTEX_ATTRIB_ARRAY_SIZE,
				temp, 0);
			GLES20.glGetVertexAttribiv(index, GLES20.GL_VERTEX_ATTRIB_ARRAY_TYPE,
				temp, 0);
			GLES20.glGetVertexAttribiv(index,
				GLES20.GL_VERTEX_ATTRIB_ARRAY_NORMALIZED, temp, 0);
			GLES20.glGetVertexAttribiv(index, GLES20.GL_VERTEX_ATTRIB_ARRAY_STRIDE,
				temp, 0);
			GLES20.glGetVertexAttribiv(index,
				GLES20.GL_VERTEX_ATTRIB_ARRAY_BUFFER_BINDING, temp, 0);
			state.buffer = temp[0];
			vertexAttribState = state;
		}

		//
		// Bind destination framebuffer and source texture.
		//

		NorratiaNative.glBindFramebuffer(GLES20.GL_FRAMEBUFFER,
			dest.framebuffer);
		// The viewport covers the whole destination, so the source is stretched to dest's size
		// whatever src's width and height are.
		GLES20.glViewport(0, 0, dest.width, dest.height);
		GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
		GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, src.texture);

		//
		// Configure OpenGL state.
		//

		GLES20.glUseProgram(program);

		GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, vertexBuffer);
		GLES20.glBindBuffer(GLES20.GL_ELEMENT_ARRAY_BUFFER, indexBuffer);
		GLES20.glEnableVertexAttribArray(positionLocation);
		// Two floats per vertex, tightly packed from offset 0 of vertexBuffer.
		GLES20.glVertexAttribPointer(positionLocation, 2, GLES20.GL_FLOAT,
			false, 0, 0);

		float matrixData[] = { 1.0f, 0.0f, 0.0f, 0.0f, 0.0f, 1.0f, 0.0f,
			0.0f, 0.0f, 0.0f, 1.0f, 0.0f, 0.0f, 0.0f, 0.0f, 1.0f };
		// Element 5 of the column-major matrix is the Y scale. Setting it to -1 mirrors the quad
		// vertically, so a vertex at y = -1 lands at y = 1 while its texture coordinate stays the
		// same.
		if (flipY)
			matrixData[5] = -1.0f;
		GLES20.glUniformMatrix4fv(matrixLocation, 1, false, matrixData, 0);
		// Sampler 0 matches the texture bound on unit GL_TEXTURE0 above.
		GLES20.glUniform1i(textureLocation, 0);

		// Draws the four vertices directly as a triangle strip: two triangles that cover the
		// viewport.
		GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);

		//
		// Restore GL state if saved earlier.
		//

		if (saveState) {
			// vertexAttribState is non-null here because it was filled under the same saveState
			// condition.
			if (vertexAttribState.enabled)
				GLES20.glEnableVertexAttribArray(positionLocation);
			else
				GLES20.glDisableVertexAttribArray(positionLocation);

			int savedBuffer[] = new int[1];
			NorratiaNative.glGetIntegerv(
				GLES20.GL_ARRAY_BUFFER_BINDING, savedBuffer, 0);
			GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER,
				vertexAttribState.buffer);

			GlHelper.restoreState(savedState, true);
		}
	}

	// - Private

	private int vertexBuffer;
	private int indexBuffer;
	private int program;
	private int vertexShader, fragmentShader;
	private int positionLocation;

	private int textureLocation;
	private int matrixLocation;

}

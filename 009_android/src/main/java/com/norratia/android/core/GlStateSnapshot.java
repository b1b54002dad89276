package com.norratia.android.core;

/**
 * The GL state that the recorder changes while it draws, saved so it can be put back for the
 * game afterwards. The texture parameters are only filled in when a texture was given to the
 * save call.
 */
public final class GlStateSnapshot {
	public int activeTexture;
	public int textureBinding;
	public int program;
	public int elementArrayBufferBinding;
	public int arrayBufferBinding;
	public int depthFunc;
	public int minFilter;
	public int magFilter;
	public int wrapS;
	public int wrapT;
	public int framebufferBinding;

	public boolean blendEnabled;
	public boolean cullFaceEnabled;
	public boolean depthTestEnabled;
	/**
	 * FrameCaptureTarget.saveGLState sets neither of these two fields, so after that call they
	 * stay false.
	 */
	public boolean stencilTestEnabled;
	public boolean scissorTestEnabled;

	/**
	 * The four values are x, y, width and height, in the order GL_VIEWPORT returns them.
	 */
	public int[] viewport = new int[4];
}

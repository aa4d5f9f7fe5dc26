package com.valrofen.tgv.lib;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * This class implements the Renderer interface for OpenGL rendering, forwarding
 * the rendering events to the native runtime.
 */
public class TGVGlRenderer implements TGVGLSurfaceView.Renderer {

	private TGVGlDisplay myGlSurfaceView;
	private boolean nativeCreatedCalled = false;
	
	/**
	 * The constructor
	 * 
	 * @param tgvGLSurfaceView TGVGLSurfaceView
	 */
	public TGVGlRenderer(TGVGLSurfaceView tgvGLSurfaceView) {
		// The view must be a TGVGlDisplay, or this cast throws.
		myGlSurfaceView = (TGVGlDisplay)tgvGLSurfaceView;
		nativeInit(); // Trigger native init
	}
	
	/**
	 * The actual config spec for the TGVGlRenderer.
	 * @return the EGL attribute list
	 */
	public int[] getConfigSpec() {
		// Config spec sets the kind of GLES display thats passed to the native runtime
		return new int[]{ 
			EGL10.EGL_RED_SIZE, 5,
			EGL10.EGL_GREEN_SIZE, 6,
			EGL10.EGL_BLUE_SIZE, 5,
			EGL10.EGL_DEPTH_SIZE,24,
			EGL10.EGL_NONE };
	}
	
	/**
	 * Called when the surface is created. The native side is only notified
	 * the first time.
	 * 
	 * @param config - The EGL configuration used when creating the surface.
	 */
	@Override
	public void onSurfaceCreated(final GL10 glUnused, final EGLConfig config) {
		// nativeCreated runs once per renderer. Later surface recreations reach native code only
		// through onSurfaceChanged and onInvalidate.
		if (nativeCreatedCalled == false) {
			nativeCreated();
			nativeCreatedCalled = true;
		}
	}
	/**
	 * This is called when the surface size is changed, and also just afterwards
	 * if the surface has been lost and recreated.
	 * 
	 * @param width - The surface width.
	 * @param height - The surface height.
	 */
	@Override
	public void onSurfaceChanged(final GL10 glUnused, final int width, final int height) {
		nativeResize(width, height);
	}
	
	/**
	 * Called to draw the current frame. This triggers the native drawing code.
	 */
	@Override
	public void onDrawFrame(final GL10 glUnused) {
		nativeRender();
	}

	/**
	 * Called when native resources need to be invalidated.
	 */
	@Override
	public void onInvalidate() {
		nativeInvalidate();
	}
	
	/**
	 * Method to request a render from the underlying view.
	 */
	public void requestRender() {
		myGlSurfaceView.requestRender();
	}
	
	/**
	 * Method to force a swap on the underlying view.
	 */
	public void swapBuffers() {
		myGlSurfaceView.swapBuffers();
	}
	
	
	/**
	 * Native method to Initialise displays.
	 */
	private native void nativeInit();
	
	
	/**
	 * Native method to free any acquired resources.
	 */
	private static native void nativeDone();
	
	
	
	/**
	 * Native render method
	 */
	private static native void nativeRender();


    /**
     * Native method to be informed of viewport resizing.
     * @param width The new width.
     * @param height The new height.
     */
	private static native void nativeResize(int width, int height);


	/**
	 * Native method to be informed of forced resource reloads.
	 */
	private static native void nativeInvalidate();


	/**
	 * Native method to be informed of viewport initialisation.
	 */
	private native void nativeCreated();
}

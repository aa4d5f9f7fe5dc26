package com.valrofen.tgv.lib;

/**
 * TGVCore loads the native TGV library and initialises JNI.
 */

public class TGVCore {
    /**
     * This constructor will load the platform library from the system.
     * 
     * @param app - An Android Activity in order to use native methods whilst
     * the application is running.
     */
    public TGVCore(final Object app) {
        // load Picsel library
        initCore(app, false, "picsel");
    }

    /**
     * This constructor will load the platform library from the file path that
     * is provided.
     * 
     * @param app - An Android Activity in order to use native methods whilst
     * the application is running.
     * 
     * @param filePath - A complete path to a TGV library.
     */
    public TGVCore(final Object app, final String filePath) {
        // load the library
        initCore(app, true, filePath);
    }

    /**
     * This will allow Picsel native library to be loaded.
     * 
     * @param app - An Android Activity in order to use native methods whilst
     * the application is running.
     * 
     * @param fullPath - Flag to determine if the library must be loaded using
     * the full file path to the library.
     * 
     * @param libPath - A path to the library to be loaded.
     */
    private void initCore(final Object app,
                          final boolean fullPath,
                          final String libPath) {
        // Load the native library

        if (fullPath) {
            // This branch needs an absolute file path. The library must be loaded before
            // initStaticData or initNative is called, or those native calls fail with
            // UnsatisfiedLinkError.
            System.load(libPath);
        } else {
            // loadLibrary takes a bare name and maps it to the platform file name, so "picsel"
            // resolves to libpicsel.so on Android.
            System.loadLibrary(libPath);
        }

        // Initialise the native side
        initStaticData();
        // The static setup runs first, then the per-instance setup. app is passed unchecked as a
        // plain Object, although the public constructors document it as an Activity.
        initNative(app);
    }

    /**
     * Static method to initialise native code to deal with static data
     */
    private static native void initStaticData();

    /**
     * Initialise the native methods
     * 
     * @param app - Reference to the android Activity
     */
    private native void initNative(final Object app);

    /**
     * Determines whether OpenGL ES is currently active for rendering engine
     * 
     * @return flag to determine if OpenGL ES active
     */
    public native static boolean useOpenGL();
}

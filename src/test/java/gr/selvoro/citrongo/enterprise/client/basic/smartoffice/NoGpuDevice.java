package gr.selvoro.citrongo.enterprise.client.basic.smartoffice;

/**
 * Puts in place the stand-in EGL/GL driver of a device without a GPU (stubs/native/nogpu.c) for
 * the platform classes the viewer's GPU probe calls, which a JVM has no driver for.
 */
final class NoGpuDevice {
    private static boolean installed;

    private NoGpuDevice() {
    }

    static synchronized void install() throws ClassNotFoundException {
        if (installed) {
            return;
        }
        // EGLContext (javax.*) comes from the JVM's class loader, so its driver classes do too
        ClassLoader platform = ClassLoader.getSystemClassLoader();
        Class<?> egl = Class.forName("com.google.android.gles_jni.EGLImpl", false, platform);
        Class<?> gl = Class.forName("com.google.android.gles_jni.GLImpl", false, platform);
        System.loadLibrary("nogpu");
        if (!install(egl, gl)) {
            throw new IllegalStateException("EGL stand-in not registered");
        }
        installed = true;
    }

    private static native boolean install(Class<?> egl, Class<?> gl);
}

/* Stand-in for the EGL/GL driver of a device without a GPU (Robolectric runs on a JVM, where the
 * platform's libandroid_runtime is absent): install() registers natives for the platform classes
 * com.google.android.gles_jni.EGLImpl and GLImpl that find no display, context or surface and name
 * a software renderer, so a GPU probe picks software rendering. */
#include <jni.h>

#define EGL_SUCCESS 0x3000

static void classInit(JNIEnv *env, jclass cls) { }
static jlong noHandle0(JNIEnv *env, jobject self) { return 0; }
static jlong getDisplay(JNIEnv *env, jobject self, jobject d) { return 0; }
static jboolean initialize(JNIEnv *env, jobject self, jobject d, jintArray v) { return JNI_FALSE; }
static jint getError(JNIEnv *env, jobject self) { return EGL_SUCCESS; }
static jboolean chooseConfig(JNIEnv *env, jobject self, jobject d, jintArray a, jobjectArray c, jint n, jintArray num)
{
    if (num != NULL && (*env)->GetArrayLength(env, num) > 0) {
        jint zero = 0;
        (*env)->SetIntArrayRegion(env, num, 0, 1, &zero);
    }
    return JNI_FALSE;
}
static jlong createContext(JNIEnv *env, jobject self, jobject d, jobject c, jobject s, jintArray a) { return 0; }
static jlong createPbuffer(JNIEnv *env, jobject self, jobject d, jobject c, jintArray a) { return 0; }
static jboolean makeCurrent(JNIEnv *env, jobject self, jobject d, jobject r, jobject w, jobject c) { return JNI_FALSE; }
static jboolean destroy2(JNIEnv *env, jobject self, jobject d, jobject o) { return JNI_FALSE; }
static jboolean terminate(JNIEnv *env, jobject self, jobject d) { return JNI_FALSE; }
static jstring glGetString(JNIEnv *env, jobject self, jint name) { return (*env)->NewStringUTF(env, "Software Rasterizer"); }

#define D "Ljavax/microedition/khronos/egl/EGLDisplay;"
#define C "Ljavax/microedition/khronos/egl/EGLConfig;"
#define X "Ljavax/microedition/khronos/egl/EGLContext;"
#define S "Ljavax/microedition/khronos/egl/EGLSurface;"

static const JNINativeMethod eglMethods[] = {
    {"_nativeClassInit", "()V", (void *) classInit},
    {"_eglGetDisplay", "(Ljava/lang/Object;)J", (void *) getDisplay},
    {"eglInitialize", "(" D "[I)Z", (void *) initialize},
    {"eglGetError", "()I", (void *) getError},
    {"eglChooseConfig", "(" D "[I[Ljavax/microedition/khronos/egl/EGLConfig;I[I)Z", (void *) chooseConfig},
    {"_eglCreateContext", "(" D C X "[I)J", (void *) createContext},
    {"_eglCreatePbufferSurface", "(" D C "[I)J", (void *) createPbuffer},
    {"eglMakeCurrent", "(" D S S X ")Z", (void *) makeCurrent},
    {"eglDestroySurface", "(" D S ")Z", (void *) destroy2},
    {"eglDestroyContext", "(" D X ")Z", (void *) destroy2},
    {"eglTerminate", "(" D ")Z", (void *) terminate},
    {"_eglGetCurrentContext", "()J", (void *) noHandle0},
    {"_eglGetCurrentDisplay", "()J", (void *) noHandle0},
};

static const JNINativeMethod glMethods[] = {
    {"_nativeClassInit", "()V", (void *) classInit},
    {"_glGetString", "(I)Ljava/lang/String;", (void *) glGetString},
};

/* Called as install(EGLImpl.class, GLImpl.class) by the class that loads this library. */
JNIEXPORT jboolean JNICALL Java_gr_selvoro_citrongo_enterprise_client_basic_smartoffice_NoGpuDevice_install(
        JNIEnv *env, jclass self, jclass egl, jclass gl)
{
    if ((*env)->RegisterNatives(env, egl, eglMethods, sizeof(eglMethods) / sizeof(eglMethods[0])) != 0)
        return JNI_FALSE;
    return (*env)->RegisterNatives(env, gl, glMethods, sizeof(glMethods) / sizeof(glMethods[0])) == 0;
}

/* Stand-in for the document engine's native library libpicsel: every native method of the binding
 * (com.valrofen.tgv.lib.*) is handed to the static Java method <Class>_<method>(Object self, ...) of the
 * stand-in engine com.valrofen.tgv.lib.PicselEngine, found through the caller's class loader. */
#include <jni.h>
#include <stdarg.h>

#define ENGINE "com/valrofen/tgv/lib/PicselEngine"

static jmethodID find(JNIEnv *env, jclass *cls, const char *name, const char *sig)
{
    *cls = (*env)->FindClass(env, ENGINE);
    if (*cls == NULL)
        return NULL;
    return (*env)->GetStaticMethodID(env, *cls, name, sig);
}

static void callV(JNIEnv *env, const char *name, const char *sig, ...)
{
    jclass cls;
    va_list ap;
    jmethodID m = find(env, &cls, name, sig);
    if (m == NULL)
        return;
    va_start(ap, sig);
    (*env)->CallStaticVoidMethodV(env, cls, m, ap);
    va_end(ap);
}

static jint callI(JNIEnv *env, const char *name, const char *sig, ...)
{
    jclass cls;
    va_list ap;
    jint r;
    jmethodID m = find(env, &cls, name, sig);
    if (m == NULL)
        return 0;
    va_start(ap, sig);
    r = (*env)->CallStaticIntMethodV(env, cls, m, ap);
    va_end(ap);
    return r;
}

static jboolean callZ(JNIEnv *env, const char *name, const char *sig, ...)
{
    jclass cls;
    va_list ap;
    jboolean r;
    jmethodID m = find(env, &cls, name, sig);
    if (m == NULL)
        return JNI_FALSE;
    va_start(ap, sig);
    r = (*env)->CallStaticBooleanMethodV(env, cls, m, ap);
    va_end(ap);
    return r;
}

JNIEXPORT void JNICALL Java_com_valrofen_tgv_lib_TGVCore_initStaticData(JNIEnv *env, jclass self)
{
    callV(env, "TGVCore_initStaticData", "(Ljava/lang/Object;)V", self);
}

JNIEXPORT void JNICALL Java_com_valrofen_tgv_lib_TGVCore_initNative(JNIEnv *env, jobject self, jobject a0)
{
    callV(env, "TGVCore_initNative", "(Ljava/lang/Object;Ljava/lang/Object;)V", self, a0);
}

JNIEXPORT jboolean JNICALL Java_com_valrofen_tgv_lib_TGVCore_useOpenGL(JNIEnv *env, jclass self)
{
    return callZ(env, "TGVCore_useOpenGL", "(Ljava/lang/Object;)Z", self);
}

JNIEXPORT jint JNICALL Java_com_valrofen_tgv_lib_TGVInstanceManager_getAlienContext(JNIEnv *env, jclass self)
{
    return callI(env, "TGVInstanceManager_getAlienContext", "(Ljava/lang/Object;)I", self);
}

JNIEXPORT jint JNICALL Java_com_valrofen_tgv_lib_TGVThread_getAlienContext(JNIEnv *env, jobject self)
{
    return callI(env, "TGVThread_getAlienContext", "(Ljava/lang/Object;)I", self);
}

JNIEXPORT jint JNICALL Java_com_valrofen_tgv_lib_TGVTimer_getAlienContext(JNIEnv *env, jobject self)
{
    return callI(env, "TGVTimer_getAlienContext", "(Ljava/lang/Object;)I", self);
}

JNIEXPORT void JNICALL Java_com_valrofen_tgv_lib_TGVTimer_setAlienContext(JNIEnv *env, jobject self, jint a0)
{
    callV(env, "TGVTimer_setAlienContext", "(Ljava/lang/Object;I)V", self, a0);
}

JNIEXPORT void JNICALL Java_com_valrofen_tgv_lib_TGVDisplay_initDisplay(JNIEnv *env, jobject self)
{
    callV(env, "TGVDisplay_initDisplay", "(Ljava/lang/Object;)V", self);
}

JNIEXPORT void JNICALL Java_com_valrofen_tgv_lib_TGVGlDisplay_initDisplay(JNIEnv *env, jobject self)
{
    callV(env, "TGVGlDisplay_initDisplay", "(Ljava/lang/Object;)V", self);
}

JNIEXPORT void JNICALL Java_com_valrofen_tgv_lib_TGVGlRenderer_nativeInit(JNIEnv *env, jobject self)
{
    callV(env, "TGVGlRenderer_nativeInit", "(Ljava/lang/Object;)V", self);
}

JNIEXPORT void JNICALL Java_com_valrofen_tgv_lib_TGVGlRenderer_nativeCreated(JNIEnv *env, jobject self)
{
    callV(env, "TGVGlRenderer_nativeCreated", "(Ljava/lang/Object;)V", self);
}

JNIEXPORT void JNICALL Java_com_valrofen_tgv_lib_TGVGlRenderer_nativeDone(JNIEnv *env, jclass self)
{
    callV(env, "TGVGlRenderer_nativeDone", "(Ljava/lang/Object;)V", self);
}

JNIEXPORT void JNICALL Java_com_valrofen_tgv_lib_TGVGlRenderer_nativeRender(JNIEnv *env, jclass self)
{
    callV(env, "TGVGlRenderer_nativeRender", "(Ljava/lang/Object;)V", self);
}

JNIEXPORT void JNICALL Java_com_valrofen_tgv_lib_TGVGlRenderer_nativeResize(JNIEnv *env, jclass self, jint a0, jint a1)
{
    callV(env, "TGVGlRenderer_nativeResize", "(Ljava/lang/Object;II)V", self, a0, a1);
}

JNIEXPORT void JNICALL Java_com_valrofen_tgv_lib_TGVGlRenderer_nativeInvalidate(JNIEnv *env, jclass self)
{
    callV(env, "TGVGlRenderer_nativeInvalidate", "(Ljava/lang/Object;)V", self);
}

JNIEXPORT void JNICALL Java_com_valrofen_tgv_lib_screen_TGVScreen_initScreen(JNIEnv *env, jobject self)
{
    callV(env, "TGVScreen_initScreen", "(Ljava/lang/Object;)V", self);
}

JNIEXPORT jint JNICALL Java_com_valrofen_tgv_lib_screen_TGVScreen_nativeGetScreenFormatSize(JNIEnv *env, jobject self, jint a0)
{
    return callI(env, "TGVScreen_nativeGetScreenFormatSize", "(Ljava/lang/Object;I)I", self, a0);
}

JNIEXPORT jint JNICALL Java_com_valrofen_tgv_lib_screen_TGVScreen_nativeRotate(JNIEnv *env, jobject self, jint a0)
{
    return callI(env, "TGVScreen_nativeRotate", "(Ljava/lang/Object;I)I", self, a0);
}

JNIEXPORT jint JNICALL Java_com_valrofen_tgv_lib_screen_TGVScreen_nativeResize(JNIEnv *env, jobject self, jint a0, jint a1, jint a2, jint a3)
{
    return callI(env, "TGVScreen_nativeResize", "(Ljava/lang/Object;IIII)I", self, a0, a1, a2, a3);
}

JNIEXPORT jint JNICALL Java_com_valrofen_tgv_lib_screen_TGVScreen_nativeResizeRotate(JNIEnv *env, jobject self, jint a0, jint a1, jint a2, jint a3, jint a4)
{
    return callI(env, "TGVScreen_nativeResizeRotate", "(Ljava/lang/Object;IIIII)I", self, a0, a1, a2, a3, a4);
}

JNIEXPORT void JNICALL Java_com_valrofen_tgv_lib_screen_TGVScreen_nativeRedraw(JNIEnv *env, jobject self)
{
    callV(env, "TGVScreen_nativeRedraw", "(Ljava/lang/Object;)V", self);
}

JNIEXPORT jint JNICALL Java_com_valrofen_tgv_lib_screen_TGVScreen_nativeCapture(JNIEnv *env, jobject self, jbyteArray a0, jint a1, jint a2)
{
    return callI(env, "TGVScreen_nativeCapture", "(Ljava/lang/Object;[BII)I", self, a0, a1, a2);
}

JNIEXPORT jint JNICALL Java_com_valrofen_tgv_lib_screen_TGVScreen_nativePhysicalRotation(JNIEnv *env, jobject self, jint a0)
{
    return callI(env, "TGVScreen_nativePhysicalRotation", "(Ljava/lang/Object;I)I", self, a0);
}

JNIEXPORT jint JNICALL Java_com_valrofen_tgv_lib_screen_TGVScreen_nativeSetActiveRectangle(JNIEnv *env, jobject self, jint a0, jint a1, jint a2, jint a3)
{
    return callI(env, "TGVScreen_nativeSetActiveRectangle", "(Ljava/lang/Object;IIII)I", self, a0, a1, a2, a3);
}

JNIEXPORT void JNICALL Java_com_valrofen_tgv_lib_request_TGVRequest_initRequest(JNIEnv *env, jobject self)
{
    callV(env, "TGVRequest_initRequest", "(Ljava/lang/Object;)V", self);
}

JNIEXPORT void JNICALL Java_com_valrofen_tgv_lib_request_TGVRequest_nativeNotifyDocumentPassword(JNIEnv *env, jobject self, jint a0, jint a1, jstring a2)
{
    callV(env, "TGVRequest_nativeNotifyDocumentPassword", "(Ljava/lang/Object;IILjava/lang/String;)V", self, a0, a1, a2);
}

JNIEXPORT void JNICALL Java_com_valrofen_tgv_lib_request_TGVRequest_nativeNotifySearchNextPage(JNIEnv *env, jobject self, jint a0, jint a1)
{
    callV(env, "TGVRequest_nativeNotifySearchNextPage", "(Ljava/lang/Object;II)V", self, a0, a1);
}

JNIEXPORT void JNICALL Java_com_valrofen_tgv_lib_request_TGVRequest_nativeNotifyTransition(JNIEnv *env, jobject self, jint a0, jint a1)
{
    callV(env, "TGVRequest_nativeNotifyTransition", "(Ljava/lang/Object;II)V", self, a0, a1);
}

JNIEXPORT void JNICALL Java_com_valrofen_tgv_lib_request_TGVRequest_nativeNotifyString(JNIEnv *env, jobject self, jint a0, jint a1, jstring a2)
{
    callV(env, "TGVRequest_nativeNotifyString", "(Ljava/lang/Object;IILjava/lang/String;)V", self, a0, a1, a2);
}

JNIEXPORT void JNICALL Java_com_valrofen_tgv_lib_request_TGVRequest_nativeNotifyGetClipboard(JNIEnv *env, jobject self, jint a0, jint a1, jstring a2)
{
    callV(env, "TGVRequest_nativeNotifyGetClipboard", "(Ljava/lang/Object;IILjava/lang/String;)V", self, a0, a1, a2);
}

JNIEXPORT void JNICALL Java_com_valrofen_tgv_lib_request_TGVRequest_nativeNotifyGetSavePath(JNIEnv *env, jobject self, jint a0, jint a1, jstring a2)
{
    callV(env, "TGVRequest_nativeNotifyGetSavePath", "(Ljava/lang/Object;IILjava/lang/String;)V", self, a0, a1, a2);
}

JNIEXPORT void JNICALL Java_com_valrofen_tgv_lib_request_TGVRequest_nativeNotifyGetImage(JNIEnv *env, jobject self, jint a0, jint a1, jstring a2)
{
    callV(env, "TGVRequest_nativeNotifyGetImage", "(Ljava/lang/Object;IILjava/lang/String;)V", self, a0, a1, a2);
}

JNIEXPORT void JNICALL Java_com_valrofen_tgv_lib_request_TGVRequest_nativeNotifyExcelCellEdit(JNIEnv *env, jobject self, jint a0, jint a1, jstring a2)
{
    callV(env, "TGVRequest_nativeNotifyExcelCellEdit", "(Ljava/lang/Object;IILjava/lang/String;)V", self, a0, a1, a2);
}

JNIEXPORT void JNICALL Java_com_valrofen_tgv_lib_request_TGVRequest_nativeNotifyMessageEdit(JNIEnv *env, jobject self, jint a0, jint a1, jstring a2)
{
    callV(env, "TGVRequest_nativeNotifyMessageEdit", "(Ljava/lang/Object;IILjava/lang/String;)V", self, a0, a1, a2);
}

JNIEXPORT void JNICALL Java_com_valrofen_tgv_lib_request_TGVRequest_nativeNotifyUploadDocument(JNIEnv *env, jobject self, jint a0, jint a1, jstring a2)
{
    callV(env, "TGVRequest_nativeNotifyUploadDocument", "(Ljava/lang/Object;IILjava/lang/String;)V", self, a0, a1, a2);
}

JNIEXPORT void JNICALL Java_com_valrofen_tgv_lib_flow_TGVFlow_initFlow(JNIEnv *env, jobject self)
{
    callV(env, "TGVFlow_initFlow", "(Ljava/lang/Object;)V", self);
}

JNIEXPORT jint JNICALL Java_com_valrofen_tgv_lib_flow_TGVFlow_nativeGetFlowMode(JNIEnv *env, jobject self)
{
    return callI(env, "TGVFlow_nativeGetFlowMode", "(Ljava/lang/Object;)I", self);
}

JNIEXPORT jint JNICALL Java_com_valrofen_tgv_lib_flow_TGVFlow_nativeSetFlowMode(JNIEnv *env, jobject self, jint a0)
{
    return callI(env, "TGVFlow_nativeSetFlowMode", "(Ljava/lang/Object;I)I", self, a0);
}

JNIEXPORT jint JNICALL Java_com_valrofen_tgv_lib_flow_TGVFlow_nativeSetTextSize(JNIEnv *env, jobject self, jint a0)
{
    return callI(env, "TGVFlow_nativeSetTextSize", "(Ljava/lang/Object;I)I", self, a0);
}

JNIEXPORT jint JNICALL Java_com_valrofen_tgv_lib_fileviewer_TGVFileviewer_nativeGotoPage(JNIEnv *env, jobject self, jint a0)
{
    return callI(env, "TGVFileviewer_nativeGotoPage", "(Ljava/lang/Object;I)I", self, a0);
}

JNIEXPORT jint JNICALL Java_com_valrofen_tgv_lib_fileviewer_TGVFileviewer_nativeTurnPage(JNIEnv *env, jobject self, jint a0)
{
    return callI(env, "TGVFileviewer_nativeTurnPage", "(Ljava/lang/Object;I)I", self, a0);
}

JNIEXPORT jint JNICALL Java_com_valrofen_tgv_lib_locale_TGVLocale_nativeSet(JNIEnv *env, jobject self, jstring a0)
{
    return callI(env, "TGVLocale_nativeSet", "(Ljava/lang/Object;Ljava/lang/String;)I", self, a0);
}

JNIEXPORT jint JNICALL Java_com_valrofen_tgv_lib_locale_TGVLocale_nativeSetDateStrings(JNIEnv *env, jobject self, jstring a0, jstring a1, jstring a2, jstring a3, jobjectArray a4, jobjectArray a5, jobjectArray a6, jobjectArray a7, jobjectArray a8)
{
    return callI(env, "TGVLocale_nativeSetDateStrings", "(Ljava/lang/Object;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;[Ljava/lang/String;[Ljava/lang/String;[Ljava/lang/String;[Ljava/lang/String;[Ljava/lang/String;)I", self, a0, a1, a2, a3, a4, a5, a6, a7, a8);
}

JNIEXPORT jint JNICALL Java_com_valrofen_tgv_lib_locale_TGVLocale_nativeSetFromLocaleId(JNIEnv *env, jobject self, jint a0)
{
    return callI(env, "TGVLocale_nativeSetFromLocaleId", "(Ljava/lang/Object;I)I", self, a0);
}

JNIEXPORT jint JNICALL Java_com_valrofen_tgv_lib_locale_TGVLocale_nativeSetNumberConventions(JNIEnv *env, jobject self, jstring a0, jstring a1, jstring a2)
{
    return callI(env, "TGVLocale_nativeSetNumberConventions", "(Ljava/lang/Object;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;)I", self, a0, a1, a2);
}

JNIEXPORT jint JNICALL Java_com_valrofen_tgv_lib_locale_TGVLocale_nativeSetUtcDifference(JNIEnv *env, jobject self, jint a0, jint a1)
{
    return callI(env, "TGVLocale_nativeSetUtcDifference", "(Ljava/lang/Object;II)I", self, a0, a1);
}

JNIEXPORT void JNICALL Java_com_valrofen_tgv_lib_TGVFile_initFile(JNIEnv *env, jobject self)
{
    callV(env, "TGVFile_initFile", "(Ljava/lang/Object;)V", self);
}

JNIEXPORT void JNICALL Java_com_valrofen_tgv_lib_TGVFile_freeResources(JNIEnv *env, jobject self)
{
    callV(env, "TGVFile_freeResources", "(Ljava/lang/Object;)V", self);
}

JNIEXPORT void JNICALL Java_com_valrofen_tgv_lib_TGVFileSys_nativeInitFileSys(JNIEnv *env, jobject self)
{
    callV(env, "TGVFileSys_nativeInitFileSys", "(Ljava/lang/Object;)V", self);
}

JNIEXPORT void JNICALL Java_com_valrofen_tgv_lib_TGVFileSys_nativeFreeResources(JNIEnv *env, jobject self)
{
    callV(env, "TGVFileSys_nativeFreeResources", "(Ljava/lang/Object;)V", self);
}

JNIEXPORT void JNICALL Java_com_valrofen_tgv_lib_TGVFileSys_nativeNotifyCardEvent(JNIEnv *env, jobject self, jboolean a0)
{
    callV(env, "TGVFileSys_nativeNotifyCardEvent", "(Ljava/lang/Object;Z)V", self, a0);
}

JNIEXPORT void JNICALL Java_com_valrofen_tgv_lib_TGVNetwork_nativeInitTgvNetwork(JNIEnv *env, jobject self)
{
    callV(env, "TGVNetwork_nativeInitTgvNetwork", "(Ljava/lang/Object;)V", self);
}

JNIEXPORT void JNICALL Java_com_valrofen_tgv_lib_TGVNetwork_nativeInformNetworkStateChange(JNIEnv *env, jobject self)
{
    callV(env, "TGVNetwork_nativeInformNetworkStateChange", "(Ljava/lang/Object;)V", self);
}

JNIEXPORT void JNICALL Java_com_valrofen_tgv_lib_TGVTcp_initTcp(JNIEnv *env, jobject self)
{
    callV(env, "TGVTcp_initTcp", "(Ljava/lang/Object;)V", self);
}

JNIEXPORT jboolean JNICALL Java_com_valrofen_tgv_lib_TGVVideo_nativeIsVideoEnabled(JNIEnv *env, jclass self)
{
    return callZ(env, "TGVVideo_nativeIsVideoEnabled", "(Ljava/lang/Object;)Z", self);
}

JNIEXPORT void JNICALL Java_com_valrofen_tgv_lib_TGVVideo_initVideo(JNIEnv *env, jobject self)
{
    callV(env, "TGVVideo_initVideo", "(Ljava/lang/Object;)V", self);
}

JNIEXPORT void JNICALL Java_com_valrofen_tgv_lib_TGVVideo_nativeNotifyPrepared(JNIEnv *env, jobject self)
{
    callV(env, "TGVVideo_nativeNotifyPrepared", "(Ljava/lang/Object;)V", self);
}

JNIEXPORT void JNICALL Java_com_valrofen_tgv_lib_TGVVideo_nativeNotifyError(JNIEnv *env, jobject self)
{
    callV(env, "TGVVideo_nativeNotifyError", "(Ljava/lang/Object;)V", self);
}

JNIEXPORT void JNICALL Java_com_valrofen_tgv_lib_TGVVideo_nativeNotifyEOF(JNIEnv *env, jobject self)
{
    callV(env, "TGVVideo_nativeNotifyEOF", "(Ljava/lang/Object;)V", self);
}

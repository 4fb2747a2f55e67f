/*
 * renderer_stub.c - a plain stand-in for the app's native renderer.
 *
 * The real renderer (the native library that Native.java loads) is not part
 * of this project. This file only lets the Java side run: it renders
 * nothing and makes no GL calls. It implements every `native` method of
 * com.bradetia.mikumikuar.Native and does only this:
 *
 *  - keeps the state that the getters hand back (physics on/off, model
 *    scale, whether the dance plays; extra zoom is always 1, the model
 *    centre is always zeros, the video texture id is always 0);
 *  - calls back the Java methods whose only caller is the renderer
 *    (ImageLoader.loadImage, ErrorDisplayer.errorOccor, MusicPlayer.*,
 *    MainActivity.sendMsgSetSeekBarPos / sendMsgSetSeekBarMax);
 *  - writes a placeholder PNG for a model preview and a placeholder JPEG
 *    for a photo (8x8, solid grey);
 *  - writes one line per call on standard error (or, when the environment
 *    variable RENDERER_LOG names a file, appends it there):
 *        renderer: <methodName> <args...>
 *
 * Built by the Maven build with gcc -shared -fPIC (JNI headers from the JDK)
 * into target/native/libMikuMikuAR.so.
 */
#define _POSIX_C_SOURCE 200809L

#include <jni.h>
#include <stdarg.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <errno.h>
#include <sys/stat.h>
#include <unistd.h>

/* Error ids, as in ErrorDisplayer.java. */
#define NO_MARKER 1
#define NO_MODEL 2
#define NO_MOTION 3
#define NO_CAMERA_FILE 5

/* The app folder under the storage root, as in MainRenderer.mainFolderPath. */
#define APP_FOLDER "/MikuMikuAR"

#define CLS_IMAGE_LOADER "com/bradetia/mikumikuar/ImageLoader"
#define CLS_ERROR "com/bradetia/mikumikuar/ErrorDisplayer"
#define CLS_MUSIC "com/bradetia/mikumikuar/MusicPlayer"
#define CLS_MAIN "com/bradetia/mikumikuar/activity/MainActivity"

/* 8x8 solid grey PNG, written at a model's preview path. */
static const unsigned char placeholder_png[] = {
  0x89, 0x50, 0x4e, 0x47, 0x0d, 0x0a, 0x1a, 0x0a, 0x00, 0x00, 0x00, 0x0d,
  0x49, 0x48, 0x44, 0x52, 0x00, 0x00, 0x00, 0x08, 0x00, 0x00, 0x00, 0x08,
  0x08, 0x02, 0x00, 0x00, 0x00, 0x4b, 0x6d, 0x29, 0xdc, 0x00, 0x00, 0x00,
  0x0f, 0x49, 0x44, 0x41, 0x54, 0x78, 0xda, 0x63, 0x68, 0xc0, 0x01, 0x18,
  0x86, 0x96, 0x04, 0x00, 0x82, 0xf3, 0x60, 0x01, 0x25, 0x95, 0xb3, 0x63,
  0x00, 0x00, 0x00, 0x00, 0x49, 0x45, 0x4e, 0x44, 0xae, 0x42, 0x60, 0x82,
};

/* 8x8 solid grey JPEG, written for a photo. */
static const unsigned char placeholder_jpeg[] = {
  0xff, 0xd8, 0xff, 0xe0, 0x00, 0x10, 0x4a, 0x46, 0x49, 0x46, 0x00, 0x01,
  0x02, 0x00, 0x00, 0x01, 0x00, 0x01, 0x00, 0x00, 0xff, 0xdb, 0x00, 0x43,
  0x00, 0x08, 0x06, 0x06, 0x07, 0x06, 0x05, 0x08, 0x07, 0x07, 0x07, 0x09,
  0x09, 0x08, 0x0a, 0x0c, 0x14, 0x0d, 0x0c, 0x0b, 0x0b, 0x0c, 0x19, 0x12,
  0x13, 0x0f, 0x14, 0x1d, 0x1a, 0x1f, 0x1e, 0x1d, 0x1a, 0x1c, 0x1c, 0x20,
  0x24, 0x2e, 0x27, 0x20, 0x22, 0x2c, 0x23, 0x1c, 0x1c, 0x28, 0x37, 0x29,
  0x2c, 0x30, 0x31, 0x34, 0x34, 0x34, 0x1f, 0x27, 0x39, 0x3d, 0x38, 0x32,
  0x3c, 0x2e, 0x33, 0x34, 0x32, 0xff, 0xdb, 0x00, 0x43, 0x01, 0x09, 0x09,
  0x09, 0x0c, 0x0b, 0x0c, 0x18, 0x0d, 0x0d, 0x18, 0x32, 0x21, 0x1c, 0x21,
  0x32, 0x32, 0x32, 0x32, 0x32, 0x32, 0x32, 0x32, 0x32, 0x32, 0x32, 0x32,
  0x32, 0x32, 0x32, 0x32, 0x32, 0x32, 0x32, 0x32, 0x32, 0x32, 0x32, 0x32,
  0x32, 0x32, 0x32, 0x32, 0x32, 0x32, 0x32, 0x32, 0x32, 0x32, 0x32, 0x32,
  0x32, 0x32, 0x32, 0x32, 0x32, 0x32, 0x32, 0x32, 0x32, 0x32, 0x32, 0x32,
  0x32, 0x32, 0xff, 0xc0, 0x00, 0x11, 0x08, 0x00, 0x08, 0x00, 0x08, 0x03,
  0x01, 0x22, 0x00, 0x02, 0x11, 0x01, 0x03, 0x11, 0x01, 0xff, 0xc4, 0x00,
  0x1f, 0x00, 0x00, 0x01, 0x05, 0x01, 0x01, 0x01, 0x01, 0x01, 0x01, 0x00,
  0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x01, 0x02, 0x03, 0x04, 0x05,
  0x06, 0x07, 0x08, 0x09, 0x0a, 0x0b, 0xff, 0xc4, 0x00, 0xb5, 0x10, 0x00,
  0x02, 0x01, 0x03, 0x03, 0x02, 0x04, 0x03, 0x05, 0x05, 0x04, 0x04, 0x00,
  0x00, 0x01, 0x7d, 0x01, 0x02, 0x03, 0x00, 0x04, 0x11, 0x05, 0x12, 0x21,
  0x31, 0x41, 0x06, 0x13, 0x51, 0x61, 0x07, 0x22, 0x71, 0x14, 0x32, 0x81,
  0x91, 0xa1, 0x08, 0x23, 0x42, 0xb1, 0xc1, 0x15, 0x52, 0xd1, 0xf0, 0x24,
  0x33, 0x62, 0x72, 0x82, 0x09, 0x0a, 0x16, 0x17, 0x18, 0x19, 0x1a, 0x25,
  0x26, 0x27, 0x28, 0x29, 0x2a, 0x34, 0x35, 0x36, 0x37, 0x38, 0x39, 0x3a,
  0x43, 0x44, 0x45, 0x46, 0x47, 0x48, 0x49, 0x4a, 0x53, 0x54, 0x55, 0x56,
  0x57, 0x58, 0x59, 0x5a, 0x63, 0x64, 0x65, 0x66, 0x67, 0x68, 0x69, 0x6a,
  0x73, 0x74, 0x75, 0x76, 0x77, 0x78, 0x79, 0x7a, 0x83, 0x84, 0x85, 0x86,
  0x87, 0x88, 0x89, 0x8a, 0x92, 0x93, 0x94, 0x95, 0x96, 0x97, 0x98, 0x99,
  0x9a, 0xa2, 0xa3, 0xa4, 0xa5, 0xa6, 0xa7, 0xa8, 0xa9, 0xaa, 0xb2, 0xb3,
  0xb4, 0xb5, 0xb6, 0xb7, 0xb8, 0xb9, 0xba, 0xc2, 0xc3, 0xc4, 0xc5, 0xc6,
  0xc7, 0xc8, 0xc9, 0xca, 0xd2, 0xd3, 0xd4, 0xd5, 0xd6, 0xd7, 0xd8, 0xd9,
  0xda, 0xe1, 0xe2, 0xe3, 0xe4, 0xe5, 0xe6, 0xe7, 0xe8, 0xe9, 0xea, 0xf1,
  0xf2, 0xf3, 0xf4, 0xf5, 0xf6, 0xf7, 0xf8, 0xf9, 0xfa, 0xff, 0xc4, 0x00,
  0x1f, 0x01, 0x00, 0x03, 0x01, 0x01, 0x01, 0x01, 0x01, 0x01, 0x01, 0x01,
  0x01, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x01, 0x02, 0x03, 0x04, 0x05,
  0x06, 0x07, 0x08, 0x09, 0x0a, 0x0b, 0xff, 0xc4, 0x00, 0xb5, 0x11, 0x00,
  0x02, 0x01, 0x02, 0x04, 0x04, 0x03, 0x04, 0x07, 0x05, 0x04, 0x04, 0x00,
  0x01, 0x02, 0x77, 0x00, 0x01, 0x02, 0x03, 0x11, 0x04, 0x05, 0x21, 0x31,
  0x06, 0x12, 0x41, 0x51, 0x07, 0x61, 0x71, 0x13, 0x22, 0x32, 0x81, 0x08,
  0x14, 0x42, 0x91, 0xa1, 0xb1, 0xc1, 0x09, 0x23, 0x33, 0x52, 0xf0, 0x15,
  0x62, 0x72, 0xd1, 0x0a, 0x16, 0x24, 0x34, 0xe1, 0x25, 0xf1, 0x17, 0x18,
  0x19, 0x1a, 0x26, 0x27, 0x28, 0x29, 0x2a, 0x35, 0x36, 0x37, 0x38, 0x39,
  0x3a, 0x43, 0x44, 0x45, 0x46, 0x47, 0x48, 0x49, 0x4a, 0x53, 0x54, 0x55,
  0x56, 0x57, 0x58, 0x59, 0x5a, 0x63, 0x64, 0x65, 0x66, 0x67, 0x68, 0x69,
  0x6a, 0x73, 0x74, 0x75, 0x76, 0x77, 0x78, 0x79, 0x7a, 0x82, 0x83, 0x84,
  0x85, 0x86, 0x87, 0x88, 0x89, 0x8a, 0x92, 0x93, 0x94, 0x95, 0x96, 0x97,
  0x98, 0x99, 0x9a, 0xa2, 0xa3, 0xa4, 0xa5, 0xa6, 0xa7, 0xa8, 0xa9, 0xaa,
  0xb2, 0xb3, 0xb4, 0xb5, 0xb6, 0xb7, 0xb8, 0xb9, 0xba, 0xc2, 0xc3, 0xc4,
  0xc5, 0xc6, 0xc7, 0xc8, 0xc9, 0xca, 0xd2, 0xd3, 0xd4, 0xd5, 0xd6, 0xd7,
  0xd8, 0xd9, 0xda, 0xe2, 0xe3, 0xe4, 0xe5, 0xe6, 0xe7, 0xe8, 0xe9, 0xea,
  0xf2, 0xf3, 0xf4, 0xf5, 0xf6, 0xf7, 0xf8, 0xf9, 0xfa, 0xff, 0xda, 0x00,
  0x0c, 0x03, 0x01, 0x00, 0x02, 0x11, 0x03, 0x11, 0x00, 0x3f, 0x00, 0x28,
  0xa2, 0x8a, 0x00, 0xff, 0xd9,
};

/* ---- state ---- */

static jboolean physics_enabled = JNI_TRUE;
static double model_scale = 1.0;
static jboolean playing = JNI_FALSE;
static jboolean use_camera_file = JNI_FALSE;
static jboolean show_camera_error = JNI_FALSE;
static int camera_loaded = 0;     /* nativeLoadCamera has been called */
static int camera_file_ok = 0;    /* ...with a readable camera file */

/* ---- helpers ---- */

/* Standard error, or the file named by the environment variable RENDERER_LOG (tests read it). */
static FILE *log_out(void)
{
    static FILE *out = NULL;
    if (out == NULL) {
        const char *path = getenv("RENDERER_LOG");
        out = path != NULL ? fopen(path, "a") : NULL;
        if (out == NULL) {
            out = stderr;
        }
    }
    return out;
}

static void log_line(const char *fmt, ...)
{
    va_list ap;
    FILE *out = log_out();
    fputs("renderer: ", out);
    va_start(ap, fmt);
    vfprintf(out, fmt, ap);
    va_end(ap);
    fputc('\n', out);
    fflush(out);
}

static const char *tf(jboolean b)
{
    return b ? "true" : "false";
}

static const char *show(const char *s)
{
    return s ? s : "(null)";
}

/* Returns 1 (after describing and clearing it) if a Java exception is pending. */
static int clear_exception(JNIEnv *env)
{
    if ((*env)->ExceptionCheck(env)) {
        (*env)->ExceptionDescribe(env);
        (*env)->ExceptionClear(env);
        return 1;
    }
    return 0;
}

static const char *str_get(JNIEnv *env, jstring js)
{
    const char *s;
    if (js == NULL)
        return NULL;
    s = (*env)->GetStringUTFChars(env, js, NULL);
    clear_exception(env);
    return s;
}

static void str_release(JNIEnv *env, jstring js, const char *s)
{
    if (js != NULL && s != NULL)
        (*env)->ReleaseStringUTFChars(env, js, s);
}

static jint array_length(JNIEnv *env, jarray a)
{
    return a == NULL ? -1 : (*env)->GetArrayLength(env, a);
}

/* Finds a static method; on failure clears the exception and returns NULL. */
static jclass find_static(JNIEnv *env, const char *cls_name, const char *name,
                          const char *sig, jmethodID *mid)
{
    jclass cls = (*env)->FindClass(env, cls_name);
    if (cls == NULL) {
        clear_exception(env);
        return NULL;
    }
    *mid = (*env)->GetStaticMethodID(env, cls, name, sig);
    if (*mid == NULL) {
        clear_exception(env);
        (*env)->DeleteLocalRef(env, cls);
        return NULL;
    }
    return cls;
}

static void call_void(JNIEnv *env, const char *cls_name, const char *name,
                      const char *sig, ...)
{
    jmethodID mid;
    va_list ap;
    jclass cls = find_static(env, cls_name, name, sig, &mid);
    if (cls == NULL)
        return;
    va_start(ap, sig);
    (*env)->CallStaticVoidMethodV(env, cls, mid, ap);
    va_end(ap);
    clear_exception(env);
    (*env)->DeleteLocalRef(env, cls);
}

/* Calls a static ()I method; returns fallback if it fails. */
static jint call_int(JNIEnv *env, const char *cls_name, const char *name, jint fallback)
{
    jmethodID mid;
    jint r;
    jclass cls = find_static(env, cls_name, name, "()I", &mid);
    if (cls == NULL)
        return fallback;
    r = (*env)->CallStaticIntMethod(env, cls, mid);
    if (clear_exception(env))
        r = fallback;
    (*env)->DeleteLocalRef(env, cls);
    return r;
}

static void report_error(JNIEnv *env, jint err_id)
{
    call_void(env, CLS_ERROR, "errorOccor", "(I)V", err_id);
}

static int readable_file(const char *path)
{
    struct stat st;
    return path != NULL && path[0] != '\0' && stat(path, &st) == 0
        && S_ISREG(st.st_mode) && access(path, R_OK) == 0;
}

static void write_file(const char *method, const char *path,
                       const unsigned char *data, size_t len)
{
    FILE *f = fopen(path, "wb");
    if (f == NULL || fwrite(data, 1, len, f) != len) {
        log_line("%s: cannot write %s: %s", method, path, strerror(errno));
        if (f != NULL)
            fclose(f);
        return;
    }
    if (fclose(f) != 0)
        log_line("%s: cannot write %s: %s", method, path, strerror(errno));
}

/* ---- Native's native methods ---- */

#define NATIVE(ret, name) JNIEXPORT ret JNICALL Java_com_bradetia_mikumikuar_Native_##name

NATIVE(void, nativeTakePhoto)(JNIEnv *env, jclass cls, jstring jpath, jint degrees)
{
    const char *path = str_get(env, jpath);
    log_line("nativeTakePhoto %s %d", show(path), (int)degrees);
    if (path != NULL && path[0] != '\0')
        write_file("nativeTakePhoto", path, placeholder_jpeg, sizeof placeholder_jpeg);
    str_release(env, jpath, path);
}

NATIVE(void, nativeInit)(JNIEnv *env, jclass cls, jstring jroot, jboolean gles2)
{
    const char *root = str_get(env, jroot);
    log_line("nativeInit %s %s", show(root), tf(gles2));
    if (root != NULL) {
        static const char tail[] = APP_FOLDER "/marker.jpg";
        size_t n = strlen(root);
        char *marker = malloc(n + sizeof tail);
        jmethodID mid;
        jclass loader;
        jobject pixels = NULL;
        jstring jmarker = NULL;

        if (marker != NULL) {
            memcpy(marker, root, n);
            memcpy(marker + n, tail, sizeof tail);
            jmarker = (*env)->NewStringUTF(env, marker);
            clear_exception(env);
            free(marker);
        }
        loader = find_static(env, CLS_IMAGE_LOADER, "loadImage",
                             "(Ljava/lang/String;)[I", &mid);
        if (loader != NULL && jmarker != NULL) {
            pixels = (*env)->CallStaticObjectMethod(env, loader, mid, jmarker);
            if (clear_exception(env))
                pixels = NULL;
        }
        if (pixels == NULL)
            report_error(env, NO_MARKER);
        else
            (*env)->DeleteLocalRef(env, pixels);
        if (loader != NULL)
            (*env)->DeleteLocalRef(env, loader);
        if (jmarker != NULL)
            (*env)->DeleteLocalRef(env, jmarker);
    }
    str_release(env, jroot, root);
}

NATIVE(void, nativePause)(JNIEnv *env, jclass cls)
{
    log_line("nativePause");
    if (playing) {
        playing = JNI_FALSE;
        call_void(env, CLS_MUSIC, "pause", "()V");
    }
}

NATIVE(void, nativeUpdateScene)(JNIEnv *env, jclass cls, jint n_model)
{
    log_line("nativeUpdateScene %d", (int)n_model);
    if (playing) {
        jint pos = call_int(env, CLS_MUSIC, "getPos", -1);
        call_void(env, CLS_MAIN, "sendMsgSetSeekBarPos", "(I)V", pos);
    }
}

NATIVE(void, nativeRelease)(JNIEnv *env, jclass cls)
{
    log_line("nativeRelease");
}

NATIVE(void, nativeNextModel)(JNIEnv *env, jclass cls)
{
    log_line("nativeNextModel");
}

NATIVE(void, nativePrevModel)(JNIEnv *env, jclass cls)
{
    log_line("nativePrevModel");
}

NATIVE(void, nativeRender)(JNIEnv *env, jclass cls)
{
    log_line("nativeRender");
}

NATIVE(void, nativeResize)(JNIEnv *env, jclass cls, jint width, jint height, jfloat ratio)
{
    log_line("nativeResize %d %d %g", (int)width, (int)height, (double)ratio);
}

NATIVE(void, nativeSetMultiModelDisplay)(JNIEnv *env, jclass cls, jboolean multi)
{
    log_line("nativeSetMultiModelDisplay %s", tf(multi));
}

NATIVE(void, nativeSetPhysicsFps)(JNIEnv *env, jclass cls, jint fps)
{
    log_line("nativeSetPhysicsFps %d", (int)fps);
}

NATIVE(void, nativeClearModels)(JNIEnv *env, jclass cls)
{
    log_line("nativeClearModels");
}

NATIVE(void, nativeLoadModel)(JNIEnv *env, jclass cls, jstring jpmd, jstring jvmd,
                              jfloatArray jmat, jstring jpreview)
{
    const char *pmd = str_get(env, jpmd);
    const char *vmd = str_get(env, jvmd);
    const char *preview = str_get(env, jpreview);
    char mat[16 * 16 + 8] = "null";
    jint n = array_length(env, jmat);

    if (n >= 0) {
        jfloat v[16];
        jint i, k = n < 16 ? n : 16;
        size_t used = 0;
        (*env)->GetFloatArrayRegion(env, jmat, 0, k, v);
        clear_exception(env);
        mat[0] = '\0';
        for (i = 0; i < k; i++)
            used += snprintf(mat + used, sizeof mat - used, i ? ",%g" : "%g", (double)v[i]);
        if (n > 16)
            snprintf(mat + used, sizeof mat - used, ",...");
    }
    log_line("nativeLoadModel %s %s mat=%s preview=%s", show(pmd), show(vmd), mat,
             show(preview));

    if (!readable_file(pmd))
        report_error(env, NO_MODEL);
    /* No motion (null, or the empty path of an unset selection) is not an error. */
    if (vmd != NULL && vmd[0] != '\0' && !readable_file(vmd))
        report_error(env, NO_MOTION);
    if (preview != NULL && preview[0] != '\0')
        write_file("nativeLoadModel", preview, placeholder_png, sizeof placeholder_png);

    str_release(env, jpmd, pmd);
    str_release(env, jvmd, vmd);
    str_release(env, jpreview, preview);
}

NATIVE(void, nativeLoadMusic)(JNIEnv *env, jclass cls, jstring jpath)
{
    const char *path = str_get(env, jpath);
    log_line("nativeLoadMusic %s", show(path));
    str_release(env, jpath, path);
    /* MusicPlayer.open reports a bad music file itself. */
    call_void(env, CLS_MUSIC, "open", "(Ljava/lang/String;)V", jpath);
    call_void(env, CLS_MAIN, "sendMsgSetSeekBarMax", "(I)V",
              call_int(env, CLS_MUSIC, "getDuration", -1));
}

NATIVE(jfloat, nativeGetExtraZoom)(JNIEnv *env, jclass cls)
{
    log_line("nativeGetExtraZoom");
    return 1.0f;
}

NATIVE(void, nativeLoadCamera)(JNIEnv *env, jclass cls, jstring jpath)
{
    const char *path = str_get(env, jpath);
    log_line("nativeLoadCamera %s", show(path));
    camera_loaded = 1;
    camera_file_ok = readable_file(path);
    str_release(env, jpath, path);
    if (!camera_file_ok && use_camera_file && show_camera_error)
        report_error(env, NO_CAMERA_FILE);
}

NATIVE(void, nativeProcFrame)(JNIEnv *env, jclass cls, jint width, jint height,
                              jbyteArray frame)
{
    log_line("nativeProcFrame %d %d byte[%d]", (int)width, (int)height,
             (int)array_length(env, frame));
}

NATIVE(jint, nativeGetVideoTexId)(JNIEnv *env, jclass cls)
{
    log_line("nativeGetVideoTexId");
    return 0;
}

NATIVE(void, nativeSeekTo)(JNIEnv *env, jclass cls, jint msec)
{
    log_line("nativeSeekTo %d", (int)msec);
    call_void(env, CLS_MUSIC, "setPos", "(I)V", msec);
}

NATIVE(void, nativeSetExtraGlMat)(JNIEnv *env, jclass cls, jint i_model, jfloatArray mat)
{
    log_line("nativeSetExtraGlMat %d float[%d]", (int)i_model, (int)array_length(env, mat));
}

NATIVE(void, nativeSetLightDir)(JNIEnv *env, jclass cls, jfloat x, jfloat y, jfloat z)
{
    log_line("nativeSetLightDir %g %g %g", (double)x, (double)y, (double)z);
}

NATIVE(void, nativeSetShadowOpaqueness)(JNIEnv *env, jclass cls, jfloat op)
{
    log_line("nativeSetShadowOpaqueness %g", (double)op);
}

NATIVE(void, nativeSetDiffuseLightColor)(JNIEnv *env, jclass cls, jfloat r, jfloat g, jfloat b)
{
    log_line("nativeSetDiffuseLightColor %g %g %g", (double)r, (double)g, (double)b);
}

NATIVE(void, nativeSetBackColor)(JNIEnv *env, jclass cls, jfloat r, jfloat g, jfloat b)
{
    log_line("nativeSetBackColor %g %g %g", (double)r, (double)g, (double)b);
}

NATIVE(void, nativeSetBackImage)(JNIEnv *env, jclass cls, jint width, jint height,
                                 jbyteArray data, jboolean flip_when_portrait)
{
    log_line("nativeSetBackImage %d %d byte[%d] %s", (int)width, (int)height,
             (int)array_length(env, data), tf(flip_when_portrait));
}

NATIVE(void, nativeSetVRMode)(JNIEnv *env, jclass cls, jboolean enable)
{
    log_line("nativeSetVRMode %s", tf(enable));
}

NATIVE(void, nativeEnableBackImage)(JNIEnv *env, jclass cls, jboolean enable)
{
    log_line("nativeEnableBackImage %s", tf(enable));
}

NATIVE(void, nativeSetGravity)(JNIEnv *env, jclass cls, jfloat g)
{
    log_line("nativeSetGravity %g", (double)g);
}

NATIVE(jboolean, nativeOnBtnPlay)(JNIEnv *env, jclass cls)
{
    playing = playing ? JNI_FALSE : JNI_TRUE;
    log_line("nativeOnBtnPlay -> %s", tf(playing));
    call_void(env, CLS_MUSIC, playing ? "play" : "pause", "()V");
    if (playing) {
        /* The length is known once the music plays. */
        call_void(env, CLS_MAIN, "sendMsgSetSeekBarMax", "(I)V",
                  call_int(env, CLS_MUSIC, "getDuration", -1));
    }
    return playing;
}

NATIVE(void, nativeOnBtnReset)(JNIEnv *env, jclass cls)
{
    log_line("nativeOnBtnReset");
    playing = JNI_FALSE;
    call_void(env, CLS_MUSIC, "stop", "()V");
}

NATIVE(void, nativeSetMusicDelay)(JNIEnv *env, jclass cls, jfloat delay)
{
    log_line("nativeSetMusicDelay %g", (double)delay);
}

NATIVE(void, nativeSetPhysicalEnable)(JNIEnv *env, jclass cls, jboolean enable)
{
    log_line("nativeSetPhysicalEnable %s", tf(enable));
    physics_enabled = enable ? JNI_TRUE : JNI_FALSE;
}

NATIVE(void, nativeSetShadowEnable)(JNIEnv *env, jclass cls, jboolean enable)
{
    log_line("nativeSetShadowEnable %s", tf(enable));
}

NATIVE(void, nativeSetToonEnable)(JNIEnv *env, jclass cls, jboolean enable)
{
    log_line("nativeSetToonEnable %s", tf(enable));
}

NATIVE(void, nativeSetSphEnable)(JNIEnv *env, jclass cls, jboolean enable)
{
    log_line("nativeSetSphEnable %s", tf(enable));
}

NATIVE(jboolean, nativeGetPhysicalEnable)(JNIEnv *env, jclass cls)
{
    log_line("nativeGetPhysicalEnable -> %s", tf(physics_enabled));
    return physics_enabled;
}

NATIVE(void, nativeSetExternMatUse)(JNIEnv *env, jclass cls, jboolean use)
{
    log_line("nativeSetExternMatUse %s", tf(use));
}

NATIVE(void, nativeSetExternMat)(JNIEnv *env, jclass cls, jfloatArray mat)
{
    log_line("nativeSetExternMat float[%d]", (int)array_length(env, mat));
}

NATIVE(void, nativeSetNoCameraDisplay)(JNIEnv *env, jclass cls, jboolean enable)
{
    log_line("nativeSetNoCameraDisplay %s", tf(enable));
}

NATIVE(void, nativeScaleModel)(JNIEnv *env, jclass cls, jdouble scale)
{
    model_scale *= scale;
    log_line("nativeScaleModel %g -> %g", (double)scale, model_scale);
}

NATIVE(void, nativeSetModelScale)(JNIEnv *env, jclass cls, jdouble scale)
{
    log_line("nativeSetModelScale %g", (double)scale);
    model_scale = scale;
}

NATIVE(jdouble, nativeGetModelScale)(JNIEnv *env, jclass cls)
{
    log_line("nativeGetModelScale -> %g", model_scale);
    return model_scale;
}

NATIVE(void, nativeGetCurrentModelCenter)(JNIEnv *env, jclass cls, jfloatArray loc)
{
    jint i, n = array_length(env, loc);
    log_line("nativeGetCurrentModelCenter float[%d]", (int)n);
    for (i = 0; i < n; i++) {
        static const jfloat zero = 0.0f;
        (*env)->SetFloatArrayRegion(env, loc, i, 1, &zero);
    }
    clear_exception(env);
}

NATIVE(void, nativeSetDisplayMode)(JNIEnv *env, jclass cls, jint mode)
{
    log_line("nativeSetDisplayMode %d", (int)mode);
}

NATIVE(void, nativeSetUseCameraFile)(JNIEnv *env, jclass cls, jboolean enable,
                                     jboolean alert_error)
{
    log_line("nativeSetUseCameraFile %s %s", tf(enable), tf(alert_error));
    use_camera_file = enable ? JNI_TRUE : JNI_FALSE;
    show_camera_error = alert_error ? JNI_TRUE : JNI_FALSE;
    if (use_camera_file && show_camera_error && camera_loaded && !camera_file_ok)
        report_error(env, NO_CAMERA_FILE);
}

NATIVE(void, nativeFlashModel)(JNIEnv *env, jclass cls, jint i_model, jint milli)
{
    log_line("nativeFlashModel %d %d", (int)i_model, (int)milli);
}

NATIVE(void, nativeEnterPoseMode)(JNIEnv *env, jclass cls)
{
    log_line("nativeEnterPoseMode");
}

NATIVE(void, nativeExitPoseMode)(JNIEnv *env, jclass cls)
{
    log_line("nativeExitPoseMode");
}

NATIVE(void, nativeSetPose)(JNIEnv *env, jclass cls, jstring jpath, jint i_model)
{
    const char *path = str_get(env, jpath);
    log_line("nativeSetPose %s %d", show(path), (int)i_model);
    str_release(env, jpath, path);
}

NATIVE(void, nativeSetVRShiftValue)(JNIEnv *env, jclass cls, jfloat val)
{
    log_line("nativeSetVRShiftValue %g", (double)val);
}

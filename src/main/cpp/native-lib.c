/*
 * native-lib: the native half of P, EA and B.
 * P.bi(80) loads the preferences, EA.bi(80) opens the settings and EA.bi(81) restores purchases,
 * each through the private Java method that nothing else calls. B.getBlurPixel blurs an ARGB
 * array in place. P.PA and P.cp are the purchase and copy checks: they grant nothing.
 */
#include <jni.h>
#include <stdlib.h>
#include <string.h>

static void call_private(JNIEnv *env, jobject obj, const char *name) {
    jclass cls = (*env)->GetObjectClass(env, obj);
    jmethodID m = (*env)->GetMethodID(env, cls, name, "()V");
    if (m != NULL) {
        (*env)->CallVoidMethod(env, obj, m);
    }
}

JNIEXPORT jint JNICALL Java_me_pelmevex_letterslauncher_P_bi(JNIEnv *env, jobject self, jint level) {
    if (level == 80) {
        call_private(env, self, "loadPreferences");
    }
    return level;
}

JNIEXPORT jint JNICALL Java_me_pelmevex_letterslauncher_EA_bi(JNIEnv *env, jobject self, jint level) {
    if (level == 80) {
        call_private(env, self, "launchSA");
    } else if (level == 81) {
        call_private(env, self, "showIntro");
    }
    return level;
}

JNIEXPORT jboolean JNICALL Java_me_pelmevex_letterslauncher_P_PA(JNIEnv *env, jclass cls,
        jobject context, jobjectArray ids, jstring cache) {
    return JNI_FALSE;
}

JNIEXPORT jint JNICALL Java_me_pelmevex_letterslauncher_P_cp(JNIEnv *env, jclass cls,
        jobject context, jobjectArray identifiers, jint mode) {
    return 0;
}

/* One box-blur pass of the given radius along a line of n pixels, read with a stride. */
static void blur_line(const jint *src, jint *dst, int n, int stride, int radius) {
    for (int i = 0; i < n; i++) {
        int lo = i - radius < 0 ? 0 : i - radius;
        int hi = i + radius >= n ? n - 1 : i + radius;
        unsigned int a = 0, r = 0, g = 0, b = 0, count = (unsigned int) (hi - lo + 1);
        for (int k = lo; k <= hi; k++) {
            unsigned int p = (unsigned int) src[k * stride];
            a += p >> 24;
            r += (p >> 16) & 0xff;
            g += (p >> 8) & 0xff;
            b += p & 0xff;
        }
        dst[i * stride] = (jint) (((a / count) << 24) | ((r / count) << 16) | ((g / count) << 8) | (b / count));
    }
}

JNIEXPORT void JNICALL Java_me_pelmevex_letterslauncher_B_getBlurPixel(JNIEnv *env, jclass cls,
        jintArray arr, jint w, jint h, jint radius) {
    if (arr == NULL || w <= 0 || h <= 0 || radius < 1) {
        return;
    }
    jint *pix = (*env)->GetIntArrayElements(env, arr, NULL);
    jint *tmp = malloc(sizeof(jint) * (size_t) w * (size_t) h);
    if (tmp != NULL) {
        for (int y = 0; y < h; y++) {
            blur_line(pix + y * w, tmp + y * w, w, 1, radius);
        }
        for (int x = 0; x < w; x++) {
            blur_line(tmp + x, pix + x, h, w, radius);
        }
        free(tmp);
    }
    (*env)->ReleaseIntArrayElements(env, arr, pix, 0);
}

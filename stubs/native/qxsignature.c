/*
 * Stand-in for the native library qxsignature (WzNativeGlueUtil.nativeUnknow0).
 * It returns a plain digest of its inputs: FNV-1a (64 bit) over appSign, api, paramStr, the extra
 * bytes and version, each followed by a 0 byte, as 16 lower-case hex digits. No vendor algorithm.
 * A null string or array counts as empty.
 */
#include <jni.h>
#include <stdint.h>
#include <stdio.h>
#include <string.h>

static uint64_t fnv_bytes(uint64_t h, const unsigned char *p, size_t n) {
    for (size_t i = 0; i < n; i++) {
        h ^= p[i];
        h *= 1099511628211ULL;
    }
    h *= 1099511628211ULL; /* a 0 byte after each input (0 ^ h == h) */
    return h;
}

static uint64_t fnv_string(JNIEnv *env, uint64_t h, jstring s) {
    if (s == NULL) return fnv_bytes(h, (const unsigned char *) "", 0);
    const char *c = (*env)->GetStringUTFChars(env, s, NULL);
    h = fnv_bytes(h, (const unsigned char *) c, strlen(c));
    (*env)->ReleaseStringUTFChars(env, s, c);
    return h;
}

JNIEXPORT jstring JNICALL Java_com_qx_wz_wznativeglue_WzNativeGlueUtil_nativeUnknow0(
        JNIEnv *env, jclass cls, jstring appSign, jstring api, jstring paramStr,
        jbyteArray extraData, jstring version) {
    uint64_t h = 14695981039346656037ULL;
    h = fnv_string(env, h, appSign);
    h = fnv_string(env, h, api);
    h = fnv_string(env, h, paramStr);
    if (extraData == NULL) {
        h = fnv_bytes(h, (const unsigned char *) "", 0);
    } else {
        jsize n = (*env)->GetArrayLength(env, extraData);
        jbyte *b = (*env)->GetByteArrayElements(env, extraData, NULL);
        h = fnv_bytes(h, (const unsigned char *) b, (size_t) n);
        (*env)->ReleaseByteArrayElements(env, extraData, b, JNI_ABORT);
    }
    h = fnv_string(env, h, version);
    char out[17];
    snprintf(out, sizeof out, "%016llx", (unsigned long long) h);
    return (*env)->NewStringUTF(env, out);
}

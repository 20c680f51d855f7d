/*
 * Stand-in for the device check library (libzhddevice): this machine is no registered handheld,
 * so checkZhdDevice and getCurDate report failure (-1) and the identity calls return null.
 */
#include <jni.h>

JNIEXPORT jint JNICALL Java_com_meldara_code_dev_ZHDDevice_checkZhdDevice(JNIEnv *env, jclass cls)
{
    return -1;
}

JNIEXPORT jint JNICALL Java_com_meldara_code_dev_ZHDDevice_getCurDate(JNIEnv *env, jclass cls)
{
    return -1;
}

JNIEXPORT jstring JNICALL Java_com_meldara_code_dev_ZHDDevice_getMacAddr(JNIEnv *env, jclass cls, jobject context)
{
    return NULL;
}

JNIEXPORT jstring JNICALL Java_com_meldara_code_dev_ZHDDevice_getDevImei(JNIEnv *env, jclass cls, jobject context)
{
    return NULL;
}

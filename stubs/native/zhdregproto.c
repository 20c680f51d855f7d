/*
 * Stand-in for the handheld registration store (libzhdregproto): it holds no code. read returns
 * null, and write and changeDeviceType store nothing and return false.
 */
#include <jni.h>

JNIEXPORT jboolean JNICALL Java_com_meldara_code_dev_ZHDRegister_write(JNIEnv *env, jclass cls, jstring key)
{
    return JNI_FALSE;
}

JNIEXPORT jstring JNICALL Java_com_meldara_code_dev_ZHDRegister_read(JNIEnv *env, jclass cls)
{
    return NULL;
}

JNIEXPORT jboolean JNICALL Java_com_meldara_code_dev_ZHDRegister_changeDeviceType(JNIEnv *env, jclass cls)
{
    return JNI_FALSE;
}

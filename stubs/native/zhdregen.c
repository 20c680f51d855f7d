/*
 * Stand-in for the 24-digit registration decoder (libzhdregen): it decrypts nothing, so
 * ZHDEncrypt.compute always returns an empty key, which ZHDRegister reads as not registered.
 */
#include <jni.h>

JNIEXPORT jstring JNICALL Java_com_meldara_code_dev_ZHDEncrypt_compute(JNIEnv *env, jclass cls, jstring key)
{
    return (*env)->NewStringUTF(env, "");
}

/*
 * Stand-in for the 24-digit registration decoder (libzhdregen): it decrypts nothing, so
 * ZHDEncrypt.compute always returns null and no code is accepted.
 */
#include <jni.h>

JNIEXPORT jstring JNICALL Java_com_meldara_code_dev_ZHDEncrypt_compute(JNIEnv *env, jclass cls, jstring key)
{
    return NULL;
}

/*
 * Stand-in for the 21-digit registration decoder (libzhdregen7): it decrypts nothing, so
 * ZHDEncrypt7.decrypt21Code always returns null and no code is accepted.
 */
#include <jni.h>

JNIEXPORT jstring JNICALL Java_com_meldara_code_dev_ZHDEncrypt7_decrypt21Code(JNIEnv *env, jclass cls, jstring key, jstring device)
{
    return NULL;
}

/*
 * Stand-in for the handheld's GNSS device library (libzhdgpsdevice): SerialPort.open/close open
 * and close the path they are given (a pty works; no baud rate is set), and readGnssmodule
 * reports no GNSS module (0).
 */
#include <jni.h>
#include <fcntl.h>
#include <unistd.h>

JNIEXPORT jobject JNICALL Java_com_meldara_code_dev_SerialPort_open(JNIEnv *env, jobject thiz, jstring path, jint baudrate, jint flags)
{
    if (path == NULL) {
        return NULL;
    }
    const char *p = (*env)->GetStringUTFChars(env, path, NULL);
    if (p == NULL) {
        return NULL;
    }
    int fd = open(p, O_RDWR | O_NOCTTY | flags);
    (*env)->ReleaseStringUTFChars(env, path, p);
    if (fd < 0) {
        return NULL;
    }
    jclass cls = (*env)->FindClass(env, "java/io/FileDescriptor");
    jmethodID ctor = (*env)->GetMethodID(env, cls, "<init>", "()V");
    jfieldID fdField = (*env)->GetFieldID(env, cls, "fd", "I");
    jobject desc = (*env)->NewObject(env, cls, ctor);
    if (desc == NULL) {
        close(fd);
        return NULL;
    }
    (*env)->SetIntField(env, desc, fdField, fd);
    jclass portCls = (*env)->GetObjectClass(env, thiz);
    jfieldID keep = (*env)->GetFieldID(env, portCls, "mFileDescripor", "Ljava/io/FileDescriptor;");
    if (keep != NULL) {
        (*env)->SetObjectField(env, thiz, keep, desc);
    }
    return desc;
}

JNIEXPORT void JNICALL Java_com_meldara_code_dev_SerialPort_close(JNIEnv *env, jobject thiz)
{
    jclass portCls = (*env)->GetObjectClass(env, thiz);
    jfieldID keep = (*env)->GetFieldID(env, portCls, "mFileDescripor", "Ljava/io/FileDescriptor;");
    if (keep == NULL) {
        return;
    }
    jobject desc = (*env)->GetObjectField(env, thiz, keep);
    if (desc == NULL) {
        return;
    }
    jclass cls = (*env)->FindClass(env, "java/io/FileDescriptor");
    jfieldID fdField = (*env)->GetFieldID(env, cls, "fd", "I");
    jint fd = (*env)->GetIntField(env, desc, fdField);
    if (fd >= 0) {
        close(fd);
        (*env)->SetIntField(env, desc, fdField, -1);
    }
}

JNIEXPORT jint JNICALL Java_com_meldara_code_dev_GpsDevice_readGnssmodule(JNIEnv *env, jclass cls)
{
    return 0;
}

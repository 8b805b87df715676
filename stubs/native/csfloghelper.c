/* Stand-in for libcsfloghelper.so, the natives of com.cisco.jabber.guest.api.CSFLogHelper: it keeps
 * the levels, and setCsfLoggingLevel appends "level N" to the log file it is given. */
#include <jni.h>
#include <stdio.h>

static int csfLevel;
static int cpveLevel;
static int globalLevel;

JNIEXPORT void JNICALL
Java_com_cisco_jabber_guest_api_CSFLogHelper_setCsfLoggingLevel(JNIEnv *env, jclass cls, jint level, jstring logFile)
{
    const char *path;
    FILE *file;

    csfLevel = level;
    if (logFile == NULL) {
        return;
    }
    path = (*env)->GetStringUTFChars(env, logFile, NULL);
    if (path == NULL) {
        return;
    }
    file = fopen(path, "a");
    if (file != NULL) {
        fprintf(file, "level %d\n", (int) level);
        fclose(file);
    }
    (*env)->ReleaseStringUTFChars(env, logFile, path);
}

JNIEXPORT void JNICALL
Java_com_cisco_jabber_guest_api_CSFLogHelper_setCpveLoggingLevel(JNIEnv *env, jclass cls, jint level)
{
    cpveLevel = level;
}

JNIEXPORT void JNICALL
Java_com_cisco_jabber_guest_api_CSFLogHelper_setGlobalLogLevel(JNIEnv *env, jclass cls, jint level)
{
    globalLevel = level;
}

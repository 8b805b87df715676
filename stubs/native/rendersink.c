/* Stand-in for librendersink.so, the renderer's natives of com.cisco.jabber.guest.api.RenderSink.
 * It converts nothing: every frame comes out as one plain opaque colour, and no memory at the
 * given plane addresses is read. */
#include <jni.h>

#define FRAME_COLOUR ((jint) 0xFF3A6EA5) /* opaque ARGB */

JNIEXPORT void JNICALL
Java_com_cisco_jabber_guest_api_RenderSink_setenv(JNIEnv *env, jclass cls, jstring value)
{
    /* The renderer stand-in needs no directory. */
}

JNIEXPORT void JNICALL
Java_com_cisco_jabber_guest_api_RenderSink_libyuvI420ToARGB(JNIEnv *env, jclass cls,
        jlong srcY, jint srcStrideY, jlong srcU, jint srcStrideU, jlong srcV, jint srcStrideV,
        jintArray dstArgb, jint dstStrideArgb, jint width, jint height)
{
    jsize count;
    jsize i;
    jint *pixels;

    if (dstArgb == NULL || width <= 0 || height <= 0) {
        return;
    }
    count = (*env)->GetArrayLength(env, dstArgb);
    if ((long long) width * height < count) {
        count = (jsize) ((long long) width * height);
    }
    pixels = (*env)->GetIntArrayElements(env, dstArgb, NULL);
    if (pixels == NULL) {
        return;
    }
    for (i = 0; i < count; i++) {
        pixels[i] = FRAME_COLOUR;
    }
    (*env)->ReleaseIntArrayElements(env, dstArgb, pixels, 0);
}

/* Stand-in for the native library libc++_shared that the playback engine loads before it starts; the
 * library's natives it needs are in libandroidappmusic. */
#include <jni.h>

JNIEXPORT jint JNICALL JNI_OnLoad(JavaVM *vm, void *reserved) {
    return JNI_VERSION_1_6;
}

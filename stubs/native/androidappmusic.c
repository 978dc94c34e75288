/* Stand-in for the playback library's native layer (libandroidappmusic): allocate() of the
 * decoder callback FunctionPointers. Each call gives the pointer a native cell holding a weak
 * global reference to its Java object and stores the cell in Pointer.address. */
#include <jni.h>
#include <stdint.h>
#include <stdlib.h>

static void allocate(JNIEnv *env, jobject self) {
    jfieldID address = (*env)->GetFieldID(env, (*env)->GetObjectClass(env, self), "address", "J");
    jweak *cell = malloc(sizeof(jweak));
    if (address == NULL || cell == NULL) return;
    *cell = (*env)->NewWeakGlobalRef(env, self);
    (*env)->SetLongField(env, self, address, (jlong)(intptr_t)cell);
}

JNIEXPORT void JNICALL
Java_com_apple_android_music_renderer_javanative_SVBufferToBeFilledCallback_allocate(JNIEnv *env, jobject self) {
    allocate(env, self);
}

JNIEXPORT void JNICALL
Java_com_apple_android_music_renderer_javanative_SVEndOfStreamCallback_allocate(JNIEnv *env, jobject self) {
    allocate(env, self);
}

JNIEXPORT void JNICALL
Java_com_apple_android_music_renderer_javanative_SVErrorCallback_allocate(JNIEnv *env, jobject self) {
    allocate(env, self);
}

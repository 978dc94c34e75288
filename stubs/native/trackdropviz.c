/* Stand-in for the visualizer's native renderer (libtrackdropviz): MilkEngine's natives keep a
 * handle with the surface size, the loaded preset and the level of the last samples. It draws
 * nothing. */
#include <jni.h>
#include <stdint.h>
#include <stdlib.h>
#include <string.h>

typedef struct {
    int width, height;
    char preset[256];
    long frames;
    int level;
} Viz;

JNIEXPORT jlong JNICALL Java_com_lanrovex_trackdrop_ui_MilkEngine_create(JNIEnv *env, jobject self) {
    return (jlong)(intptr_t)calloc(1, sizeof(Viz));
}

JNIEXPORT void JNICALL Java_com_lanrovex_trackdrop_ui_MilkEngine_resize(JNIEnv *env, jobject self, jlong handle,
                                                                     jint width, jint height) {
    Viz *viz = (Viz *)(intptr_t)handle;
    if (viz == NULL) return;
    viz->width = width;
    viz->height = height;
}

JNIEXPORT void JNICALL Java_com_lanrovex_trackdrop_ui_MilkEngine_frame(JNIEnv *env, jobject self, jlong handle,
                                                                    jbyteArray samples) {
    Viz *viz = (Viz *)(intptr_t)handle;
    if (viz == NULL) return;
    viz->frames++;
    if (samples == NULL) return;
    jsize length = (*env)->GetArrayLength(env, samples);
    jbyte *bytes = (*env)->GetByteArrayElements(env, samples, NULL);
    int peak = 0;
    for (jsize i = 0; i < length; i++) {
        int value = abs((int)bytes[i]);
        if (value > peak) peak = value;
    }
    (*env)->ReleaseByteArrayElements(env, samples, bytes, JNI_ABORT);
    viz->level = peak;
}

JNIEXPORT void JNICALL Java_com_lanrovex_trackdrop_ui_MilkEngine_load(JNIEnv *env, jobject self, jlong handle,
                                                                   jstring preset) {
    Viz *viz = (Viz *)(intptr_t)handle;
    if (viz == NULL || preset == NULL) return;
    const char *name = (*env)->GetStringUTFChars(env, preset, NULL);
    strncpy(viz->preset, name, sizeof(viz->preset) - 1);
    (*env)->ReleaseStringUTFChars(env, preset, name);
}

JNIEXPORT void JNICALL Java_com_lanrovex_trackdrop_ui_MilkEngine_destroy(JNIEnv *env, jobject self, jlong handle) {
    free((Viz *)(intptr_t)handle);
}

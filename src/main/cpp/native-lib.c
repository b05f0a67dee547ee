/* JNI side of ai.syrizo.noise.reduction.RNNoise: one RNNoise state a handle. */
#include <jni.h>
#include <stdint.h>
#include <string.h>
#include "rnnoise.h"

JNIEXPORT jlong JNICALL
Java_ai_syrizo_noise_reduction_RNNoise_createState(JNIEnv *env, jobject thiz) {
    return (jlong) (intptr_t) rnnoise_create(NULL);
}

JNIEXPORT void JNICALL
Java_ai_syrizo_noise_reduction_RNNoise_destroy(JNIEnv *env, jobject thiz, jlong state) {
    rnnoise_destroy((DenoiseState *) (intptr_t) state);
}

JNIEXPORT jint JNICALL
Java_ai_syrizo_noise_reduction_RNNoise_getFrameSize(JNIEnv *env, jobject thiz) {
    return rnnoise_get_frame_size();
}

/* Denoises data[offset, offset + length) in place, zero-padded to a whole frame for the call. */
JNIEXPORT jfloat JNICALL
Java_ai_syrizo_noise_reduction_RNNoise_processFramePart(JNIEnv *env, jobject thiz, jlong state,
                                                         jfloatArray data, jint offset, jint length) {
    float frame[rnnoise_get_frame_size()];
    float probability;
    memset(frame, 0, sizeof(frame));
    (*env)->GetFloatArrayRegion(env, data, offset, length, frame);
    probability = rnnoise_process_frame((DenoiseState *) (intptr_t) state, frame, frame);
    (*env)->SetFloatArrayRegion(env, data, offset, length, frame);
    return probability;
}

JNIEXPORT jfloat JNICALL
Java_ai_syrizo_noise_reduction_RNNoise_processFrame(JNIEnv *env, jobject thiz, jlong state,
                                                     jfloatArray data) {
    return Java_ai_syrizo_noise_reduction_RNNoise_processFramePart(env, thiz, state, data, 0,
                                                                    rnnoise_get_frame_size());
}

/* Stand-in for the RNNoise library (see rnnoise.h): a libspeexdsp preprocessor with denoise on. */
#include <stdlib.h>
#include <speex/speex_preprocess.h>
#include "rnnoise.h"

#define FRAME_SIZE 480
#define SAMPLE_RATE 48000

struct DenoiseState {
    SpeexPreprocessState *preprocess;
};

int rnnoise_get_frame_size(void) {
    return FRAME_SIZE;
}

DenoiseState *rnnoise_create(RNNModel *model) {
    DenoiseState *st = malloc(sizeof(DenoiseState));
    int on = 1;
    (void) model;
    st->preprocess = speex_preprocess_state_init(FRAME_SIZE, SAMPLE_RATE);
    speex_preprocess_ctl(st->preprocess, SPEEX_PREPROCESS_SET_DENOISE, &on);
    return st;
}

void rnnoise_destroy(DenoiseState *st) {
    speex_preprocess_state_destroy(st->preprocess);
    free(st);
}

float rnnoise_process_frame(DenoiseState *st, float *out, const float *in) {
    spx_int16_t samples[FRAME_SIZE];
    int i, probability;
    for (i = 0; i < FRAME_SIZE; i++) {
        float sample = in[i] > 32767.f ? 32767.f : in[i] < -32768.f ? -32768.f : in[i];
        samples[i] = (spx_int16_t) sample;
    }
    speex_preprocess_run(st->preprocess, samples);
    for (i = 0; i < FRAME_SIZE; i++) {
        out[i] = samples[i];
    }
    speex_preprocess_ctl(st->preprocess, SPEEX_PREPROCESS_GET_PROB, &probability);
    return probability / 100.f;
}

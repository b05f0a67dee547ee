/* Stand-in for the RNNoise library, which no registry here serves: its C API, handing on to
 * libspeexdsp's noise suppressor (rnnoise.c). Frames are 480 samples at 48 kHz, 16-bit scale. */
#ifndef RNNOISE_H
#define RNNOISE_H

typedef struct DenoiseState DenoiseState;
typedef struct RNNModel RNNModel;

int rnnoise_get_frame_size(void);

DenoiseState *rnnoise_create(RNNModel *model);

void rnnoise_destroy(DenoiseState *st);

/* Denoises one frame of in into out (they may be the same) and returns the voice probability. */
float rnnoise_process_frame(DenoiseState *st, float *out, const float *in);

#endif

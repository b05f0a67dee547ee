package ai.syrizo.noise.reduction.mediacodec;

import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMuxer;

import ai.syrizo.noise.reduction.RNNoise;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.ShortBuffer;

/**
 * Removes the noise of each channel with RNNoise before the audio is encoded. The trial denoises
 * only the first minute; later audio is encoded unchanged.
 */
public class NoiseReductionTrackConverter extends BaseAudioTrackConverter {
    private static final long TRIAL_LIMIT_US = 60 * 1000000L;

    private final boolean isTrial;
    private RNNoise[] rnNoises;

    public NoiseReductionTrackConverter(MediaExtractor extractor, MediaMuxer mediaMuxer, int trackIndex, MediaFormat format, boolean isTrial) throws IOException {
        super(extractor, mediaMuxer, trackIndex, format);
        this.isTrial = isTrial;
    }

    @Override
    protected void init() {
        rnNoises = new RNNoise[getNumChannels()];
        for (int i = 0; i < rnNoises.length; i++) {
            rnNoises[i] = new RNNoise();
        }
    }

    /**
     * The decoder gives 16-bit little-endian PCM with the channels interleaved. Each channel is
     * denoised on its own, in floats at 16-bit scale, then interleaved again into a heap buffer.
     */
    @Override
    protected void processData(ByteBuffer data, MediaCodec.BufferInfo info) throws IOException {
        int channels = rnNoises.length;
        int samplesPerChannel = info.size / 2 / channels;
        boolean denoise = !isTrial || info.presentationTimeUs < TRIAL_LIMIT_US;

        ShortBuffer in = data.order(ByteOrder.LITTLE_ENDIAN).asShortBuffer();
        ByteBuffer out = ByteBuffer.allocate(info.size).order(ByteOrder.LITTLE_ENDIAN);
        float[] samples = new float[samplesPerChannel];

        for (int channel = 0; channel < channels; channel++) {
            for (int i = 0; i < samplesPerChannel; i++) {
                samples[i] = in.get(i * channels + channel);
            }

            if (denoise) {
                RNNoise rnNoise = rnNoises[channel];
                int frameSize = rnNoise.getFrameSize();
                for (int offset = 0; offset < samplesPerChannel; offset += frameSize) {
                    rnNoise.processFrame(samples, offset, Math.min(frameSize, samplesPerChannel - offset));
                }
            }

            for (int i = 0; i < samplesPerChannel; i++) {
                float sample = Math.max(Short.MIN_VALUE, Math.min(Short.MAX_VALUE, samples[i]));
                out.putShort((i * channels + channel) * 2, (short) Math.round(sample));
            }
        }

        encodeSamples(out, info);
    }

    @Override
    public void onFinish(boolean canceled) throws IOException {
        super.onFinish(canceled);

        for (RNNoise rnNoise : rnNoises) {
            rnNoise.release();
        }
    }
}

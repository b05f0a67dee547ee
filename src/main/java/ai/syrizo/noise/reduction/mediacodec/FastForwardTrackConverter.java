/*
 * Copies one track into the muxer unchanged, without decoding, writing each extracted sample with
 * its own time and flags. A sample whose time is not later than the last written one is skipped,
 * so the times written always strictly increase.
 */
package ai.syrizo.noise.reduction.mediacodec;

import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMuxer;

import java.nio.ByteBuffer;

public class FastForwardTrackConverter implements MediaConverter.TrackConverter {
    private final MediaMuxer mediaMuxer;
    private final int outTrackIndex;
    private MediaCodec.BufferInfo bufferInfo;
    /**
     * Starts at -1, so a first sample at time 0 is still written.
     */
    private long lastTimestamp = -1;

    public FastForwardTrackConverter(MediaExtractor extractor, MediaMuxer mediaMuxer, int trackIndex, MediaFormat format) {
        this.mediaMuxer = mediaMuxer;

        extractor.selectTrack(trackIndex);
        // This changes the caller's format object itself, raising the max sample size to 2 MiB
        // before the track is added.
        format.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, 2 * 1024 * 1024);
        outTrackIndex = mediaMuxer.addTrack(format);
    }

    @Override
    public void onStart() {
        bufferInfo = new MediaCodec.BufferInfo();
    }

    @Override
    public void onData(MediaExtractor extractor, int sampleSize, ByteBuffer buffer) {
        long frameTime = extractor.getSampleTime();

        // Check if we want to discard the buffer
        if (frameTime <= lastTimestamp) {
            return;
        }

        int frameFlags = extractor.getSampleFlags();
        // Offset 0 and sampleSize describe the sample as read by the extractor into the start of
        // the shared buffer.
        bufferInfo.set(0, sampleSize, frameTime, frameFlags);

        mediaMuxer.writeSampleData(outTrackIndex, buffer, bufferInfo);

        lastTimestamp = frameTime;
    }

    @Override
    public void onFinish(boolean canceled) {
    }
}

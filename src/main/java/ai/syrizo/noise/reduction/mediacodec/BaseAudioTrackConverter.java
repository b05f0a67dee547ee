/*
 * Re-encodes one audio track to AAC for a shared muxer. Each compressed sample from the extractor
 * goes into a platform decoder. Each decoded chunk goes to the subclass through processData, and
 * the subclass hands chunks back through encodeSamples to the encoder, whose output is written to
 * the muxer track. The constructor builds both codecs and adds the output track, and onStart must
 * run before onData because it starts the codecs and fetches their buffers. onData moves at most
 * one buffer per stage per call, and onFinish drains what is left with end-of-stream markers
 * before releasing both codecs.
 */
package ai.syrizo.noise.reduction.mediacodec;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.util.Log;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Subclasses supply init and processData. In this class the only path from decoded data to the
 * encoder is encodeSamples, so processData has to call it for any audio to reach the output.
 */
public abstract class BaseAudioTrackConverter implements MediaConverter.TrackConverter {
    /**
     * Platform MIME type for AAC: the output track is AAC whatever codec the input uses.
     */
    public static final String AUDIO_FORMAT_MIME_TYPE = "audio/mp4a-latm";
    private final MediaMuxer mediaMuxer;
    private final MediaCodec decoder, encoder;
    protected final MediaFormat format;
    protected final int trackIndex;
    private final int outTrackIndex;
    private final int sampleRate, numChannels;
    /**
     * Filled in onStart and fetched again whenever a codec reports INFO_OUTPUT_BUFFERS_CHANGED,
     * because the indexes returned by the dequeue calls point into these arrays.
     */
    private ByteBuffer[] audioIn, audioOut;
    private ByteBuffer[] audioEncIn, audioEncOut;
    private MediaCodec.BufferInfo bufferInfo;
    /**
     * Time of the last frame written to the muxer. It starts at -1 so the first frame passes the
     * >= check even at time 0.
     */
    private long lastFramePTS = -1;
    /**
     * Scratch copy used for direct buffers. It is grown to the largest chunk seen so far and then
     * reused.
     */
    private byte[] encodingTmpBuffer;

    public BaseAudioTrackConverter(MediaExtractor extractor, MediaMuxer mediaMuxer, int trackIndex, MediaFormat format) throws IOException {
        this.format = format;
        this.trackIndex = trackIndex;
        this.mediaMuxer = mediaMuxer;

        extractor.selectTrack(trackIndex);

        // Unlike createEncoder, these reads have no fallback values, so the input format has to
        // carry both keys.
        sampleRate = format.getInteger(MediaFormat.KEY_SAMPLE_RATE);
        numChannels = format.getInteger(MediaFormat.KEY_CHANNEL_COUNT);

        decoder = MediaCodec.createDecoderByType(format.getString(MediaFormat.KEY_MIME));
        // No surface and no crypto are given, so decoded PCM comes back in ByteBuffers.
        decoder.configure(format, null, null, 0);
        encoder = createEncoder(format);
        // The track takes the encoder's format, and must be added before muxer.start(), which
        // MediaConverter calls only after every converter is built.
        outTrackIndex = mediaMuxer.addTrack(encoder.getOutputFormat());
    }

    protected MediaCodec createEncoder(MediaFormat format) throws IOException {
        // The output keeps the input's sample rate and channel count, falling back to 44100 Hz and
        // mono when a key is absent.
        MediaFormat audioFormat = MediaFormat.createAudioFormat(AUDIO_FORMAT_MIME_TYPE,
                format.containsKey(MediaFormat.KEY_SAMPLE_RATE) ? format.getInteger(MediaFormat.KEY_SAMPLE_RATE) : 44100,
                format.containsKey(MediaFormat.KEY_CHANNEL_COUNT) ? format.getInteger(MediaFormat.KEY_CHANNEL_COUNT) : 1);
        // Missing profile and bit rate fall back to AAC-LC and 128000 bit/s.
        audioFormat.setInteger(MediaFormat.KEY_AAC_PROFILE, format.containsKey(MediaFormat.KEY_AAC_PROFILE) ? format.getInteger(MediaFormat.KEY_AAC_PROFILE) : MediaCodecInfo.CodecProfileLevel.AACObjectLC);
        audioFormat.setInteger(MediaFormat.KEY_BIT_RATE, format.containsKey(MediaFormat.KEY_BIT_RATE) ? format.getInteger(MediaFormat.KEY_BIT_RATE) : 128000);
        // Asks for encoder input buffers of 1 MiB, so a chunk of up to 1048576 bytes from
        // encodeSamples fits in one buffer.
        audioFormat.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, 1024 * 1024);
        MediaCodec encoder = MediaCodec.createEncoderByType(AUDIO_FORMAT_MIME_TYPE);
        encoder.configure(audioFormat, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
        return encoder;
    }

    public void onStart() {
        // Both codecs are started and their buffer arrays fetched before init, so the subclass's
        // init runs against a running pipeline.
        encoder.start();
        audioEncIn = encoder.getInputBuffers();
        audioEncOut = encoder.getOutputBuffers();

        decoder.start();
        audioIn = decoder.getInputBuffers();
        audioOut = decoder.getOutputBuffers();

        bufferInfo = new MediaCodec.BufferInfo();

        init();
    }

    public int getSampleRate() {
        return this.sampleRate;
    }

    public int getNumChannels() {
        return this.numChannels;
    }

    @Override
    public void onData(MediaExtractor extractor, int sampleSize, ByteBuffer buffer) throws IOException {
        // These time and flag values are read before queuing and reused at the output stage below.
        long frameTime = extractor.getSampleTime();
        int frameFlags = extractor.getSampleFlags();

        // A sample that finds no free decoder input buffer within 1000 µs is tried again at the
        // end, once the decoder's output has been taken.
        int index = decoder.dequeueInputBuffer(1000);
        boolean queued = index >= 0;
        if (queued) {
            audioIn[index].position(0);
            // Copies from the backing array, so the caller's buffer must be heap-backed. Resetting
            // the position to 0 rewrites the reused input buffer from its start.
            audioIn[index].put(buffer.array(), 0, sampleSize);
            decoder.queueInputBuffer(index, 0, sampleSize, frameTime, frameFlags);
        }

        index = decoder.dequeueOutputBuffer(bufferInfo, 1000);
        if (index >= 0) {
            // order() switches the codec's buffer to little-endian in place before the subclass
            // reads PCM from it.
            final ByteBuffer out = audioOut[index].order(ByteOrder.LITTLE_ENDIAN);

            out.position(bufferInfo.offset);

            // The decoded chunk is stamped with the time and flags of the sample just read, not
            // the decoder's own values, and the encoder later receives this time.
            bufferInfo.presentationTimeUs = frameTime;
            bufferInfo.flags = frameFlags;
            processData(out, bufferInfo);

            decoder.releaseOutputBuffer(index, false);
        } else if (index == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
            audioOut = decoder.getOutputBuffers();
        }

        // Only one encoder output buffer is taken per call, waiting up to 100 µs. Anything left
        // over is picked up on later calls or in onFinish.
        index = encoder.dequeueOutputBuffer(bufferInfo, 100);
        if (index >= 0) {
            audioEncOut[index].position(bufferInfo.offset);

            // Equal times are written. For example, with lastFramePTS at 23219, a frame at 23219
            // is written and a frame at 23000 is dropped.
            if (bufferInfo.presentationTimeUs >= lastFramePTS) {
                mediaMuxer.writeSampleData(outTrackIndex, audioEncOut[index], bufferInfo);
                lastFramePTS = bufferInfo.presentationTimeUs;
            } else {
                Log.w("BaseAudioTrackConverter", "Dropped audio frame with wrong timestamp! " + bufferInfo.presentationTimeUs);
            }

            encoder.releaseOutputBuffer(index, false);
        } else if (index == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
            audioEncOut = encoder.getOutputBuffers();
        } else if (index == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
            final MediaFormat outFormat = encoder.getOutputFormat();
            Log.e("BaseAudioTrackConverter", "!!!! AUDIO OUT FORMAT CHANGED " + outFormat);
        }

        // A cancel interrupts the conversion thread, which ends the retries.
        if (!queued && !Thread.currentThread().isInterrupted()) onData(extractor, sampleSize, buffer);
    }

    /**
     * Waits with no time limit (-1) for a free encoder input buffer and queues bufferInfo.size
     * bytes at bufferInfo's time with flags 0, so end of stream reaches the encoder only from
     * onFinish. Heap buffers are copied from the start of their backing array, while direct
     * buffers are read from their current position, which then advances by the size copied.
     */
    protected void encodeSamples(ByteBuffer buffer, MediaCodec.BufferInfo bufferInfo) throws IOException {
        int inIndex = encoder.dequeueInputBuffer(-1);
        if (inIndex < 0) {
            throw new IOException("What dafuq");
        }
        audioEncIn[inIndex].position(0);

        byte[] tmpBuff = buffer.isDirect() ? encodingTmpBuffer : buffer.array();
        if (buffer.isDirect()) {
            if (encodingTmpBuffer == null || encodingTmpBuffer.length < bufferInfo.size) {
                encodingTmpBuffer = new byte[bufferInfo.size];
            }

            tmpBuff = encodingTmpBuffer;
            buffer.get(encodingTmpBuffer, 0, bufferInfo.size);
        }

        audioEncIn[inIndex].put(tmpBuff, 0, bufferInfo.size);
        encoder.queueInputBuffer(inIndex, 0, bufferInfo.size, bufferInfo.presentationTimeUs, 0);
    }

    @Override
    public void onFinish(boolean canceled) throws IOException {
        // A canceled run skips draining, so audio still inside the codecs is discarded and the
        // codecs are only stopped and released.
        if (!canceled) {
            // The end of stream makes the decoder hand out its last chunks, which processData
            // encodes, and then the encoder its last frames, which go to the muxer. A codec that
            // gives nothing for 10 ms is taken as done.
            int index = decoder.dequeueInputBuffer(10000);
            if (index >= 0) decoder.queueInputBuffer(index, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
            do {
                index = decoder.dequeueOutputBuffer(bufferInfo, 10000);
                if (index >= 0) {
                    // Empty chunks, such as the one carrying the end-of-stream flag, are released
                    // without being processed.
                    if (bufferInfo.size > 0) {
                        audioOut[index].order(ByteOrder.LITTLE_ENDIAN).position(bufferInfo.offset);
                        processData(audioOut[index], bufferInfo);
                    }
                    decoder.releaseOutputBuffer(index, false);
                } else if (index == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
                    audioOut = decoder.getOutputBuffers();
                }
            } while (index != MediaCodec.INFO_TRY_AGAIN_LATER && (index < 0 || (bufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) == 0));

            // The encoder gets its end-of-stream marker only after the decoder drain, because
            // processData calls in that drain still queue input to the encoder.
            index = encoder.dequeueInputBuffer(10000);
            if (index >= 0) encoder.queueInputBuffer(index, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
            do {
                index = encoder.dequeueOutputBuffer(bufferInfo, 10000);
                if (index >= 0) {
                    // The same ordering rule as onData applies here, and empty buffers are skipped
                    // as well.
                    if (bufferInfo.size > 0 && bufferInfo.presentationTimeUs >= lastFramePTS) {
                        audioEncOut[index].position(bufferInfo.offset);
                        mediaMuxer.writeSampleData(outTrackIndex, audioEncOut[index], bufferInfo);
                        lastFramePTS = bufferInfo.presentationTimeUs;
                    }
                    encoder.releaseOutputBuffer(index, false);
                } else if (index == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
                    audioEncOut = encoder.getOutputBuffers();
                }
            } while (index != MediaCodec.INFO_TRY_AGAIN_LATER && (index < 0 || (bufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) == 0));
        }

        // Reached whether or not the run was canceled.
        decoder.stop();
        decoder.release();

        encoder.stop();
        encoder.release();
    }

    /**
     * Called once, at the end of onStart, with both codecs running.
     */
    protected abstract void init();

    /**
     * Receives a decoded little-endian chunk positioned at info.offset, holding info.size bytes at
     * the sample time info.presentationTimeUs.
     */
    protected abstract void processData(ByteBuffer data, MediaCodec.BufferInfo info) throws IOException;

}

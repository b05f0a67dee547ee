package ai.syrizo.noise.reduction.host;

import android.media.MediaExtractor;
import android.media.MediaFormat;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaCodec;

import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Stand-in for the device's media framework under Robolectric, which is not rebuilt: a shadow of
 * MediaExtractor that demuxes AVI files as ffmpeg writes them (one track a stream, 16-bit PCM
 * audio as audio/raw), and, for each audio track it reports, codecs that pass bytes through: a
 * decoder for its MIME and the audio/mp4a-latm encoder. A file that is no AVI has no tracks.
 */
@Implements(MediaExtractor.class)
public class ShadowMediaExtractor {
    private static final int CODEC_BUFFER_SIZE = 1024 * 1024;
    private static final int AVIIF_KEYFRAME = 0x10;
    private static final String SAMPLE_CHUNK = "\\d\\d(wb|dc|db)";

    private static class Stream {
        String type;
        int scale, rate, sampleSize;
        long units;
        MediaFormat format;

        // The time of a stream position in units of scale / rate seconds.
        long timeUs(long units) {
            return rate == 0 ? 0 : units * scale * 1000000L / rate;
        }
    }

    private static class Sample {
        int track, offset, size;
        long timeUs;
        boolean sync = true;
    }

    private byte[] file;
    private final List<Stream> streams = new ArrayList<>();
    private final List<Sample> samples = new ArrayList<>();
    private final Set<Integer> selected = new HashSet<>();
    private int cursor;

    @Implementation
    protected void setDataSource(FileDescriptor fd) throws IOException {
        file = new FileInputStream(fd).readAllBytes();
        ByteBuffer riff = ByteBuffer.wrap(file).order(ByteOrder.LITTLE_ENDIAN);
        // Stops here and leaves no tracks, where the framework's setDataSource throws an
        // IOException for a file it cannot extract.
        if (file.length < 12 || !fourcc(riff, 0).equals("RIFF") || !fourcc(riff, 8).equals("AVI ")) return;
        parse(riff, 0, file.length);

        for (Stream stream : streams) {
            stream.format.setLong(MediaFormat.KEY_DURATION, stream.timeUs(stream.units));
            if (stream.type.equals("auds")) {
                ShadowMediaCodec.CodecConfig passThrough = new ShadowMediaCodec.CodecConfig(
                        CODEC_BUFFER_SIZE, CODEC_BUFFER_SIZE, (in, out) -> out.put(in));
                ShadowMediaCodec.addDecoder(stream.format.getString(MediaFormat.KEY_MIME), passThrough);
                // The registered AAC encoder copies its input unchanged, where a device's encoder
                // compresses it to AAC.
                ShadowMediaCodec.addEncoder(MediaFormat.MIMETYPE_AUDIO_AAC, passThrough);
            }
        }
    }

    // Walks the chunks in [start, end): RIFF and LIST chunks hold more chunks.
    private void parse(ByteBuffer riff, int start, int end) {
        int keyframeIndex = 0;
        for (int pos = start; pos + 8 <= end; ) {
            String id = fourcc(riff, pos);
            int body = pos + 8;
            int size = Math.min(riff.getInt(pos + 4), end - body);

            if (id.equals("RIFF") || id.equals("LIST")) {
                parse(riff, body + 4, body + size);
            } else if (id.equals("strh")) {
                Stream stream = new Stream();
                stream.type = fourcc(riff, body);
                stream.scale = riff.getInt(body + 20);
                stream.rate = riff.getInt(body + 24);
                stream.sampleSize = riff.getInt(body + 44);
                streams.add(stream);
            } else if (id.equals("strf") && !streams.isEmpty()) {
                Stream stream = streams.get(streams.size() - 1);
                if (stream.type.equals("auds")) {
                    int tag = riff.getShort(body) & 0xffff;
                    String mime = tag == 1 ? MediaFormat.MIMETYPE_AUDIO_RAW : "audio/x-avi-" + Integer.toHexString(tag);
                    stream.format = MediaFormat.createAudioFormat(mime, riff.getInt(body + 4), riff.getShort(body + 2));
                } else {
                    String mime = "video/" + fourcc(riff, body + 16).trim().toLowerCase();
                    stream.format = MediaFormat.createVideoFormat(mime, riff.getInt(body + 4), Math.abs(riff.getInt(body + 8)));
                }
            } else if (id.matches(SAMPLE_CHUNK) && Integer.parseInt(id.substring(0, 2)) < streams.size()) {
                Sample sample = new Sample();
                sample.track = Integer.parseInt(id.substring(0, 2));
                sample.offset = body;
                sample.size = size;
                Stream stream = streams.get(sample.track);
                sample.timeUs = stream.timeUs(stream.units);
                stream.units += stream.sampleSize > 0 ? size / stream.sampleSize : 1;
                samples.add(sample);
            } else if (id.equals("idx1")) {
                // One entry a sample chunk, in file order, with its keyframe flag.
                for (int entry = body; entry + 16 <= body + size && keyframeIndex < samples.size(); entry += 16) {
                    if (fourcc(riff, entry).matches(SAMPLE_CHUNK)) {
                        samples.get(keyframeIndex++).sync = (riff.getInt(entry + 4) & AVIIF_KEYFRAME) != 0;
                    }
                }
            }
            pos = body + size + (size & 1);
        }
    }

    private static String fourcc(ByteBuffer riff, int pos) {
        return new String(riff.array(), pos, 4, StandardCharsets.US_ASCII);
    }

    // The current sample is the first one from the cursor on whose track is selected.
    private Sample current() {
        while (cursor < samples.size() && !selected.contains(samples.get(cursor).track)) cursor++;
        // Samples come in file order across the selected tracks, not, as in the framework, by the
        // lowest time among them.
        return cursor < samples.size() ? samples.get(cursor) : null;
    }

    @Implementation
    protected int getTrackCount() {
        return streams.size();
    }

    @Implementation
    protected MediaFormat getTrackFormat(int index) {
        return streams.get(index).format;
    }

    @Implementation
    protected void selectTrack(int index) {
        selected.add(index);
    }

    @Implementation
    protected int readSampleData(ByteBuffer buffer, int offset) {
        Sample sample = current();
        if (sample == null) return -1;

        buffer.clear();
        buffer.position(offset);
        buffer.put(file, sample.offset, sample.size);
        buffer.limit(offset + sample.size);
        buffer.position(offset);
        return sample.size;
    }

    @Implementation
    protected int getSampleTrackIndex() {
        Sample sample = current();
        return sample == null ? -1 : sample.track;
    }

    @Implementation
    protected long getSampleTime() {
        Sample sample = current();
        return sample == null ? -1 : sample.timeUs;
    }

    @Implementation
    protected int getSampleFlags() {
        Sample sample = current();
        return sample == null ? -1 : sample.sync ? MediaExtractor.SAMPLE_FLAG_SYNC : 0;
    }

    @Implementation
    protected boolean advance() {
        if (current() == null) return false;
        cursor++;
        return current() != null;
    }
}

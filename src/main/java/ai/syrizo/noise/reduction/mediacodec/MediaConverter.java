/*
 * Runs the conversion of one media file on a background thread. It opens the source, asks the
 * callback for a TrackConverter per track, starts them and the muxer, then passes each extracted
 * sample to the converter of its track until the extractor runs out or a cancel is seen.
 * Afterwards each converter gets onFinish, the muxer is stopped and the callback gets onComplete;
 * errors and a missing track go to onError. start, cancel and the worker share the running and
 * canceled flags and the thread field, and a Watchdog fed on every loop pass handles timeouts.
 */
package ai.syrizo.noise.reduction.mediacodec;

import android.content.Context;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMetadataRetriever;
import android.media.MediaMuxer;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import com.crashlytics.android.Crashlytics;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.concurrent.TimeoutException;

import org.jetbrains.annotations.NotNull;

public class MediaConverter {
    private Thread thread;
    /**
     * volatile because the caller's thread and the worker both read and write these flags.
     */
    private volatile boolean canceled, running;
    private final Context context;

    /**
     * Each constructor sets exactly one of these two sources and leaves the other null.
     */
    private final ParcelFileDescriptor srcFileDescriptor;
    private final Uri srcFileUri;
    private final File dest;
    private final Callback callback;

    public MediaConverter(@NotNull Context context, @NotNull Uri src, @NotNull File dest, @NotNull Callback callback) {
        this.canceled = false;
        this.running = false;
        this.srcFileUri = src;
        this.srcFileDescriptor = null;
        this.dest = dest;
        this.callback = callback;
        this.context = context;
    }

    public MediaConverter(@NotNull Context context, @NotNull ParcelFileDescriptor fileDescriptor, @NotNull File dest, @NotNull Callback callback) {
        this.canceled = false;
        this.running = false;
        this.srcFileDescriptor = fileDescriptor;
        this.srcFileUri = null;
        this.dest = dest;
        this.callback = callback;
        this.context = context;
    }

    /**
     * Does nothing while a run is active. Otherwise it clears canceled, launches a new worker and
     * returns this for chaining.
     */
    public MediaConverter start() {
        if (this.running) {
            return this;
        }
        this.canceled = false;
        this.running = true;
        this.thread = new Thread(new Converter(), "MediaCodecTransocding");
        this.thread.start();

        return this;
    }

    /**
     * Sets the flag the read loop checks after each sample and interrupts the worker, which also
     * ends the input retries in BaseAudioTrackConverter. The thread reference is cleared only when
     * an interrupt is sent.
     */
    public void cancel() {
        this.canceled = true;

        if (this.thread != null && this.thread.isAlive() && !this.thread.isInterrupted()) {
            this.thread.interrupt();
            this.thread = null;
        }
    }

    /**
     * A descriptor passed to the constructor is returned as is, and run's try-with-resources
     * closes it at the end just like one opened from the Uri.
     */
    private ParcelFileDescriptor getSourceFileDescriptor() throws FileNotFoundException {
        if (srcFileDescriptor != null) {
            return srcFileDescriptor;
        }
        return context.getContentResolver().openFileDescriptor(srcFileUri, "r");
    }

    private class Converter implements Runnable {
        /**
         * Last sample time read, used in the timeout message built by the watchdog callback.
         */
        private long currentTime;
        /**
         * Set by the watchdog callback so that a timed-out run reports onError and no onComplete.
         */
        private boolean isTimeout;

        @Override
        public void run() {
            this.isTimeout = false;
            MediaConverter.this.running = true;
            MediaExtractor extractor = null;
            MediaMuxer muxer = null;
            Watchdog watchdog = null;

            try (ParcelFileDescriptor fileDescriptor = MediaConverter.this.getSourceFileDescriptor()) {
                MediaMetadataRetriever metadataRetriever = new MediaMetadataRetriever();
                metadataRetriever.setDataSource(fileDescriptor.getFileDescriptor());
                String rotation = metadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION);

                // Rotation arrives as text in degrees, defaulting to 0, and becomes the muxer's
                // orientation hint.
                int rotationDegrees = Integer.parseInt(rotation != null ? rotation : "0");
                metadataRetriever.release();

                extractor = new MediaExtractor();

                FileDescriptor fileToTranscode = fileDescriptor.getFileDescriptor();
                // sync() pushes the descriptor's pending data to the device before the extractor
                // reads it.
                fileToTranscode.sync();
                extractor.setDataSource(fileToTranscode);

                MediaConverter.this.dest.getParentFile().mkdirs();
                // Removes any earlier output so the muxer writes a fresh file.
                MediaConverter.this.dest.delete();

                muxer = new MediaMuxer(MediaConverter.this.dest.getAbsolutePath(), MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
                muxer.setOrientationHint(rotationDegrees);

                int tracksCount = extractor.getTrackCount();
                TrackConverter[] tracks = new TrackConverter[tracksCount];

                boolean hasTracks = false;
                long durationUs = 0;

                for (int i = 0; i < tracksCount; i++) {
                    MediaFormat format = extractor.getTrackFormat(i);

                    // A null converter leaves that track out of the output; its samples are
                    // skipped in the loop below.
                    tracks[i] = MediaConverter.this.callback.onTrack(extractor, muxer, i, format);
                    hasTracks |= tracks[i] != null;

                    // A track without durationUs counts as 0. The total is the longest track.
                    durationUs = Math.max(durationUs, format.containsKey("durationUs") ? format.getLong("durationUs") : 0);
                }

                if (!hasTracks) {
                    MediaConverter.this.callback.onError(new Exception("Video file doesn't have any tracks."));
                    extractor.release();
                    muxer.release();
                    return;
                }

                MediaConverter.this.callback.onStart(durationUs);
                // One 5 MiB heap buffer is reused for every sample, and it must stay heap-backed
                // because BaseAudioTrackConverter copies from its array().
                ByteBuffer inputBuffer = ByteBuffer.allocate(5 * 1024 * 1024);

                // Converters start after every track has been added and before muxer.start(), in
                // track order.
                for (TrackConverter track : tracks) {
                    if (track != null) {
                        track.onStart();
                    }
                }

                muxer.start();

                Crashlytics.setLong("duration", durationUs);
                Crashlytics.log("conversion_start");

                // The timeout action marks the run as timed out, cancels it and reports a
                // TimeoutException carrying the last sample time.
                watchdog = new Watchdog(1.0, () -> {
                    this.isTimeout = true;
                    MediaConverter.this.cancel();
                    MediaConverter.this.callback.onError(new TimeoutException("Progress: " + currentTime));
                });
                long lastSecond = -1;
                while (true) {
                    watchdog.feed();

                    int sampleSize = extractor.readSampleData(inputBuffer, 0);
                    int trackIndex = extractor.getSampleTrackIndex();
                    currentTime = extractor.getSampleTime();
                    Crashlytics.setLong("lastSampleTime", currentTime);
                    // Progress fires when the sample time enters a new whole second. For example,
                    // 2999000 µs falls in second 2 and 3000000 µs in second 3, so the second
                    // sample reports 3000 ms against durationUs / 1000.
                    if (currentTime / 1000000 != lastSecond) {
                        MediaConverter.this.callback.onProgress((int) (currentTime / 1000), (int) (durationUs / 1000));
                        lastSecond = currentTime / 1000000;
                    }

                    // Samples from tracks without a converter, or with an index outside the array,
                    // are skipped.
                    if (trackIndex > -1 && trackIndex < tracks.length && tracks[trackIndex] != null) {
                        tracks[trackIndex].onData(extractor, sampleSize, inputBuffer);
                    }

                    // canceled is checked only here, after the current sample has been handed
                    // over; advance() returns false once no samples remain.
                    if (!extractor.advance() || MediaConverter.this.canceled) break;
                }
                watchdog.kill();

                Crashlytics.log("> finish");

                extractor.release();
                for (TrackConverter track : tracks) {
                    if (track != null) {
                        // Passing the flag lets a converter skip draining on cancel.
                        track.onFinish(MediaConverter.this.canceled);
                    }
                }

                muxer.stop();
                muxer.release();

                Crashlytics.log("> release");

                // A canceled run deletes its partial file, and onComplete then gets -1 instead of
                // the duration.
                if (MediaConverter.this.canceled) MediaConverter.this.dest.delete();

                if (!this.isTimeout) {
                    MediaConverter.this.callback.onComplete(MediaConverter.this.dest, MediaConverter.this.canceled ? -1 : durationUs);
                }

                Crashlytics.log("- done");
            } catch (Exception e) {
                // The watchdog is stopped and the extractor and muxer are released, so that this
                // error is the only one. stop() throws when the muxer never started or got no sample.
                if (watchdog != null) watchdog.kill();
                if (extractor != null) extractor.release();
                if (muxer != null) {
                    try {
                        muxer.stop();
                    } catch (IllegalStateException ignored) {
                    }
                    muxer.release();
                }
                MediaConverter.this.callback.onError(e);
            }

            // Clearing running lets a later start() launch a new run.
            MediaConverter.this.running = false;
            MediaConverter.this.thread = null;
        }
    }

    /**
     * Every method is called on the worker thread, not the thread that called start().
     */
    public interface Callback {
        /**
         * Return null to leave the track out. A non-null converter has to add its muxer track
         * before returning, because the muxer starts after all tracks are collected.
         */
        TrackConverter onTrack(MediaExtractor extractor, MediaMuxer muxer, int trackIndex, MediaFormat format);

        void onStart(long durationUs);

        /**
         * Both values are in milliseconds, cast to int from microsecond totals.
         */
        void onProgress(int currentTimeMs, int totalTimeMs);

        void onError(Exception e);

        void onComplete(File file, long durationUs);
    }

    /**
     * Within a run, onStart is called once, then onData for each sample of the track, then
     * onFinish once, unless an exception ends the run first.
     */
    public interface TrackConverter {
        void onStart() throws IOException;

        void onData(MediaExtractor extractor, int sampleSize, ByteBuffer inputBuffer) throws IOException;

        void onFinish(boolean canceled) throws IOException;
    }
}

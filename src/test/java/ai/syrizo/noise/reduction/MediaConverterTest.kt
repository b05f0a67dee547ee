package ai.syrizo.noise.reduction

import ai.syrizo.noise.reduction.mediacodec.MediaConverter
import android.media.MediaExtractor
import android.media.MediaFormat
import android.media.MediaMuxer
import android.net.Uri
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import java.io.File
import java.io.IOException
import java.nio.ByteBuffer
import java.util.concurrent.TimeoutException

@RunWith(RobolectricTestRunner::class)
class MediaConverterTest {
    @get:Rule val folder = TemporaryFolder()

    private val sound = noise(62 * 8000)
    private val video by lazy { writeAvi(folder.newFile("long.avi"), emptyList(), sound, 8000) }
    private val activity by lazy { Robolectric.setupActivity(MainActivity::class.java) }

    private fun convert(callback: MediaConverter.Callback): File {
        val dest = folder.newFile()
        MediaConverter(activity, Uri.fromFile(video), dest, callback).start()
        runUntil { !conversionRuns() }
        return dest
    }

    private fun convertSound(isTrial: Boolean) = convert(activity.getConverterCallback(isTrial)).readBytes().toShorts()

    @Test
    fun theTrialDenoisesTheFirstMinuteOnlyAndTheFullVersionAll() {
        val trial = convertSound(isTrial = true)
        assertTrue(energy(trial, 8000, 59 * 8000) < energy(sound, 8000, 59 * 8000) / 4)
        assertArrayEquals(sound.copyOfRange(61 * 8000, trial.size), trial.copyOfRange(61 * 8000, trial.size))

        val full = convertSound(isTrial = false)
        assertTrue(energy(full, 8000, 59 * 8000) < energy(sound, 8000, 59 * 8000) / 4)
        assertTrue(energy(full, 61 * 8000, full.size) < energy(sound, 61 * 8000, full.size) / 4)
    }

    // Converts with a track whose every sample runs [onData]; gives the errors reported and whether it completed.
    private fun convertFailing(onData: () -> Unit): Pair<List<Exception?>, Boolean> {
        val errors = ArrayList<Exception?>()
        var completed = false
        convert(object : MediaConverter.Callback {
            override fun onTrack(extractor: MediaExtractor, muxer: MediaMuxer, trackIndex: Int, format: MediaFormat) = object : MediaConverter.TrackConverter {
                override fun onStart() = extractor.selectTrack(trackIndex)
                override fun onData(extractor: MediaExtractor, sampleSize: Int, inputBuffer: ByteBuffer) = onData()
                override fun onFinish(canceled: Boolean) {}
            }
            override fun onStart(durationUs: Long) {}
            override fun onProgress(currentTimeMs: Int, totalTimeMs: Int) {}
            override fun onError(e: Exception?) { errors += e }
            override fun onComplete(file: File, durationUs: Long) { completed = true }
        })
        runUntil { Thread.getAllStackTraces().keys.none { it.name == "Watchdog" } }
        return errors to completed
    }

    @Test
    fun aStalledConversionTimesOutAndAFailedOneReportsItsErrorOnce() {
        val (errors, completed) = convertFailing { try { Thread.sleep(3000) } catch (e: InterruptedException) {} }
        assertTrue(errors.single() is TimeoutException)
        assertFalse(completed)

        val failure = IOException("broken track")
        assertEquals(listOf(failure) to false, convertFailing { throw failure })
    }
}

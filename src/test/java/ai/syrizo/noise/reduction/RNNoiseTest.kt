package ai.syrizo.noise.reduction

import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread

// Under Robolectric too, since only one class loader may load native-lib.
@RunWith(RobolectricTestRunner::class)
class RNNoiseTest {
    private val rnNoise = RNNoise()

    private fun frames(count: Int) = noise(count * 480, 16000).map { it.toFloat() }.chunked(480) { it.toFloatArray() }

    private fun energy(frames: List<FloatArray>) = frames.sumOf { frame -> frame.sumOf { it.toDouble() * it } }

    @After
    fun release() = rnNoise.release()

    @Test
    fun loudWhiteNoiseComesOutMuchQuieter() {
        val frames = frames(100)
        val before = energy(frames.drop(50))
        frames.forEach { rnNoise.processFrame(it) }
        assertTrue(energy(frames.drop(50)) < before / 10)
    }

    @Test
    fun aPartOfAFrameChangesOnlyThatPart() {
        val data = frames(3).reduce { all, frame -> all + frame }
        val original = data.copyOf()
        rnNoise.processFrame(data, 500, 300)
        assertArrayEquals(original.copyOfRange(0, 500), data.copyOfRange(0, 500), 0f)
        assertArrayEquals(original.copyOfRange(800, 1440), data.copyOfRange(800, 1440), 0f)
        assertFalse(original.copyOfRange(500, 800).contentEquals(data.copyOfRange(500, 800)))
    }

    @Test
    fun queuedFramesAreDenoisedOnTheWorkerUntilRelease() {
        val data = frames(1).single()
        val original = data.copyOf()
        val done = CountDownLatch(1)
        var probability = -1f
        rnNoise.processFrameAsync(data, 0, data.size, object : RNNoise.Result {
            override fun onComplete(result: Float) {
                probability = result
                done.countDown()
            }
        })
        assertTrue(done.await(5, TimeUnit.SECONDS))
        assertTrue(probability in 0f..1f)
        assertFalse(original.contentEquals(data))

        rnNoise.release()
        val worker = RNNoise::class.java.getDeclaredField("thread").apply { isAccessible = true }.get(rnNoise) as Thread
        worker.join(5000)
        assertFalse(worker.isAlive)
    }

    @Test
    fun releaseWaitsForTheFrameTheWorkerIsOn() {
        val working = CountDownLatch(1)
        val goOn = CountDownLatch(1)
        // Queued from another thread, since processFrameAsync may wait for the lock the callback holds.
        thread {
            rnNoise.processFrameAsync(frames(1).single(), 0, 480, object : RNNoise.Result {
                override fun onComplete(result: Float) {
                    working.countDown()
                    goOn.await()
                }
            })
        }
        assertTrue(working.await(5, TimeUnit.SECONDS))
        val releasing = thread { rnNoise.release() }
        releasing.join(200)
        assertTrue(releasing.isAlive)
        goOn.countDown()
        releasing.join(5000)
        assertFalse(releasing.isAlive)
    }
}

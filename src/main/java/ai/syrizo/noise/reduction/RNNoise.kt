/*
 * Wraps a native noise-reduction state, held as a Long handle, and feeds it float frames either
 * directly on the caller's thread or through a queue drained by one worker thread.
 * processFrameAsync adds a request under the lock, starts the worker on first use and signals it.
 * The worker waits on the condition, processes requests in arrival order and hands each result to
 * its callback. release destroys the handle under the same lock and interrupts the worker.
 */
package ai.syrizo.noise.reduction

import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.thread
import kotlin.concurrent.withLock

class RNNoise {

    interface Result {
        fun onComplete(result: Float)
    }

    class Request(val data: FloatArray, val offset: Int, val length: Int, val resultCallback: Result)

    private val lock = ReentrantLock()
    private val condition = lock.newCondition()
    private val requests = ArrayList<Request>()

    // Worker that drains queued requests until the native state is released
    private val thread = thread(start = false) {
        lock.withLock {
            try {

                while (ref != 0L) {

                    // await gives up the lock so callers can enqueue, and the outer loop re-checks
                    // the queue after each wake.
                    if (requests.size == 0 && ref != 0L) condition.await()

                    while (ref != 0L && requests.size > 0) {
                        val request = requests.removeAt(0)
                        val f = processFramePart(ref, request.data, request.offset, request.length)
                        // The callback runs on the worker thread while the lock is held.
                        request.resultCallback.onComplete(f)
                    }
                }

            } catch (ie: InterruptedException) {
                // interrupted by release()
            }
        }
    }

    fun processFrameAsync(data: FloatArray, offset: Int, length: Int, resultCallback: Result) {
        lock.withLock { requests.add(Request(data, offset, length, resultCallback)) }
        // The worker is started lazily on the first queued request.
        if (!thread.isAlive) thread.start()

        try {
            lock.withLock { condition.signalAll() }
        } catch (e: Throwable) {
            e.printStackTrace()
        }
    }

    /**
     * Zero marks a released state, and the worker loop exits when it sees it.
     */
    private var ref = createState()

    override fun toString(): String {
        return "State: $ref"
    }

    fun release() {
        // The lock waits for the frame that the worker is on.
        lock.withLock {
            // A repeated release returns here without destroying the state twice.
            if (ref == 0L) return
            destroy(ref)
            ref = 0L
        }
        // Interrupting wakes a worker blocked in await, ending it through InterruptedException.
        if (thread.isAlive && !thread.isInterrupted) thread.interrupt()
    }

    fun processFrame(data: FloatArray): Float = processFrame(ref, data)

    fun processFrame(data: FloatArray, offset: Int, length: Int): Float = processFramePart(ref, data, offset, length)

    private external fun createState(): Long
    private external fun destroy(state: Long)
    external fun getFrameSize(): Int
    private external fun processFrame(state: Long, data: FloatArray): Float
    private external fun processFramePart(state: Long, data: FloatArray, offset: Int, length: Int): Float

    val sampleRate: Int get() = 48000

    companion object {
        init {
            System.loadLibrary("native-lib")
        }
    }

}

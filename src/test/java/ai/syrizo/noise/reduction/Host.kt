package ai.syrizo.noise.reduction

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Looper
import android.view.View
import kotlinx.android.synthetic.main.activity_main.*
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.Random

/** Runs the main looper until [done], and once more after it; fails after a minute. */
fun runUntil(done: () -> Boolean) {
    val end = System.currentTimeMillis() + 60000
    do {
        shadowOf(Looper.getMainLooper()).idle()
        check(System.currentTimeMillis() < end) { "Timed out" }
        Thread.sleep(5)
    } while (!done())
    shadowOf(Looper.getMainLooper()).idle()
}

/** MediaConverter's thread is running. */
fun conversionRuns() = Thread.getAllStackTraces().keys.any { it.name == "MediaCodecTransocding" }

/** No conversion runs: Open shows, and the converter's thread has ended. */
fun MainActivity.isIdle() = buttonOpenVideo.visibility == View.VISIBLE && !conversionRuns()

/** Starts MainActivity with [intent], answers its storage request with Allow, as a user does, and waits until it is idle. */
fun launchAndAllow(intent: Intent?, onCreate: (MainActivity) -> Unit = {}): MainActivity {
    val activity = Robolectric.buildActivity(MainActivity::class.java, intent).create().also { onCreate(it.get()) }.start().postCreate(null).resume().visible().get()
    allowStorage(activity)
    runUntil { activity.isIdle() }
    return activity
}

/** Answers the storage request, once the app has made it, with Allow. */
fun allowStorage(activity: MainActivity) {
    runUntil { activity.isIdle() }
    val request = shadowOf(activity).lastRequestedPermission ?: return
    shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)
    activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
        IntArray(request.requestedPermissions.size) { PackageManager.PERMISSION_GRANTED })
}

/** White noise at 16-bit scale. */
fun noise(samples: Int, amplitude: Int = 8000): ShortArray {
    val random = Random(1)
    return ShortArray(samples) { (random.nextInt(2 * amplitude + 1) - amplitude).toShort() }
}

fun energy(samples: ShortArray, from: Int = 0, to: Int = samples.size) = (from until to).sumOf { samples[it].toDouble() * samples[it] } / (to - from)

fun ByteArray.toShorts(): ShortArray = ShortArray(size / 2).also { ByteBuffer.wrap(this).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().get(it) }

/**
 * Writes an AVI laid out as ffmpeg writes one: a picture stream (MJPG, [pictures] at 10 a second)
 * when there are pictures, a mono 16-bit PCM sound stream, their chunks interleaved, and idx1.
 */
fun writeAvi(file: File, pictures: List<ByteArray>, sound: ShortArray, sampleRate: Int): File {
    val chunks = ArrayList<ByteArray>()
    val perPicture = sampleRate / 10
    for (i in 0 until maxOf(pictures.size, (sound.size + perPicture - 1) / perPicture)) {
        if (i < pictures.size) chunks += chunk("00dc", pictures[i])
        val part = sound.copyOfRange(minOf(i * perPicture, sound.size), minOf((i + 1) * perPicture, sound.size))
        if (part.isNotEmpty()) chunks += chunk(if (pictures.isEmpty()) "00wb" else "01wb", shorts(*part))
    }
    val pictureList = if (pictures.isEmpty()) emptyList() else listOf(list("LIST", "strl",
        chunk("strh", "vidsMJPG".toByteArray(), ints(0, 0, 0, 1, 10, 0, pictures.size, 0, -1, 0, 0, 0)),
        chunk("strf", ints(40, 32, 24), shorts(1, 24), "MJPG".toByteArray(), ints(32 * 24 * 3, 0, 0, 0, 0))))
    val soundList = list("LIST", "strl",
        chunk("strh", "auds".toByteArray(), ints(0, 0, 0, 0, 2, 2 * sampleRate, 0, sound.size, 0, -1, 2, 0, 0)),
        chunk("strf", shorts(1, 1), ints(sampleRate, 2 * sampleRate), shorts(2, 16)))
    val index = chunks.map { it.copyOfRange(0, 4) + ints(0x10, 0, it.size - 8) }
    file.writeBytes(list("RIFF", "AVI ",
        list("LIST", "hdrl", chunk("avih", ints(100000, 0, 0, 0x10, pictures.size, 0, if (pictures.isEmpty()) 1 else 2, 0, 32, 24, 0, 0, 0, 0)), *pictureList.toTypedArray(), soundList),
        list("LIST", "movi", *chunks.toTypedArray()),
        chunk("idx1", *index.toTypedArray())))
    return file
}

private fun chunk(id: String, vararg parts: ByteArray): ByteArray {
    val body = parts.fold(ByteArray(0)) { all, part -> all + part }
    return id.toByteArray() + ints(body.size) + body + ByteArray(body.size and 1)
}

private fun list(kind: String, type: String, vararg parts: ByteArray) = chunk(kind, type.toByteArray(), *parts)

private fun ints(vararg values: Int) = ByteBuffer.allocate(4 * values.size).order(ByteOrder.LITTLE_ENDIAN).apply { values.forEach { putInt(it) } }.array()

private fun shorts(vararg values: Short) = ByteBuffer.allocate(2 * values.size).order(ByteOrder.LITTLE_ENDIAN).apply { values.forEach { putShort(it) } }.array()

private fun shorts(vararg values: Int) = shorts(*ShortArray(values.size) { values[it].toShort() })

package ai.syrizo.noise.reduction

import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Environment
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.TextView
import kotlinx.android.synthetic.main.activity_main.*
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.OutputStream
import java.io.PrintStream
import java.util.concurrent.CountDownLatch

@RunWith(RobolectricTestRunner::class)
class ConversionTest {
    @get:Rule val folder = TemporaryFolder()

    private val pictures = List(20) { i -> ByteArray(300 + i) { (it * 31 + i).toByte() } }
    private val sound = noise(2 * 48000)

    private fun video() = writeAvi(folder.newFile("clip.avi"), pictures, sound, 48000)

    private fun output() = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).listFiles()!!.single()

    private fun share(intent: Intent): Pair<MainActivity, List<String>> {
        val statuses = ArrayList<String>()
        val activity = launchAndAllow(intent) {
            it.textViewStatus.addTextChangedListener(object : TextWatcher {
                override fun afterTextChanged(s: Editable) { statuses += s.toString() }
                override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}
                override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {}
            })
        }
        return activity to statuses
    }

    private fun send(file: File = video()) = Intent(Intent.ACTION_SEND).setType("video/*").putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file))

    private val MainActivity.status get() = textViewStatus.text.toString()

    // The time the conversion took varies.
    private fun MainActivity.hasFinished(status: String = this.status) =
        status.endsWith(getString(R.string.status_finish, "|", "2 seconds").substringAfter("|"))

    private val MainActivity.snackbar get() = findViewById<TextView>(R.id.snackbar_text)!!.text.toString()

    @Test
    fun sharingAVideoConvertsItsSoundAndCopiesItsPictures() {
        val (activity, statuses) = share(send())

        assertEquals(activity.getString(R.string.status_preparing_transcode), statuses.first())
        assertTrue(statuses.contains(activity.getString(R.string.starting)))
        assertTrue(statuses.contains(activity.getString(R.string.progress, "50.0")))
        assertTrue(activity.hasFinished(statuses.last()))
        assertTrue(activity.buttonViewVideo.isEnabled && activity.buttonShareVideo.isEnabled)

        // The muxer writes the samples one after another: the pictures as they were, the sound between them.
        val out = output().readBytes()
        val rest = ByteArrayOutputStream()
        var position = 0
        for (picture in pictures) {
            val at = (position..out.size - picture.size).first { i -> picture.indices.all { out[i + it] == picture[it] } }
            rest.write(out, position, at - position)
            position = at + picture.size
        }
        rest.write(out, position, out.size - position)
        val denoised = rest.toByteArray().toShorts()
        assertEquals(sound.size, denoised.size)
        assertTrue(energy(denoised, 24000, denoised.size) < energy(sound, 24000, denoised.size) / 4)
    }

    @Test
    fun pickingAVideoConvertsItAndAnUnreadableOneSaysSo() {
        val activity = launchAndAllow(null)
        activity.buttonOpenVideo.performClick()
        val chooser = shadowOf(activity).nextStartedActivityForResult.intent
        val picker = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_GET_CONTENT to "video/*", picker.action to picker.type)

        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, Intent().setData(Uri.fromFile(video())))
        allowStorage(activity)
        runUntil { activity.isIdle() }
        assertTrue(activity.hasFinished())

        activity.buttonOpenVideo.performClick()
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, Intent().setData(Uri.fromFile(File(folder.root, "gone.avi"))))
        runUntil { activity.isIdle() }
        assertEquals("Unable to open selected video.", activity.snackbar)
    }

    @Test
    fun sharingSeveralVideosConvertsTheFirst() {
        val first = Uri.fromFile(video())
        val videos = arrayListOf(first, Uri.fromFile(folder.newFile("empty.avi")))
        val activity = launchAndAllow(Intent(Intent.ACTION_SEND_MULTIPLE).setType("video/*").putParcelableArrayListExtra(Intent.EXTRA_STREAM, videos))
        assertTrue(activity.hasFinished())
        assertEquals("${first.hashCode()}_enhanced.mp4", output().name)
    }

    @Test
    fun cancelStopsTheConversionAndRemovesItsOutput() {
        // The conversion waits at its "conversion_start" log line until Cancel is clicked.
        val clicked = CountDownLatch(1)
        ShadowLog.stream = object : PrintStream(OutputStream.nullOutputStream()) {
            override fun println(line: String?) {
                if (line!!.endsWith("conversion_start")) {
                    try { clicked.await() } catch (e: InterruptedException) { Thread.currentThread().interrupt() }
                }
            }
        }
        val activity = Robolectric.buildActivity(MainActivity::class.java, send()).setup().get()
        allowStorage(activity)
        runUntil { activity.status == activity.getString(R.string.starting) }
        activity.buttonCancel.performClick()
        clicked.countDown()
        ShadowLog.stream = null
        runUntil { activity.isIdle() }

        assertEquals(activity.getString(R.string.status_canceled), activity.status)
        assertEquals(View.GONE, activity.buttonCancel.visibility)
        assertFalse(activity.buttonViewVideo.isEnabled || activity.buttonShareVideo.isEnabled)
        assertEquals(0, Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).list()!!.size)
    }

    @Test
    fun noVideoOrAFileThatIsNoVideoEndsInAnError() {
        val empty = launchAndAllow(null)
        empty.onActivityResult(2, Activity.RESULT_OK, null) // storage allowed, with no video chosen
        runUntil { empty.isIdle() }
        assertEquals(empty.getString(R.string.video_path_empty), empty.status)

        val activity = launchAndAllow(send(folder.newFile("notes.avi").apply { writeText("no video") }))
        assertEquals(activity.getString(R.string.status_error, "Video file doesn't have any tracks."), activity.status)
    }

    @Test
    fun viewAndShareHandTheConvertedVideoOn() {
        val activity = launchAndAllow(send())
        activity.buttonViewVideo.performClick()
        activity.buttonShareVideo.performClick()
        val (share, view) = listOf(shadowOf(activity).nextStartedActivity, shadowOf(activity).nextStartedActivity)
        assertEquals(Intent.ACTION_SEND to Intent.ACTION_VIEW, share.action to view.action)
        assertEquals(Uri.fromFile(output()) to "video/mp4", share.getParcelableExtra<Uri>(Intent.EXTRA_STREAM) to share.type)
        assertEquals(Uri.fromFile(output()), view.data)
    }

    @Test
    fun denyingStorageShowsASnackbarThatAsksAgain() {
        val activity = Robolectric.buildActivity(MainActivity::class.java, send()).setup().get()
        runUntil { activity.isIdle() }
        val request = shadowOf(activity).lastRequestedPermission
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, IntArray(2) { PackageManager.PERMISSION_DENIED })
        runUntil { true }
        assertEquals(activity.getString(R.string.message_no_storage_permission), activity.snackbar)

        activity.findViewById<View>(R.id.snackbar_action)!!.performClick()
        assertNotSame(request, shadowOf(activity).lastRequestedPermission)
        assertEquals(request.requestCode, shadowOf(activity).lastRequestedPermission.requestCode)
    }
}

package ai.syrizo.noise.reduction

import android.content.Intent
import android.net.Uri
import android.os.Environment
import android.text.Editable
import android.text.TextWatcher
import kotlinx.android.synthetic.main.activity_main.*
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.ByteArrayOutputStream
import java.io.File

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

    @Test
    fun sharingAVideoConvertsItsSoundAndCopiesItsPictures() {
        val (activity, statuses) = share(Intent(Intent.ACTION_SEND).setType("video/*").putExtra(Intent.EXTRA_STREAM, Uri.fromFile(video())))

        assertEquals(activity.getString(R.string.status_preparing_transcode), statuses.first())
        assertTrue(statuses.contains(activity.getString(R.string.starting)))
        assertTrue(statuses.contains(activity.getString(R.string.progress, "50.0")))
        assertEquals(activity.getString(R.string.status_finish, "0 seconds", "2 seconds"), statuses.last())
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
        assertTrue(energy(denoised, 24000, denoised.size) < energy(sound, 24000, denoised.size) / 4)
    }
}

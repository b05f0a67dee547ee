package ai.syrizo.noise.reduction

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.Uri
import android.view.View
import kotlinx.android.synthetic.main.activity_main.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowEnvironment
import java.io.File

/**
 * The app's start under Robolectric, its host, as a phone runs it: `mvn test -Dtest=Start`, or with
 * `-Dvideo=PATH` to share that video to the app, allow storage, and wait for the conversion.
 * The device's external storage is target/device; a picture of the screen goes to target/screen.png.
 */
@RunWith(RobolectricTestRunner::class)
class Start {

    @Test
    fun start() {
        val storage = File("target/device").absoluteFile.apply { deleteRecursively() }
        ShadowEnvironment.setExternalStoragePublicDirectory(storage.toPath())
        val app = RuntimeEnvironment.getApplication()
        val video = System.getProperty("video")

        val intent = if (video == null) {
            app.packageManager.getLaunchIntentForPackage(app.packageName)
        } else {
            Intent(Intent.ACTION_SEND).setType("video/*").putExtra(Intent.EXTRA_STREAM, Uri.fromFile(File(video).absoluteFile))
        }
        val activity = launchAndAllow(intent!!)

        println("Status: ${activity.textViewStatus.text}")
        for (button in listOf(activity.buttonOpenVideo, activity.buttonCancel, activity.buttonViewVideo, activity.buttonShareVideo, activity.buttonViewUnlock)) {
            val state = if (button.visibility != View.VISIBLE) "hidden" else if (button.isEnabled) "shown" else "disabled"
            println("Button ${button.text}: $state")
        }
        File(storage, "DCIM").listFiles()?.forEach { println("Converted file: ${it.path}") }

        val screen = activity.window.decorView
        val bitmap = Bitmap.createBitmap(screen.width, screen.height, Bitmap.Config.ARGB_8888)
        screen.draw(Canvas(bitmap))
        File("target/screen.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screen: target/screen.png")
    }
}

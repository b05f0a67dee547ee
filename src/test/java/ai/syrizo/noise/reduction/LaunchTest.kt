package ai.syrizo.noise.reduction

import android.view.View
import kotlinx.android.synthetic.main.activity_main.*
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LaunchTest {

    @Test
    fun launchShowsTheTrialAndTheOpenButtonOnly() {
        val activity = Robolectric.setupActivity(MainActivity::class.java)

        assertEquals(activity.getString(R.string.free_trial_message), activity.textViewStatus.text.toString())
        assertEquals(View.VISIBLE, activity.buttonOpenVideo.visibility)
        assertEquals(View.GONE, activity.buttonCancel.visibility)
        assertEquals(View.GONE, activity.buttonViewUnlock.visibility)
        assertFalse(activity.buttonViewVideo.isEnabled)
        assertFalse(activity.buttonShareVideo.isEnabled)
    }
}

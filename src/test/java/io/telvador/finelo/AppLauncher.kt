/*
 * Launches the main activity, waits for it to pick a start destination, then prints the text of
 * its first content view and the latest alert dialog if there is one. Nothing is asserted.
 */
package io.telvador.finelo

import android.os.Looper
import android.view.ViewGroup
import android.widget.TextView
import io.telvador.finelo.app.MainActivity
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

/**
 * Starts the app's MainActivity under Robolectric against the running stand-in backend
 * (`-Dfinelo.backend.url`, loopback port 8080 by default) and prints what it shows.
 */
@RunWith(RobolectricTestRunner::class)
class AppLauncher {
    @Test
    fun launch() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val deadline = System.currentTimeMillis() + 10_000
        // Robolectric runs queued main-thread work only when the looper is idled, so each pass
        // drains that work. After ten seconds the loop gives up, and the screen is read anyway,
        // even with no destination set.
        while (activity.destination == null && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
        val screen = activity.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as TextView
        println("Screen: ${screen.text}")
        ShadowAlertDialog.getLatestAlertDialog()?.let {
            val popup = shadowOf(it)
            println("Popup: ${popup.title} - ${popup.message}")
        }
    }
}

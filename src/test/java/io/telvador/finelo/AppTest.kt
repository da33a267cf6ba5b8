package io.telvador.finelo

import android.os.Looper
import io.telvador.finelo.app.AppContainer
import io.telvador.finelo.app.BackendClient
import io.telvador.finelo.app.FineloApp
import io.telvador.finelo.stubs.Backend
import org.junit.After
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Runs the app under Robolectric against a fresh stand-in backend started in-process. */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    lateinit var backend: Backend

    val container: AppContainer get() = (RuntimeEnvironment.getApplication() as FineloApp).container

    @Before
    fun startBackend() {
        backend = Backend()
        System.setProperty(BackendClient.BASE_URL_SETTING, backend.start())
    }

    @After
    fun stopBackend() {
        backend.stop()
    }

    /** Runs the main looper until [done] holds, as the app's coroutines finish their calls. */
    fun waitUntil(done: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 10_000
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return
            check(System.currentTimeMillis() < deadline) { "Timed out waiting" }
            Thread.sleep(10)
        }
    }
}

package io.telvador.finelo

import android.os.Looper
import io.telvador.finelo.app.AppContainer
import io.telvador.finelo.app.BackendClient
import io.telvador.finelo.app.FineloApp
import io.telvador.finelo.stubs.Backend
import androidx.lifecycle.ViewModel
import androidx.navigation.NavType
import kotlin.reflect.KType
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.async
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.launch
import org.junit.After
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Runs the app under Robolectric against a fresh stand-in backend started in-process. */
@OptIn(ExperimentalCoroutinesApi::class)
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    lateinit var backend: Backend
    /**
     * This scope runs on the main dispatcher, which is the main looper under Robolectric. Work
     * launched here only advances while waitUntil idles that looper.
     */
    val scope = MainScope()

    val container: AppContainer get() = (RuntimeEnvironment.getApplication() as FineloApp).container

    @Before
    fun startBackend() {
        backend = Backend()
        // Set before each test creates any ViewModel, so the app's client talks to this run's
        // backend. start() returns its base URL.
        System.setProperty(BackendClient.BASE_URL_SETTING, backend.start())
    }

    @After
    fun stopBackend() {
        // Cancelled before the backend stops, so no collector keeps calling a stopped server.
        scope.cancel()
        backend.stop()
    }

    /** Creates the screen's ViewModel through the app's container, with [route]'s arguments. */
    inline fun <reified T : ViewModel> viewModel(route: Any? = null, typeMap: Map<KType, NavType<*>> = emptyMap()): T =
        container.viewModelFactory(route, typeMap).create(T::class.java)

    /** Collects what [flow] emits, as the screen would. */
    fun <T> collect(flow: Flow<T>): List<T> = mutableListOf<T>().also { list -> scope.launch { flow.collect { list.add(it) } } }

    /** Runs [block] on the main thread as the app would, and waits for it. */
    fun <T> run(block: suspend () -> T): T {
        // The block only advances while waitUntil idles the looper. getCompleted rethrows any
        // failure of the block, so a failing call fails the test.
        val job = scope.async { block() }
        waitUntil { job.isCompleted }
        return job.getCompleted()
    }

    /** Registers [email] with the backend and signs in through the app. */
    fun signIn(email: String = "ann@example.com", username: String = "ann", password: String = "secret1") = run {
        // Registering first gives the login an account to check against.
        container.registrationRepository.register(email, username, password)
        container.loginUseCase(email, password)
    }

    /** Runs the main looper until [done] holds, as the app's coroutines finish their calls. */
    fun waitUntil(done: () -> Boolean) {
        // Ten-second limit, so a condition that never holds fails the test instead of hanging it.
        val deadline = System.currentTimeMillis() + 10_000
        while (true) {
            // Idle before each check, so work posted by the preceding step has run before done()
            // is tested.
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return
            check(System.currentTimeMillis() < deadline) { "Timed out waiting" }
            Thread.sleep(10)
        }
    }
}

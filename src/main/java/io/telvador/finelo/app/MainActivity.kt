/*
 * Shows a single text view that follows MainViewModel's startState. While global or onboarding
 * loading runs, it shows a loading text. Afterwards it shows the class name of the start
 * destination and keeps that destination. A start state that flags a rooted device raises a dialog
 * that cannot be cancelled, and its button finishes the activity.
 */
package io.telvador.finelo.app

import android.app.AlertDialog
import android.os.Bundle
import android.widget.TextView
import androidx.activity.ComponentActivity
import androidx.lifecycle.ViewModelProvider
import io.telvador.finelo.MainViewModel
import io.telvador.finelo.R
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import navigation.NavRoute

/** Follows MainViewModel's start state to the start destination and shows what it is. */
class MainActivity : ComponentActivity() {
    private val scope = MainScope()
    /**
     * Set when the dialog is first shown, so later states carrying the same flag do not stack more
     * dialogs.
     */
    private var rootPopup: AlertDialog? = null

    /** The destination the app shows now, once startup has chosen it. */
    var destination: NavRoute? = null
        private set

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val screen = TextView(this)
        setContentView(screen)
        val container = (application as FineloApp).container
        // The view model comes from the container's factory, and ViewModelProvider keeps it across
        // configuration changes.
        val viewModel = ViewModelProvider(this, container.viewModelFactory())[MainViewModel::class.java]
        scope.launch {
            viewModel.startState.collect { state ->
                if (state.isLoadingGlobal || state.isLoadingOnboarding) {
                    screen.setText(R.string.loading)
                    // Skips only this emission; collection continues and handles the next state.
                    return@collect
                }
                destination = state.startDestination
                screen.text = getString(R.string.start_destination, state.startDestination::class.simpleName)
                if (state.showRootDevicePopup && rootPopup == null) {
                    rootPopup = AlertDialog.Builder(this@MainActivity)
                        .setTitle(R.string.root_popup_title)
                        .setMessage(R.string.root_popup_message)
                        .setCancelable(false)
                        .setPositiveButton(R.string.root_popup_close) { _, _ -> finish() }
                        .show()
                }
            }
        }
    }

    override fun onDestroy() {
        // Cancelling the scope stops the startState collection before the activity goes away.
        scope.cancel()
        super.onDestroy()
    }
}

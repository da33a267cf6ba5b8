/*
 * Checks which route the main activity starts on, given saved preferences, a saved session and a
 * device that looks rooted. Each case launches through launch, which pumps the main looper until a
 * destination is set. The preference store lives in the app container, so values set between two
 * launches in one test carry over to the next launch.
 */
package io.telvador.finelo

import appdata.PreferenceKeys
import android.app.AlertDialog
import android.widget.TextView
import io.telvador.finelo.app.MainActivity
import io.telvador.finelo.auth.presentation.navigation.RegistrationRoute
import io.telvador.finelo.main.presentation.navigation.MainScreenRoute
import io.telvador.finelo.onboarding.presentation.navigation.OnboardingRoute
import io.telvador.finelo.welcome.presentation.navigation.WelcomeRoute
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.shadows.ShadowAlertDialog

class MainActivityTest : AppTest() {

    private fun launch(): MainActivity {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        waitUntil { activity.destination != null }
        return activity
    }

    /**
     * Marks the first launch as already done, so the next launch takes the later-launch branch.
     */
    private fun laterLaunch() = container.appPreferencesRepository.setPreference(PreferenceKeys.IS_FIRST_LAUNCH, false)

    @Test
    fun firstLaunchShowsWelcomeAndClearsTheFlag() {
        val activity = launch()
        assertEquals(WelcomeRoute, activity.destination)
        assertEquals("Start: WelcomeRoute", (activity.findViewById<android.view.ViewGroup>(android.R.id.content)!!.getChildAt(0) as TextView).text.toString())
        // Reading with a default of true returns false only if the launch wrote the flag, which
        // proves it was cleared.
        assertFalse(container.appPreferencesRepository.getPreference(PreferenceKeys.IS_FIRST_LAUNCH, true))
        assertTrue(ShadowAlertDialog.getLatestAlertDialog() == null)
    }

    @Test
    fun laterLaunchWithoutUserResumesRegistrationOnlyWithSavedEmail() {
        laterLaunch()
        assertEquals(WelcomeRoute, launch().destination)
        // The container and store are the same as on the first launch, so the saved registration
        // email is the only difference between the two launches.
        container.appPreferencesRepository.setPreference(PreferenceKeys.REGISTRATION_EMAIL, "ann@example.com")
        assertEquals(RegistrationRoute.RegistrationRootRoute, launch().destination)
    }

    @Test
    fun signedInUserGoesToOnboardingUntilItIsCompleted() {
        laterLaunch()
        container.userDataRepository.saveSession("u1", "token", 60_000, "en")
        assertEquals(OnboardingRoute.OnboardingRootRoute, launch().destination)
        container.appPreferencesRepository.setPreference(PreferenceKeys.ONBOARDING_COMPLETED, true)
        assertEquals(MainScreenRoute(), launch().destination)
    }

    @Test
    fun rootedDeviceShowsThePopupOverWelcomeWithoutStartupLoading() {
        // Puts an su file in the first PATH directory, which the test expects the root check to
        // find. The finally block deletes it so later tests see a device that is not rooted.
        val su = File(System.getenv("PATH").split(':').first(), "su")
        su.parentFile.mkdirs()
        su.writeText("#!/bin/sh\n")
        try {
            val activity = launch()
            assertEquals(WelcomeRoute, activity.destination)
            val popup = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog
            assertTrue(popup.isShowing)
            assertTrue(container.appPreferencesRepository.getPreference(PreferenceKeys.IS_FIRST_LAUNCH, true))
            assertFalse(container.profileSettingsRepository.initialized.value)
        } finally {
            su.delete()
        }
    }
}

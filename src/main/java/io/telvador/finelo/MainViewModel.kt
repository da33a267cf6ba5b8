/*
 * Decides whether the app may start normally and, if so, where it starts. During construction it
 * runs a chain of root checks. A positive result sets a state that shows the rooted-device popup
 * and skips all other startup work. Otherwise a coroutine starts the feature managers and waits
 * for the first user data emission. It then picks the start route from stored preferences and
 * sign-in state, clears the loading flags in startState and starts screenshotAnalyticsManager
 * tracking. The UI observes startState to learn when loading ends and which destination to open.
 */
package io.telvador.finelo

import preferences.AppPreferencesRepository
import appdata.PreferenceKeys
import appdata.RemoteConfigRepository
import appdata.UserDataRepository
import appdata.GeoRepository
import settings.ProfileSettingsRepository
import analytics.LeaderboardAnalyticsManager
import navigation.NavRoute
import features.FeatureFlagManager
import features.TestFeatureManager
import rootcheck.RootConstants
import rootcheck.RootDetector
import main.MainUiState
import analytics.AnalyticsRepository
import rootcheck.Logger
import io.telvador.finelo.auth.presentation.navigation.RegistrationRoute
import io.telvador.finelo.main.presentation.navigation.MainRoutes
import io.telvador.finelo.onboarding.presentation.navigation.OnboardingRoute
import io.telvador.finelo.welcome.presentation.navigation.WelcomeRoutes

import android.content.Context
import android.os.Build

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import com.scottyab.rootbeer.RootBeerNative

import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.receiveAsFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

import java.io.BufferedReader
import java.io.IOException
import java.io.InputStreamReader
import java.util.HashMap
import java.util.NoSuchElementException
import java.util.Scanner

/**
 * context is not kept as a field; it is used only during construction, for the root check.
 */
class MainViewModel(
    private val userDataRepository: UserDataRepository,
    private val appPreferencesRepository: AppPreferencesRepository,
    private val remoteConfigRepository: RemoteConfigRepository,
    private val analyticsRepository: AnalyticsRepository,
    private val screenshotAnalyticsManager: LeaderboardAnalyticsManager,
    private val geoRepository: GeoRepository,
    private val autologinUsecase: ProfileSettingsRepository,
    private val testFeatureManager: TestFeatureManager,
    private val featureFlagManager: FeatureFlagManager,
    context: Context,
) : ViewModel() {

    /**
     * Starts out loading, with WelcomeRoutes.start() as the destination; init later replaces this
     * state either with the root popup state or with the resolved route.
     */
    private val _startState = MutableStateFlow(
        MainUiState(false, true, false, false, false, WelcomeRoutes.start()),
    )
    val startState: StateFlow<MainUiState> = _startState.asStateFlow()

    /**
     * receiveAsFlow hands each sent event to a single collector, so events are neither replayed
     * nor shared among several observers.
     */
    private val eventChannel = Channel<Unit>()
    val eventFlow: Flow<Unit> = eventChannel.receiveAsFlow()

    /**
     * Starts as null and is typed Any? so that any route object fits.
     */
    private val _routeState = MutableStateFlow<Any?>(null)
    val routeState: StateFlow<Any?> = _routeState.asStateFlow()

    @Suppress("ComplexCondition", "NestedBlockDepth", "ReturnCount")
    private fun isDeviceRooted(context: Context): Boolean {
        // Checks run in order; the first positive one marks the device as rooted.
        val rootDetector = RootDetector(false, context)

        val hasRootFiles = rootDetector.hasRootFiles(RootConstants.rootPaths.toList())
        if (hasRootFiles) return true

        val hasAdditionalRootFiles = rootDetector.hasRootFiles(RootConstants.additionalRootPaths.toList())
        if (hasAdditionalRootFiles) return true

        val hasSuBinary = RootDetector.hasBinary("su")
        if (hasSuBinary) return true

        val properties = HashMap<String, String>().apply {
            put("ro.debuggable", "1")
            put("ro.secure", "0")
        }

        val lines = try {
            // The \\A delimiter matches only at the start of input, so next() returns all of
            // getprop's output as one token; empty output makes next() throw
            // NoSuchElementException, which yields null and skips this check.
            Runtime.getRuntime().exec("getprop").inputStream?.let { inputStream ->
                Scanner(inputStream).useDelimiter("\\A").next().split("\n").toTypedArray()
            }
        } catch (e: IOException) {
            e.printStackTrace(); null
        } catch (e: NoSuchElementException) {
            e.printStackTrace(); null
        }

        var hasRootProperty = false
        if (lines != null) {
            for (line in lines) {
                for (key in properties.keys) {
                    // getprop prints lines such as [ro.debuggable]: [1], so a line counts when it
                    // contains the key and the bracketed value, here [1] for ro.debuggable or [0]
                    // for ro.secure.
                    if (line.contains(key)) {
                        val value = "[${properties[key]}]"
                        if (line.contains(value)) {
                            hasRootProperty = true
                            Logger.logDetection()
                        }
                    }
                }
            }
        }
        if (hasRootProperty) return true

        val mountLines = try {
            Runtime.getRuntime().exec("mount").inputStream?.let { inputStream ->
                Scanner(inputStream).useDelimiter("\\A").next().split("\n")
                    .dropLastWhile { it.isEmpty() }.toTypedArray()
            }
        } catch (e: IOException) {
            e.printStackTrace(); null
        } catch (e: NoSuchElementException) {
            e.printStackTrace(); null
        }

        var hasWritableSystemMount = false
        if (mountLines != null) {
            for (line in mountLines) {
                // For a line like /dev/block/dm-0 on /system type ext4 (ro,seclabel), args[2] is
                // /system and args[5] is (ro,seclabel); lines with fewer than six fields are
                // logged and skipped.
                val args = line.split(" ").dropLastWhile { it.isEmpty() }
                if (args.size < 6) {
                    Logger.warn("Error formatting mount line: $line")
                    continue
                }
                val mountPoint = args[2]
                var mountOptions = args[5]
                for (path in RootConstants.mountPaths) {
                    if (mountPoint.equals(path, ignoreCase = true)) {
                        // Removing the parentheses turns (rw,seclabel) into rw,seclabel, so the
                        // split yields the bare option rw for comparison.
                        mountOptions = mountOptions.replace("(", "").replace(")", "")
                        val mountOptionsSplit =
                            mountOptions.split(",").dropLastWhile { it.isEmpty() }.toTypedArray()
                        for (option in mountOptionsSplit) {
                            if (option.equals("rw", ignoreCase = true)) {
                                hasWritableSystemMount = true
                                Logger.logDetection()
                                break
                            }
                        }
                    }
                }
            }
        }
        if (hasWritableSystemMount) return true

        // A test-keys tag in Build.TAGS marks a build signed with test keys rather than release
        // keys.
        if (Build.TAGS != null && Build.TAGS.contains("test-keys")) return true

        if (checkSuBinary()) return true

        var hasNativeRoot = false
        // If the native library did not load, this check counts as negative instead of failing; an
        // UnsatisfiedLinkError during the call is handled the same way.
        if (!RootBeerNative().wasNativeLibraryLoaded()) {
            Logger.warn("We could not load the native library to test for root")
        } else {
            hasNativeRoot = try {
                // su is appended to each binary path, and the native check reports root when it
                // returns a count above zero.
                val rootBinaries = RootConstants.binaryPaths().map { it + "su" }.toTypedArray()
                RootBeerNative()
                    .apply {
                        setLogDebugMessages(true)
                    }
                    .checkForRoot(rootBinaries) > 0
            } catch (_: UnsatisfiedLinkError) {
                false
            }
        }
        if (hasNativeRoot) return true

        return RootDetector.hasBinary("magisk")
    }

    @Suppress("TooGenericExceptionCaught", "SwallowedException")
    private fun checkSuBinary(): Boolean {
        var process: Process? = null
        return try {
            process = Runtime.getRuntime().exec(arrayOf("which", "su"))
            // which prints a path only when it finds su, so any first line of output counts as a
            // hit; any Throwable counts as no hit, and finally destroys the process in either
            // case.
            BufferedReader(InputStreamReader(process.inputStream)).readLine() != null
        } catch (e: Throwable) {
            false
        } finally {
            process?.destroy()
        }
    }

    init {
        // On a rooted device the loading flags are cleared and the popup is shown, and none of the
        // coroutine startup work below runs.
        if (isDeviceRooted(context)) {
            _startState.update {
                it.copy(
                    isLoadingGlobal = false,
                    isLoadingOnboarding = false,
                    showRootDevicePopup = true,
                    startDestination = WelcomeRoutes.start(),
                )
            }
        } else {
            viewModelScope.launch {
                // Both initializers run as child coroutines alongside the rest of this block, so
                // choosing the route does not wait for them.
                launch { testFeatureManager.initialize() }

                launch { featureFlagManager.initialize() }

                // Wait for initial data load to complete to show the final state.
                userDataRepository.userData.first()

                // Started only after the first user data emission and not awaited.
                launch { geoRepository.refreshStudentPaywallGeoFromApi() }

                val initialDestinationRoute =
                    if (appPreferencesRepository.getPreference(PreferenceKeys.IS_FIRST_LAUNCH, true)) {
                        // The flag is cleared before the first route is shown, so every later
                        // launch goes through resolveStartDestination.
                        appPreferencesRepository.setPreference(PreferenceKeys.IS_FIRST_LAUNCH, false)
                        WelcomeRoutes.start()
                    } else {
                        resolveStartDestination()
                    }

                launch { autologinUsecase.setInitialized() }

                // The loading flags and the destination change in one update, so observers never
                // see loading cleared while the old destination is still set.
                _startState.update {
                    it.copy(
                        isLoadingGlobal = false,
                        isLoadingOnboarding = false,
                        startDestination = initialDestinationRoute,
                    )
                }

                // Tracking starts only after startState holds its final startup value.
                screenshotAnalyticsManager.startTracking()
            }
        }
    }

    /**
     * Determines the appropriate start destination for the application based on authentication state.
     */
    private suspend fun resolveStartDestination(): NavRoute {
        val userId = userDataRepository.userId
        // With no user ID, a saved registration email resumes registration and an empty one opens
        // Welcome; with a user ID, completed onboarding leads to home and otherwise to onboarding.
        return if (userId == null) {
            val email = appPreferencesRepository.getPreference(PreferenceKeys.REGISTRATION_EMAIL, "")
            if (email.isNotEmpty()) RegistrationRoute.RegistrationRootRoute else WelcomeRoutes.start()
        } else {
            val isOnboardingCompleted =
                appPreferencesRepository.getPreference(PreferenceKeys.ONBOARDING_COMPLETED, false)
            if (isOnboardingCompleted) MainRoutes.home() else OnboardingRoute.OnboardingRootRoute
        }
    }
}

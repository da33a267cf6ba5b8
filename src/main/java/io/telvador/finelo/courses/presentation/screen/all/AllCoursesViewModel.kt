/*
 * Loads the all-courses screen. It reads its args from the route, then fetches the course list and
 * the profile balance in two independent coroutines. Each coroutine writes its own field into the
 * shared state.
 */
package io.telvador.finelo.courses.presentation.screen.all

import allcourses.AllCoursesUiState
import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.viewModelScope
import androidx.navigation.toRoute
import base.BaseViewModel
import coursesdata.CoursesRepository
import io.telvador.finelo.courses.presentation.navigation.CoursesRoute
import java.text.DecimalFormat
import kotlinx.coroutines.launch
import preferences.AppPreferencesRepository
import profile.ProfileRepository

internal class AllCoursesViewModel(
    savedStateHandle: SavedStateHandle,
    private val coursesRepository: CoursesRepository,
    private val profileRepository: ProfileRepository,
    private val numberFormatter: DecimalFormat,
    private val appPreferencesRepository: AppPreferencesRepository,
) : BaseViewModel<AllCoursesUiState>(AllCoursesUiState()) {

    init {
        // Decoding needs the typeMap, because AllCoursesArgs is a custom type rather than a
        // built-in navigation argument type.
        val args = savedStateHandle.toRoute<CoursesRoute.AllCoursesRoute>(CoursesRoute.AllCoursesRoute.typeMap).args
        val courseSummary = args.summary
        viewModelScope.launch {
            val courses = coursesRepository.getCourses(level = courseSummary, filterOption = args.option)
            updateState { it.copy(courses = courses) }
        }
        // A separate launch lets the balance load without waiting for the courses, so the two
        // updates may arrive in either order.
        viewModelScope.launch {
            val profile = profileRepository.getProfile()
            // Formatting happens here, so the state holds display text rather than the raw number.
            updateState { it.copy(balance = numberFormatter.format(profile.balance)) }
        }
    }
}

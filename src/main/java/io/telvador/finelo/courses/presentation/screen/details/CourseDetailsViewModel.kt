/*
 * Shows one course's details. The course id comes from the navigation route, and init fetches the
 * course from the repository once. The result is pushed into a state flow that the screen
 * observes. This class keeps its own MutableStateFlow instead of extending BaseViewModel.
 */
package io.telvador.finelo.courses.presentation.screen.details

import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import androidx.navigation.toRoute
import coursedetails.CourseDetailsUiState
import analytics.CoursesAnalyticsManager
import coursesdata.CoursesRepository
import io.telvador.finelo.courses.presentation.navigation.CoursesRoute
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

internal class CourseDetailsViewModel(
    private val savedStateHandle: SavedStateHandle,
    private val coursesRepository: CoursesRepository,
    private val coursesAnalyticsManager: CoursesAnalyticsManager,
) : ViewModel() {

    /**
     * Only this class writes to the mutable flow; uiState exposes it as read-only.
     */
    private val _uiState = MutableStateFlow(CourseDetailsUiState())
    val uiState = _uiState.asStateFlow()

    init {
        val courseId = savedStateHandle.toRoute<CoursesRoute.CourseDetailsRoute>().courseId
        viewModelScope.launch {
            // Until this returns, the state stays at its initial CourseDetailsUiState().
            val course = coursesRepository.getCourseDetails(courseId)
            _uiState.update { it.copy(course = course) }
        }
    }

}

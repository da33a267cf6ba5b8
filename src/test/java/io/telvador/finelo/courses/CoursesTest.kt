/*
 * Checks the courses home, all-courses and course-details ViewModels against the backend. The home
 * test relies on effect order. First comes a CoursesLoaded after the first load, then navigation,
 * then a second CoursesLoaded after Retry, which shows the achievement unlocked in between. Course
 * details load without signing in.
 */
package io.telvador.finelo.courses

import allcourses.AllCoursesArgs
import coursehome.CoursesLoaded
import coursehome.GroupAccessRequested
import coursehome.GroupClicked
import coursehome.NavigateToGroup
import coursehome.OpenAchievement
import coursehome.Retry
import io.telvador.finelo.AppTest
import io.telvador.finelo.courses.presentation.navigation.CoursesRoute
import io.telvador.finelo.courses.presentation.screen.all.AllCoursesViewModel
import io.telvador.finelo.courses.presentation.screen.details.CourseDetailsViewModel
import io.telvador.finelo.courses.presentation.screen.home.CoursesViewModel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class CoursesTest : AppTest() {
    @Test
    fun coursesHomeLoadsAndHandlesItsActions() {
        signIn()
        val vm = viewModel<CoursesViewModel>()
        val effects = collect(vm.effects)
        assertTrue(vm.state.value.isLoading)
        waitUntil { effects.isNotEmpty() }
        with(vm.state.value) {
            assertEquals("finance-101", group!!.id)
            assertTrue(hasAccess && !isLoading)
        }
        // The first load reports three achievements.
        assertEquals(3, (effects.single() as CoursesLoaded).achievements.size)

        val course = vm.state.value.group!!.courses.first()
        vm.onAction(GroupClicked(course, "open"))
        // Requesting access only selects the group and adds no effect, since the later effects are
        // exactly the navigation and the reload.
        vm.onAction(GroupAccessRequested(course))
        assertEquals(course, vm.state.value.selectedGroup)
        vm.onAction(OpenAchievement("finance-101", "first_lesson"))
        waitUntil { "first_lesson" in backend.account("ann@example.com")!!.achievements }
        // Retry sets loading at once and reloads, giving the third effect.
        vm.onAction(Retry)
        assertTrue(vm.state.value.isLoading)
        waitUntil { effects.size == 3 }
        assertEquals(NavigateToGroup(course, "open"), effects[1])
        assertTrue((effects[2] as CoursesLoaded).achievements.single { it.id == "first_lesson" }.unlocked)
        assertTrue(!vm.state.value.isLoading)
    }

    @Test
    fun allCoursesOfTheRouteAndTheFormattedBalance() {
        signIn()
        val route = CoursesRoute.AllCoursesRoute(AllCoursesArgs("beginner", "all"))
        val vm = viewModel<AllCoursesViewModel>(route, CoursesRoute.AllCoursesRoute.typeMap)
        waitUntil { vm.state.value.courses.isNotEmpty() && vm.state.value.balance.isNotEmpty() }
        // Route arguments "beginner" and "all" narrow the list to budget and saving, in that
        // order.
        assertEquals(listOf("budget", "saving"), vm.state.value.courses.map { it.id })
        // A balance of 10000 is formatted with a thousands separator and two decimals.
        assertEquals("10,000.00", vm.state.value.balance)
    }

    @Test
    fun courseDetailsOfTheRoutesId() {
        val vm = viewModel<CourseDetailsViewModel>(CoursesRoute.CourseDetailsRoute("saving"))
        waitUntil { vm.uiState.value.course != null }
        assertEquals("Saving and emergency funds", vm.uiState.value.course!!.title)
    }
}

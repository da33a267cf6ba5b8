/*
 * Navigation routes for the courses screens, serialized for type-safe navigation. The all-courses
 * route carries a structured args object and so needs a custom type map, while the details route
 * carries only a course id.
 */
package io.telvador.finelo.courses.presentation.navigation

import allcourses.AllCoursesArgs
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import navigation.NavRoute
import navtype.NavArgumentSpec
import kotlin.reflect.typeOf

@Serializable
public sealed interface CoursesRoute : NavRoute {

    @Serializable
    public data class AllCoursesRoute(val args: AllCoursesArgs) : CoursesRoute {
        /**
         * Pass this same typeMap to toRoute when reading AllCoursesRoute back.
         */
        public companion object {
            // Nav type used to decode the args from the saved state
            public val typeMap = mapOf(typeOf<AllCoursesArgs>() to NavArgumentSpec(Json, 9))
        }
    }

    @Serializable
    public data class CourseDetailsRoute(val courseId: String) : CoursesRoute
}

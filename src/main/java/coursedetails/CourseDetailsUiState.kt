/*
 * Holds the course details, which stay null until loaded.
 */
package coursedetails

import coursesdata.CourseDetails

data class CourseDetailsUiState(val course: CourseDetails? = null)

/*
 * Serializable course and certificate info. A certificate's pillar may be null, and a course's
 * testKey may be absent from the JSON.
 */
package profile

import kotlinx.serialization.Serializable

@Serializable
data class CertificateInfo(val id: String, val title: String, val pillar: String?)

@Serializable
data class CourseInfo(
    val isSaved: Boolean,
    val slug: String,
    val id: String,
    val title: String,
    val summary: String,
    val testKey: String = "",
)

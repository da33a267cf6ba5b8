package com.google.android.gms.internal.measurement

import io.telvador.finelo.app.BackendClient
import kotlinx.serialization.Serializable

@Serializable
data class LessonSummary(val id: Long, val title: String, val completed: Boolean = false)

/** The app's own lessons and guides repository (named so by the screens that use it). */
class S1_2(private val backend: BackendClient) {
    suspend fun getLessons(): List<LessonSummary> = backend.get("lessons")
}

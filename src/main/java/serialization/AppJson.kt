/*
 * Shared JSON setup: unknown keys are ignored and default values are written.
 */
package serialization

import kotlinx.serialization.json.Json

object AppJson {
    val json = Json { ignoreUnknownKeys = true; encodeDefaults = true }
}

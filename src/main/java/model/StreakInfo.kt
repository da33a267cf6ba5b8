/*
 * Display data for a streak: label and count as text, description and title as TextResource.
 */
package model

import common.TextResource

data class StreakInfo(val label: String, val count: String, val description: TextResource, val title: TextResource)

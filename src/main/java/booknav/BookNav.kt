/*
 * Carries the navigation data between the book list screens and the reading-with-audio screen,
 * with a serializable chapter row.
 */
package booknav

import kotlinx.serialization.Serializable

@Serializable
data class ChapterItem(val id: String, val name: String, val isRead: Boolean)

/**
 * Not marked Serializable, unlike ChapterItem in this file.
 */
data class ReadingAudioArgs(
    val bookId: String,
    val bookName: String,
    val bookAuthor: String,
    val bookType: String,
    val imagePath: String,
    val isAudioOn: Boolean,
)

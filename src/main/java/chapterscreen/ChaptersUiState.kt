/*
 * The chapter list screen's title and chapter rows, as passed in ChapterArgs.
 */
package chapterscreen

import bookargs.ChapterArgs

data class ChaptersUiState(val title: String, val chapters: List<ChapterArgs>)

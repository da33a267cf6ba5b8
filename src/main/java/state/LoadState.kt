/*
 * Three phases of a load the UI can show.
 */
package state

enum class LoadState { Loading, Loaded, Failed }

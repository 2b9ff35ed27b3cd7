/*
 * Kinds of source a PlaybackQueue records in its sourceType.
 */
package pl.obrerix.musicapp.queue

enum class QueueSourceType {
    Folder,
    Playlist,
    Album,
    Artist,
    Manual
}

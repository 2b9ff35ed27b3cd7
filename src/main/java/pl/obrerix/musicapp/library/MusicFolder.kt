/*
 * Per-folder summary of scanned tracks, identified by its directory path.
 */
package pl.obrerix.musicapp.library

data class MusicFolder(
    val id: String,
    val name: String,
    val path: String,
    val trackCount: Int,
    val lastModifiedSeconds: Long,
)

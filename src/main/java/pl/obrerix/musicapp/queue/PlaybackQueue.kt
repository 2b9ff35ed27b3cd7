/*
 * Immutable snapshot of one profile's ordered track URIs, with the index and millisecond position
 * to resume from.
 */
package pl.obrerix.musicapp.queue

data class PlaybackQueue(
    val id: String,
    val profileId: String,
    val sourceType: QueueSourceType,
    val sourceId: String,
    val name: String,
    val trackUris: List<String>,
    val currentIndex: Int = 0,
    val currentPositionMs: Long = 0L,
    val shuffleSeed: Long? = null
)

/*
 * A profile's playback choices. The defaults are listed order, continue queue, play next, no
 * repeat, no color and a shuffle seed of 0.
 */
package pl.obrerix.musicapp.profiles

data class PlaybackSettings(
    val queueOrder: QueueOrder = QueueOrder.InOrder,
    val playbackFlow: PlaybackFlow = PlaybackFlow.ContinueQueue,
    val trackEndAction: TrackEndAction = TrackEndAction.PlayNext,
    val repeatMode: RepeatMode = RepeatMode.Off,
    val profileColor: String? = null,
    val shuffleSeed: Long = 0L
)

/*
 * Whether a profile keeps playing through the queue or stops after the current track.
 */
package pl.obrerix.musicapp.profiles

enum class PlaybackFlow {
    ContinueQueue,
    StopAfterCurrentTrack
}

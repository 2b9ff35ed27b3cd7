/*
 * What happens when a track ends: play the next one, or stop.
 */
package pl.obrerix.musicapp.profiles

enum class TrackEndAction {
    PlayNext,
    Stop
}

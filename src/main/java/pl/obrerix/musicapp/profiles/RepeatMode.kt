/*
 * A profile's repeat setting: no repeat, repeat one track, or repeat all.
 */
package pl.obrerix.musicapp.profiles

enum class RepeatMode {
    Off,
    One,
    All
}

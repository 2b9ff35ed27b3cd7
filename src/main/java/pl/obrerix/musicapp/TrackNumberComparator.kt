/*
 * Orders tracks by number, treating a null number as Int.MAX_VALUE so unnumbered tracks sort last.
 */
package pl.obrerix.musicapp

import java.util.Comparator

import pl.obrerix.musicapp.library.AudioTrack

internal class TrackNumberComparator : Comparator<AudioTrack> {
    override fun compare(a: AudioTrack, b: AudioTrack): Int = compareValues(a.trackNumber ?: Int.MAX_VALUE, b.trackNumber ?: Int.MAX_VALUE)
}

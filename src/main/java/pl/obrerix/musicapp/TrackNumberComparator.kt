package pl.obrerix.musicapp

import java.util.Comparator

import pl.obrerix.musicapp.library.AudioTrack

internal class TrackNumberComparator<T> : Comparator<T> {
    /**
     * Null track numbers sort last, tying with a real Int.MAX_VALUE.
     */
    override fun compare(a: T, b: T): Int = compareValues((a as AudioTrack).trackNumber ?: Int.MAX_VALUE, (b as AudioTrack).trackNumber ?: Int.MAX_VALUE)
}

package pl.obrerix.musicapp

import java.util.Comparator

import pl.obrerix.musicapp.library.AudioTrack

internal class TrackDurationComparator<T> : Comparator<T> {
    /**
     * Ascending by durationMs; non-AudioTrack elements throw ClassCastException.
     */
    override fun compare(a: T, b: T): Int = compareValues((a as AudioTrack).durationMs, (b as AudioTrack).durationMs)
}

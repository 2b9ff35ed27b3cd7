package pl.obrerix.musicapp

import java.util.Comparator

import pl.obrerix.musicapp.library.AudioTrack

internal class TrackTitleComparator<T> : Comparator<T> {
    /**
     * Case-insensitive title order; non-AudioTrack elements throw ClassCastException.
     */
    override fun compare(a: T, b: T): Int = compareValues((a as AudioTrack).title.lowercase(), (b as AudioTrack).title.lowercase())
}

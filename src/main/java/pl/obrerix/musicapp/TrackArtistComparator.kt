package pl.obrerix.musicapp

import java.util.Comparator

import pl.obrerix.musicapp.library.AudioTrack

internal class TrackArtistComparator<T> : Comparator<T> {
    /**
     * A null artist counts as empty, sorting before every named artist.
     */
    override fun compare(a: T, b: T): Int = compareValues((a as AudioTrack).artist.orEmpty().lowercase(), (b as AudioTrack).artist.orEmpty().lowercase())
}

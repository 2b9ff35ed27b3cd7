/*
 * Orders tracks by artist, case-insensitively; null artists become empty strings and sort first.
 */
package pl.obrerix.musicapp

import java.util.Comparator

import pl.obrerix.musicapp.library.AudioTrack

internal class TrackArtistComparator : Comparator<AudioTrack> {
    override fun compare(a: AudioTrack, b: AudioTrack): Int = compareValues(a.artist.orEmpty().lowercase(), b.artist.orEmpty().lowercase())
}

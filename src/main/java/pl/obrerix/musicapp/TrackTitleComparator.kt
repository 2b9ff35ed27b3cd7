/*
 * Lowercases both titles before comparing, so titles differing only in letter case compare as
 * equal.
 */
package pl.obrerix.musicapp

import java.util.Comparator

import pl.obrerix.musicapp.library.AudioTrack

internal class TrackTitleComparator : Comparator<AudioTrack> {
    /**
     * Case-insensitive title order.
     */
    override fun compare(a: AudioTrack, b: AudioTrack): Int = compareValues(a.title.lowercase(), b.title.lowercase())
}

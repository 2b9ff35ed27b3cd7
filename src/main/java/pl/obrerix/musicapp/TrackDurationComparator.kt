/*
 * Equal durations compare as zero, so a stable sort such as sortedWith keeps their original order.
 */
package pl.obrerix.musicapp

import java.util.Comparator

import pl.obrerix.musicapp.library.AudioTrack

internal class TrackDurationComparator : Comparator<AudioTrack> {
    /**
     * Ascending by durationMs.
     */
    override fun compare(a: AudioTrack, b: AudioTrack): Int = compareValues(a.durationMs, b.durationMs)
}

/*
 * Wraps another track ordering and breaks its ties with a lowercased title comparison, so tracks
 * equal by the first key sort by title.
 */
package pl.obrerix.musicapp

import pl.obrerix.musicapp.library.AudioTrack

internal class ThenByTitleComparator(private val previous: Comparator<AudioTrack>) : Comparator<AudioTrack> {
    override fun compare(a: AudioTrack, b: AudioTrack): Int {
        val result = previous.compare(a, b)
        return if (result != 0) result else compareValues(a.title.lowercase(), b.title.lowercase())
    }
}

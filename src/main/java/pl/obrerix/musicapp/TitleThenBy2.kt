/*
 * Extends a given track ordering with a case-insensitive title comparison, used only when the
 * given comparator reports a tie; the class is visible only within this file.
 */
package pl.obrerix.musicapp

import pl.obrerix.musicapp.library.AudioTrack

private class TitleThenBy2(private val previous: Comparator<AudioTrack>) : Comparator<AudioTrack> {
    override fun compare(a: AudioTrack, b: AudioTrack): Int {
        val result = previous.compare(a, b)
        return if (result != 0) result else compareValues(a.title.lowercase(), b.title.lowercase())
    }
}

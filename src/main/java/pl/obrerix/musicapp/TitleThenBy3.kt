/*
 * Returns the wrapped comparator's result whenever it is nonzero, and otherwise falls back to
 * comparing lowercased titles, so the title only decides ties.
 */
package pl.obrerix.musicapp

import pl.obrerix.musicapp.library.AudioTrack

private class TitleThenBy3(private val previous: Comparator<AudioTrack>) : Comparator<AudioTrack> {
    override fun compare(a: AudioTrack, b: AudioTrack): Int {
        val result = previous.compare(a, b)
        return if (result != 0) result else compareValues(a.title.lowercase(), b.title.lowercase())
    }
}

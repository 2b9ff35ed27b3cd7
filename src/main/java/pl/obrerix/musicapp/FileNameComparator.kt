/*
 * Orders tracks alphabetically by file name, ignoring letter case by comparing lowercased names.
 */
package pl.obrerix.musicapp

import pl.obrerix.musicapp.library.AudioTrack

internal class FileNameComparator : Comparator<AudioTrack> {
    override fun compare(a: AudioTrack, b: AudioTrack): Int =
        compareValues(a.fileName.lowercase(), b.fileName.lowercase())
}

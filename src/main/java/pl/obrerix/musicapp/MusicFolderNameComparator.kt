/*
 * Orders music folders by name, lowercasing both names first so the comparison ignores case.
 */
package pl.obrerix.musicapp

import java.util.Comparator

import pl.obrerix.musicapp.library.MusicFolder

private class MusicFolderNameComparator : Comparator<MusicFolder> {
    override fun compare(a: MusicFolder, b: MusicFolder): Int =
        compareValues(a.name.lowercase(), b.name.lowercase())
}

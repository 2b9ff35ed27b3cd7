/*
 * Orders music catalogs alphabetically by name, ignoring letter case.
 */
package pl.obrerix.musicapp

import java.util.Locale

internal class MusicCatalogNameComparator : Comparator<MainActivity.MusicCatalog> {
        override fun compare(a: MainActivity.MusicCatalog, b: MainActivity.MusicCatalog): Int {
            // Locale.ROOT makes the ordering independent of the device language, so "Ala" comes
            // before "bob".
            return compareValues(a.name.lowercase(Locale.ROOT), b.name.lowercase(Locale.ROOT))
        }
    }

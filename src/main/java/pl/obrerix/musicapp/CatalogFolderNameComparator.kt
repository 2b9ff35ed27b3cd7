/*
 * Orders music folders by name without regard to case, using root-locale lowercasing so the order
 * is the same on every device.
 */
package pl.obrerix.musicapp

import java.util.Locale
import pl.obrerix.musicapp.library.MusicFolder

internal class CatalogFolderNameComparator : Comparator<MusicFolder> {
        override fun compare(a: MusicFolder, b: MusicFolder): Int {
            // Case-insensitive name order; Locale.ROOT keeps the order the same on every device
            // locale.
            return compareValues(a.name.lowercase(Locale.ROOT), b.name.lowercase(Locale.ROOT))
        }
    }

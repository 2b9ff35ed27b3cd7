/*
 * Orders folder move targets by label, ignoring case; labels differing only in case compare equal.
 */
package pl.obrerix.musicapp

import java.util.Comparator

internal class FolderMoveLabelComparator : Comparator<MainActivity.FolderMoveTarget> {
    /**
     * Case-insensitive label order.
     */
    override fun compare(a: MainActivity.FolderMoveTarget, b: MainActivity.FolderMoveTarget): Int = compareValues(a.label.lowercase(), b.label.lowercase())
}

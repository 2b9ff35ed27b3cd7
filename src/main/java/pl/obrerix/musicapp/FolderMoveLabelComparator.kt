package pl.obrerix.musicapp

import java.util.Comparator

internal class FolderMoveLabelComparator<T> : Comparator<T> {
    /**
     * Case-insensitive label order; elements that aren't FolderMoveTarget throw
     * ClassCastException.
     */
    override fun compare(a: T, b: T): Int = compareValues((a as MainActivity.FolderMoveTarget).label.lowercase(), (b as MainActivity.FolderMoveTarget).label.lowercase())
}

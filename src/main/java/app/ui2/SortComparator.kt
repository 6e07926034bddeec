/*
 * Comparator whose mode chooses the key. Files are sorted by last-modified time, newest first for
 * mode 0 and any unknown mode, and oldest first for mode 1. Map entries of conversation groups are
 * sorted by their latest updatedTs (mode 2), and map entries by their Double value, highest first
 * (mode 3).
 */
package app.ui2

import java.io.File
import java.util.Comparator

class SortComparator(
    private val mode: Int
) : Comparator<Any?> {
    override fun compare(left: Any?, right: Any?): Int {
        return when (mode) {
            0 -> compareValues(
                (right as File).lastModified(),
                (left as File).lastModified()
            )
            1 -> compareValues(
                (left as File).lastModified(),
                (right as File).lastModified()
            )
            2 -> {
                // Groups are ordered by their latest updatedTs, highest first. An empty group
                // counts as 0.0.
                val latestB: Double = ((right as Map.Entry<*, *>).value as Iterable<*>).maxOfOrNull { (it as DaniConversationItem).updatedTs } ?: 0.0
                val latestA: Double = ((left as Map.Entry<*, *>).value as Iterable<*>).maxOfOrNull { (it as DaniConversationItem).updatedTs } ?: 0.0
                compareValues(latestB, latestA)
            }
            // compareValues puts null before non-null, and because the arguments are swapped,
            // entries with null values end up last.
            3 -> compareValues(
                (right as Map.Entry<*, *>).value as Double?,
                (left as Map.Entry<*, *>).value as Double?
            )
            else -> compareValues(
                (right as File).lastModified(),
                (left as File).lastModified()
            )
        }
    }
}

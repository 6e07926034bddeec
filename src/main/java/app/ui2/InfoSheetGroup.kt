package app.ui2

/**
 * Immutable pairing of a title with an untyped list of entries, with data-class equality.
 */
data class InfoSheetGroup(val title: String, val entries: List<Any>)

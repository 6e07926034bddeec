package app.ui2

/** A single entry row in an information sheet. */
data class InfoSheetEntry(val title: String, val subtitle: String?, val detail: String?)

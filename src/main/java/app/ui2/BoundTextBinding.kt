package app.ui2

import android.widget.TextView

/**
 * One bound pair of text views: [key] identifies the binding, [structSig] is the structure signature it was
 * bound with, [boundMsg] is the message last written.
 */
class BoundTextBinding(
    key: String,
    val structSig: String,
    var boundMsg: DaniMessage,
    val primaryView: TextView?,
    val secondaryView: TextView?
) : NamedItem(key)

package app.ui2

// localId is accepted but not kept.
internal class StructKeyedItem(key: String, localId: String, val structSig: String) : NamedItem(key)

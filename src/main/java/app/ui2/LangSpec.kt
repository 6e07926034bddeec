package app.ui2

/**
 * Equality covers all three fields, not just code.
 */
data class LangSpec(val code: String, val shortCode: String, val nativeName: String)

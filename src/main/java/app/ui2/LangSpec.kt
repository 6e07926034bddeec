package app.ui2

/**
 * One entry of the language picker. Equality covers all four fields, not just code.
 */
data class LangSpec(val code: String, val shortCode: String, val nativeName: String, val englishName: String)

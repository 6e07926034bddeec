package app.ui2

import android.content.Context

/**
 * Picks the Vietnamese or the English text of a pair by the app language
 * (PairingStore.getAppLanguage), read on every call so a language switch shows at once. Callers
 * pass the Vietnamese text first; `localized`, `text`, `pick` and `translate` are other names
 * they call the same picker by.
 */
object Localizer {
    /**
     * Set by OtaApkProvider.onCreate, which runs before any activity or service. While it is null,
     * callers show their English text.
     */
    @Volatile @JvmField var appContext: Context? = null

    /** The language picker's list, in the order shown: the picked index reads it. */
    @JvmField val languages = listOf(
        LangSpec("vi", "VI", "Tiếng Việt", "Vietnamese"),
        LangSpec("en", "EN", "English", "English"),
    )

    /** Codes a stored app language may hold. */
    val supportedLanguages: Set<String> = languages.map { it.code }.toSet()

    /** Maps a locale or language code ("vi-VN", "en_US", "fr") to a supported one, else English. */
    fun mapLang(code: String): String {
        val lang = code.trim().lowercase().substringBefore('-').substringBefore('_')
        return if (lang in supportedLanguages) lang else "en"
    }

    /** Placeholders such as {0} are left as they are; format fills them. */
    fun localize(context: Context, vi: String, en: String): String =
        if (PairingStore.getAppLanguage(context) == "vi") vi else en

    fun localized(context: Context, vi: String, en: String): String = localize(context, vi, en)
    fun text(context: Context, vi: String, en: String): String = localize(context, vi, en)
    @JvmStatic fun pick(context: Context, vi: String, en: String): String = localize(context, vi, en)
    fun translate(context: Context, vi: String, en: String): String = localize(context, vi, en)

    /**
     * Picks by the stored language through [appContext] and replaces {0}, {1}, … with [args]:
     * format("Cập nhật v{0}", "Update v{0}", "1.0.42") gives "Update v1.0.42" in English.
     */
    @JvmStatic
    fun format(vi: String, en: String, vararg args: Any?): String {
        var s = appContext?.let { localize(it, vi, en) } ?: en
        args.forEachIndexed { i, arg -> s = s.replace("{$i}", arg.toString()) }
        return s
    }
}

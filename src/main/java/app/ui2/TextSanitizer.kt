package app.ui2

// ---- Small helpers ----

object TextSanitizer {
    /**
     * Matches runs of two or more whitespace characters. Each run becomes one space.
     */
    val multiSpaceRegex = Regex("\\s{2,}")

    /**
     * Removes emoji and related marks by code point. It then collapses whitespace and trims
     * spaces, middle dots, bullets and pipes from both ends.
     */
    fun stripEmoji(text: String): String {
        if (text.isEmpty()) return ""
        val out = StringBuilder(text.length)
        var i = 0
        while (i < text.length) {
            // Whole code points are read so surrogate pairs are kept or dropped together, e.g.
            // U+1F600 spans two chars.
            val cp = Character.codePointAt(text, i)
            val cc = Character.charCount(cp)
            // Pictographs, flags, symbols, dingbats, variation selectors, ZWJ and keycap marks
            val drop =
                (cp in 0x1F300..0x1FAFF) ||
                    (cp in 0x1F1E6..0x1F1FF) ||
                    (cp in 0x2600..0x26FF) ||
                    (cp in 0x2700..0x27BF) ||
                    (cp in 0x2300..0x23FF) ||
                    (cp in 0x2B50..0x2B55) ||
                    (cp == 0xFE0F || cp == 0xFE0E) ||
                    (cp == 0x200D) ||
                    (cp == 0x20E3)
            if (!drop) out.append(Character.toChars(cp))
            i += cc
        }
        return out.toString()
            .replace(multiSpaceRegex, " ")
            .trim()
            .trim('\u00b7', '\u2022', '|')
            .trim()
    }
}

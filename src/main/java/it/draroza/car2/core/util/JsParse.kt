package it.draroza.car2.core.util

/**
 * JS-style number parsing helpers: they parse the numeric prefix found after any leading whitespace.
 */
internal object JsParse {

    // Parses the numeric prefix as a Double. Returns null when no prefix is found or it doesn't parse.
    fun parseFloat(text: String?): Double? {
        if (text == null) return null
        val trimmed = text.trimStart()
        val match = FLOAT_PREFIX.find(trimmed) ?: return null
        return when (match.value.trimStart('+')) {
            "Infinity" -> Double.POSITIVE_INFINITY
            "-Infinity" -> Double.NEGATIVE_INFINITY
            else -> match.value.toDoubleOrNull()
        }
    }

    // Parses the integer prefix, clamped to the Int range. Returns null when no prefix is found.
    fun parseInt(text: String?): Int? {
        if (text == null) return null
        val trimmed = text.trimStart()
        val match = INT_PREFIX.find(trimmed) ?: return null
        return match.value.toBigInteger().coerceIn(
            Int.MIN_VALUE.toBigInteger(), Int.MAX_VALUE.toBigInteger()
        ).toInt()
    }

    // parseInt, or 0 when nothing parses.
    fun parseIntOrZero(text: String?): Int = parseInt(text) ?: 0

    private val FLOAT_PREFIX = Regex("""^[+-]?(?:Infinity|(?:\d+\.?\d*|\.\d+)(?:[eE][+-]?\d+)?)""")
    private val INT_PREFIX = Regex("""^[+-]?\d+""")
}

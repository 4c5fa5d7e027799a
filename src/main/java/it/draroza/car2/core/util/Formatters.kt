package it.draroza.car2.core.util

import java.math.BigDecimal
import java.math.RoundingMode
import java.time.Instant
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.LocalTime
import java.time.ZoneId
import java.time.ZoneOffset
import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter
import java.util.Locale
import kotlin.math.abs
import kotlin.math.floor
import kotlin.math.roundToLong

object Formatters {

    val ROME: ZoneId = ZoneId.of("Europe/Rome")
    val LOCALE: Locale = Locale.ITALY
    // Injectable time zone for display + "today". null = the device's default zone.
    @Volatile var zoneOverride: ZoneId? = null
    val zone: ZoneId get() = zoneOverride ?: ZoneId.systemDefault()

    // Full datetime (dd/MM/yyyy, HH:mm). Returns "" on invalid/missing input.
    fun formatDateTime(dateString: String?): String = formatPattern(dateString, "dd/MM/yyyy, HH:mm")

    // Date only (dd/MM/yyyy). Returns "" on invalid/missing input.
    fun formatDate(dateString: String?): String = formatPattern(dateString, "dd/MM/yyyy")

    // Time only. Returns "" on invalid/missing input.
    fun formatTime(dateString: String?): String = formatPattern(dateString, "HH:mm")

    // Compact datetime. Returns "" on invalid/missing input.
    fun formatDateTimeShort(dateString: String?): String = formatPattern(dateString, "dd/MM HH:mm")

    // Compact date. Returns "" on invalid/missing input.
    fun formatShortDate(dateString: String?): String = formatPattern(dateString, "dd/MM")

    // Euro currency. Returns "" for non-finite amounts.
    fun formatCurrency(amount: Double): String {
        if (!amount.isFinite()) return ""
        val rounded = jsRoundAway(abs(amount) * 100)
        var intStr = (rounded / 100).toLong().toString()
        if (intStr.length >= 5) {
            intStr = intStr.reversed().chunked(3).joinToString(".").reversed()
        }
        val decStr = (rounded % 100).toLong().toString().padStart(2, '0')
        val neg = if (amount < 0 && rounded > 0) "-" else ""
        return "$neg$intStr,$decStr"
    }

    // Euro currency for a string amount: the trimmed text is parsed, and any
    // non-numeric or missing amount falls back to 0. Then delegates to formatCurrency(number).
    fun formatCurrency(amount: String?): String =
        formatCurrency(amount?.trim()?.toDoubleOrNull() ?: 0.0)

    // Hours from decimal.
    fun formatHours(hours: Double): String {
        val wholeHours = floor(hours)
        val minutes = jsRound((hours - wholeHours) * 60)
        return when {
            minutes >= 60 -> "${jsNumber(wholeHours + 1)}h"
            minutes > 0 -> "${jsNumber(wholeHours)}h ${jsNumber(minutes)}m"
            else -> "${jsNumber(wholeHours)}h"
        }
    }

    // Percentage. formatPercentage(n, decimals = 0).
    fun formatPercentage(value: Double, decimals: Int = 0): String = toFixed(value, decimals) + "%"

    // Duration from minutes (Int overload delegates).
    fun formatDuration(totalMinutes: Int): String = formatDuration(totalMinutes.toDouble())

    fun formatDuration(totalMinutes: Double): String {
        val hours = floor(totalMinutes / 60)
        val mins = totalMinutes % 60
        return when {
            hours > 0 && mins > 0 -> "${jsNumber(hours)}h ${jsNumber(mins)}m"
            hours > 0 -> "${jsNumber(hours)}h"
            else -> "${jsNumber(mins)}m"
        }
    }

    // Whole hours and remaining minutes (formatDurationHm).
    fun formatDurationHm(totalMinutes: Int): String =
        "${totalMinutes / 60}h ${totalMinutes % 60}m"

    // Quantity: round(v*1000)/1000, '.'→','. Non-finite returns "0".
    fun formatQuantity(quantity: Double): String {
        if (!quantity.isFinite()) return "0"
        return jsNumber((quantity * 1000).roundToLong() / 1000.0).replace('.', ',')
    }

    // Helper: parse a decimal string accepting ',' as the decimal separator (',' → '.'), using the
    // numeric-prefix parsing of JsParse.parseFloat. Returns null when nothing parses.
    fun parseDecimalInput(text: String): Double? = JsParse.parseFloat(text.trim().replace(',', '.'))

    // Long Italian date, with the first char of each word title-cased.
    fun formatLongDate(date: LocalDate): String {
        val raw = date.format(DateTimeFormatter.ofPattern("EEEE d MMMM yyyy", LOCALE))
        return raw
            .split(' ')
            .joinToString(" ") { it.replaceFirstChar { c -> c.titlecase(LOCALE) } }
    }

    // ISO date for API ("yyyy-MM-dd").
    fun apiDate(date: LocalDate): String = date.format(DateTimeFormatter.ISO_LOCAL_DATE)

    // today() — the current date in the configured/system zone (UI-local "today").
    fun today(): LocalDate = LocalDate.now(zone)

    // format(date, fmt): renders an instant in the configured zone.
    fun format(instant: Instant, pattern: String): String =
        instant.atZone(zone).format(DateTimeFormatter.ofPattern(pattern, LOCALE))

    // toLocal(dateString) — parsed instant → wall-clock datetime in the configured zone.
    // Returns null on invalid input.
    fun toLocal(dateString: String?): LocalDateTime? =
        parseDate(dateString)?.atZone(zone)?.toLocalDateTime()

    private val DATE_REGEX =
        Regex("""(\d{4})-(\d{2})-(\d{2})(?:[T ](\d{2}):(\d{2})(?::(\d{2})(?:\.(\d+))?)?(Z|[+-]\d{2}(?::?\d{2})?)?)?""", RegexOption.IGNORE_CASE)

    // Parse a date or datetime string to an instant: date-only → midnight UTC of that day;
    // datetime without an offset → interpreted in the configured zone.
    // Returns null for invalid/null/empty strings.
    fun parseDate(dateString: String?): Instant? {
        val text = dateString?.trim() ?: return null
        if (text.isEmpty()) return null
        val match = DATE_REGEX.matchEntire(text) ?: return null
        try {
            val date = LocalDate.of(match.groupValues[1].toInt(), match.groupValues[2].toInt(), match.groupValues[3].toInt())
            if (match.groupValues[4].isEmpty()) {
                // date-only: anchor the calendar day's UTC midnight.
                return date.atStartOfDay(ZoneOffset.UTC).toInstant()
            }
            val nanos = if (match.groupValues[7].isEmpty()) 0
            else match.groupValues[7].take(9).padEnd(9, '0').toInt()
            val time = LocalTime.of(
                match.groupValues[4].toInt(),
                match.groupValues[5].toInt(),
                match.groupValues[6].ifEmpty { "0" }.toInt(),
                nanos
            )
            val offsetRaw = match.groupValues[8]
            val zoneId: ZoneId = when {
                offsetRaw.isEmpty() -> zone
                offsetRaw.equals("Z", ignoreCase = true) -> ZoneOffset.UTC
                else -> {
                    val sign = if (offsetRaw[0] == '-') -1 else 1
                    val offsetDigits = offsetRaw.substring(1).replace(":", "")
                    val offsetHours = offsetDigits.take(2).toInt()
                    val offsetMinutes = offsetDigits.drop(2).ifEmpty { "0" }.toInt()
                    ZoneOffset.ofTotalSeconds(sign * (offsetHours * 3600 + offsetMinutes * 60))
                }
            }
            return ZonedDateTime.of(date, time, zoneId).toInstant()
        } catch (_: Exception) {
            return null
        }
    }

    // Parses the string and renders it with the pattern; "" when it doesn't parse.
    private fun formatPattern(dateString: String?, pattern: String): String {
        return parseDate(dateString)?.let { format(it, pattern) } ?: ""
    }

    // Round half toward +Infinity (matches JS Math.round) for non-NaN doubles.
    // Note: Kotlin's roundToInt rounds half-AWAY-from-zero, which differs for negatives
    // (e.g. -3.5 → roundToInt() = -4, JS Math.round(-3.5) = -3).
    fun jsRound(value: Double): Double = floor(value + 0.5)

    // JS Number-to-string: integer-valued (and under-1e15 magnitude) doubles print without a ".0"
    // suffix; others use the default Double toString. Used to mirror JS template-literal coercion.
    fun jsNumber(value: Double): String {
        return if (!value.isFinite()) {
            value.toString()
        } else if (value == floor(value) && abs(value) < 1e15) {
            value.toLong().toString()
        } else {
            value.toString()
        }
    }

    // Mimic JS toFixed(digits) (round-half-up HALF_UP).
    // BigDecimal(Double) captures the exact binary value, so rounding follows the stored value
    // (5.055 is stored as 5.05499…, rounds DOWN to "5.05").
    fun toFixed(value: Double, digits: Int): String {
        if (!value.isFinite()) {
            return when {
                value.isNaN() -> ""
                value > 0 -> "Infinity"
                else -> "-Infinity"
            }
        }
        return BigDecimal(value)
            .setScale(digits.coerceAtLeast(0), RoundingMode.HALF_UP)
            .toPlainString()
    }

    // Round half up; formatCurrency applies it to non-negative values only.
    private fun jsRoundAway(value: Double): Double {
        return floor(value + 0.5)
    }
}

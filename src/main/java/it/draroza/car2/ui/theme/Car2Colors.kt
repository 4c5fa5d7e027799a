/*
 * Holds the app's fixed palette as a singleton of opaque colors, plus lower-case aliases of the
 * same values. statusColor turns a status string into one of these colors, and the theme builds
 * its Material color scheme from the same values.
 */
package it.draroza.car2.ui.theme

import androidx.compose.ui.graphics.Color

/**
 * Semantic app colors.
 */
object Car2Colors {
    /**
     * Each value is packed ARGB, and the leading FF byte makes the color fully opaque.
     */
    val Primary = Color(0xFF0E4D5C)
    val Success = Color(0xFF16A34A)
    val Warning = Color(0xFFF59E0B)
    val Danger = Color(0xFFDC2626)
    val Background = Color(0xFFF3F4F6)
    val Card = Color(0xFFFFFFFF)
    val Text = Color(0xFF1F2937)
    val TextSecondary = Color(0xFF6B7280)
    val Border = Color(0xFFE5E7EB)
    /** Operator row highlight: soft amber, not red/blue/green */
    val OperatorHighlight = Warning

    // The same colors under the lower-case names that the screens use (other JVM getter names).
    @get:JvmName("primaryAlias") val primary = Primary
    @get:JvmName("successAlias") val success = Success
    @get:JvmName("warningAlias") val warning = Warning
    @get:JvmName("dangerAlias") val danger = Danger
    @get:JvmName("backgroundAlias") val background = Background
    @get:JvmName("cardAlias") val card = Card
    @get:JvmName("textAlias") val text = Text
    @get:JvmName("textSecondaryAlias") val textSecondary = TextSecondary
    @get:JvmName("borderAlias") val border = Border
    @get:JvmName("operatorHighlightAlias") val operatorHighlight = OperatorHighlight

    /**
     * Matching is exact and case-sensitive, so "closed" and any unknown value, such as "Open" or
     * "cancelled", both get TextSecondary.
     */
    fun statusColor(status: String): Color = when (status) {
        "open" -> Warning
        "in_progress" -> Primary
        "completed" -> Success
        "closed" -> TextSecondary
        else -> TextSecondary
    }
}

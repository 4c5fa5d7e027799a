package it.draroza.car2.ui.components

/**
 * Result of timer calculation
 */
data class TimerResult(
    val hours: Long,
    val minutes: Long,
    val seconds: Long,
    val totalSeconds: Long,
    val formatted: String
)

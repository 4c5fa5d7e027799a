/*
 * Computes and shows elapsed-time timers for the UI. TimerDisplay draws a time string that is
 * already formatted, with an optional subtitle, a colour set by isActive and a size set by
 * TimerSize. rememberTimer parses the start and pause timestamps, takes off break minutes and
 * keeps the elapsed seconds in Compose state, which it recomputes about once a second while
 * running. elapsedToResult turns those seconds into TimerResult fields and an HH:MM:SS string.
 * formatTimerDuration makes a short hours-and-minutes label from a minute count.
 */
package it.draroza.car2.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import it.draroza.car2.core.util.Formatters
import it.draroza.car2.ui.theme.Car2Colors

import java.time.Instant
import java.util.Locale

import kotlinx.coroutines.delay

/**
 * Component to display a formatted timer
 */
@Composable
fun TimerDisplay(
    time: String,
    modifier: Modifier = Modifier,
    subtitle: String? = null,
    isActive: Boolean = true,
    size: TimerSize = TimerSize.Medium
) {
    // Small, Medium and Large map to 24, 36 and 48 sp.
    val fontSize = when (size) {
        TimerSize.Small -> 24.sp
        TimerSize.Medium -> 36.sp
        TimerSize.Large -> 48.sp
    }

    Column(
        modifier = modifier,
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // The subtitle line is drawn above the time only when subtitle is non-null.
        subtitle?.let {
            Text(
                text = it,
                color = Car2Colors.textSecondary,
                fontSize = 14.sp,
                modifier = Modifier.padding(bottom = 4.dp)
            )
        }

        // A monospace font keeps each digit the same width, so the text does not shift as the
        // seconds change.
        Text(
            text = time,
            color = if (isActive) Car2Colors.success else Car2Colors.textSecondary,
            fontSize = fontSize,
            fontWeight = FontWeight.SemiBold,
            fontFamily = FontFamily.Monospace
        )
    }
}

/**
 * Hook to manage timer from a start timestamp
 * Ticks every second while the timer is not paused
 *
 * @param startTime timestamp when timer started
 * @param isPaused Whether the timer is paused
 * @param breakMinutes Break time to subtract (in minutes)
 * @param pausedAt timestamp when timer was paused
 */
@Composable
fun rememberTimer(
    startTime: String,
    isPaused: Boolean = false,
    breakMinutes: Int = 0,
    pausedAt: String? = null
): TimerResult {
    // The state survives recomposition and starts at 0, so the result reads 00:00:00 until the
    // effect first runs.
    var elapsedSeconds by remember { mutableLongStateOf(0L) }

    // When any key changes, the running loop is cancelled and the effect starts again, so pausing
    // or editing breaks recomputes the value at once.
    LaunchedEffect(startTime, isPaused, breakMinutes, pausedAt) {
        // If the start cannot be parsed, elapsedSeconds keeps its last value.
        val start = Formatters.parseDate(startTime) ?: return@LaunchedEffect
        val breakSeconds = breakMinutes * 60L

        if (isPaused) {
            // Paused: calculate elapsed time from start to paused time
            val pausedAtDate = Formatters.parseDate(pausedAt)
            // When paused with a missing or unparseable pausedAt, the displayed value is left
            // unchanged.
            if (pausedAtDate != null) {
                elapsedSeconds = elapsedAt(start, breakSeconds, pausedAtDate)
            }
        } else {
            // Running: update every second
            while (true) {
                val now = Instant.now()
                elapsedSeconds = elapsedAt(start, breakSeconds, now)
                // The loop ends only through cancellation, which happens when a key changes or the
                // caller leaves composition; delay is the point where cancellation is noticed.
                delay(1000)
            }
        }
    }

    return elapsedToResult(elapsedSeconds)
}

private fun elapsedAt(start: Instant, breakSeconds: Long, end: Instant): Long {
    val diffMillis = end.toEpochMilli() - start.toEpochMilli()
    // Integer division drops partial seconds. For example, 3,725,900 ms with 5 break minutes gives
    // 3725 - 300 = 3425. A negative result is clamped to 0.
    val rawSeconds = diffMillis / 1000
    return maxOf(0L, rawSeconds - breakSeconds)
}

/**
 * For example, 3725 becomes 1 h, 2 min and 5 s, shown as "01:02:05". Hours do not wrap at 24.
 */
fun elapsedToResult(elapsedSeconds: Long): TimerResult {
    val hours = elapsedSeconds / 3600
    val minutes = (elapsedSeconds % 3600) / 60
    val seconds = elapsedSeconds % 60

    // Locale.ROOT keeps the digits the same on every device locale.
    return TimerResult(
        hours = hours,
        minutes = minutes,
        seconds = seconds,
        totalSeconds = elapsedSeconds,
        formatted = String.format(Locale.ROOT, "%02d:%02d:%02d", hours, minutes, seconds)
    )
}

/**
 * For example, 125 gives "2h 5m", 45 gives "45m" and 60 gives "1h 0m".
 */
fun formatTimerDuration(minutes: Int): String {
    val h = minutes / 60
    val m = minutes % 60
    return if (h > 0) "${h}h ${m}m" else "${m}m"
}

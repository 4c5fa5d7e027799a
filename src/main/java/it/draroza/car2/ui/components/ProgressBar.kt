/*
 * Draws a horizontal progress indicator in Compose: an optional header row with a label and a
 * rounded percentage, above a rounded track with a colored fill. The input is clamped once, and
 * that value drives both the percentage text and the fill width, so the two always agree.
 */
package it.draroza.car2.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import it.draroza.car2.ui.theme.Car2Colors
import kotlin.math.roundToInt

/**
 * progress: 0..100. Renders a track and a fill that grows with progress.
 */
@Composable
fun ProgressBar(
    progress: Float,
    modifier: Modifier = Modifier,
    label: String? = null,
    showPercent: Boolean = true,
    height: Dp = 8.dp,
    color: Color = Car2Colors.primary,
) {
    // Out-of-range input is pinned, so 150 becomes 100 and -5 becomes 0, and the fill fraction
    // below always stays within 0..1.
    val clamped = progress.coerceIn(0f, 100f)

    Column(
        modifier = modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // With neither a label nor a percentage, the whole header row is skipped, along with its
        // 4dp bottom gap.
        if (label != null || showPercent) {
            Row(
                modifier = Modifier.fillMaxWidth().padding(bottom = 4.dp),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.Top,
            ) {
                if (label != null) {
                    Text(
                        text = label,
                        color = Car2Colors.textSecondary,
                        fontSize = 12.sp,
                    )
                } else {
                    // The empty spacer keeps the percentage as the second child, so SpaceBetween
                    // still pushes it to the right edge when there is no label.
                    Spacer(Modifier)
                }
                if (showPercent) {
                    // roundToInt rounds halves upward, so 42.5 shows as "43%".
                    Text(
                        text = "${clamped.roundToInt()}%",
                        color = Car2Colors.text,
                        fontSize = 12.sp,
                        fontWeight = FontWeight.Medium,
                    )
                }
            }
        }
        // The track always spans the full width in the border color, so the unfilled remainder
        // stays visible.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(height)
                .clip(RoundedCornerShape(4.dp))
                .background(Car2Colors.border),
            contentAlignment = Alignment.TopStart,
        ) {
            // The fill takes clamped/100 of the track width, so 25 covers a quarter of it. It uses
            // the same corner radius as the track, so its ends stay rounded.
            Box(
                modifier = Modifier
                    .fillMaxWidth(clamped / 100f)
                    .fillMaxHeight()
                    .clip(RoundedCornerShape(4.dp))
                    .background(color),
            )
        }
    }
}

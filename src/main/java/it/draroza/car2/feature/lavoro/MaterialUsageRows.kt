/*
 * Draws the material usage list as table-like rows. MaterialUsageContent walks the view model's
 * materialUsage list and maps each entry to a UsageRow, which lays out label, operator, quantity
 * and amount in columns. UsageRow is also used for the service list, so any change to its column
 * widths affects both lists. Every row except the last draws a bottom divider, so separators
 * appear only between rows.
 */
package it.draroza.car2.feature.lavoro

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import it.draroza.car2.core.util.Formatters
import it.draroza.car2.ui.theme.Car2Colors

// ─────────────────────────────────────────────────────────────────────────────
// Material usage rows
// ─────────────────────────────────────────────────────────────────────────────

@Composable
internal fun ColumnScope.MaterialUsageContent(
    vm: DailySummaryViewModel,
    isAdmin: Boolean,
) {
    // isLast compares against size - 1, so with three entries indexes 0 and 1 get a border and
    // index 2 does not; an empty list draws no rows.
    vm.materialUsage.forEachIndexed { index, usage ->
        val isLast = index >= vm.materialUsage.size - 1

        // A missing or empty material name falls back to a numbered label; for example, materialId
        // 42 shows "Materiale #42".
        UsageRow(
            label = usage.material?.name?.takeIf { it.isNotEmpty() } ?: "Materiale #${usage.materialId}",
            // The operator column is only filled in for admins
            operatorName = if (isAdmin) usage.operatorName else null,
            quantity = usage.quantity,
            amount = usage.totalCost,
            showBottomBorder = !isLast,
        )
    }
}

// ─────────────────────────────────────────────────────────────────────────────
// Row
// ─────────────────────────────────────────────────────────────────────────────

@Composable
internal fun UsageRow(
    label: String,
    operatorName: String?,
    quantity: Double,
    amount: Double,
    showBottomBorder: Boolean,
) {
    // Rows other than the last get a 1dp bottom border in the theme border colour.
    val borderMod =
        if (showBottomBorder) {
            // The divider is drawn behind the row's content, on the row's own bounds.
            Modifier.drawBehind {
                val thickness = 1.dp.toPx()
                // The rect starts one thickness above the bottom edge: at density 2.75, 1dp is
                // 2.75px, so it spans from height - 2.75 to height.
                drawRect(Car2Colors.border, Offset(0f, size.height - thickness), Size(size.width, thickness))
            }
        } else {
            Modifier
        }
    // borderMod comes before padding in the chain, so the drawn size includes the 10dp vertical
    // padding and the line sits at the row's outer bottom edge.
    Row(
        Modifier
            .fillMaxWidth()
            .then(borderMod)
            .padding(vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // weight(1f) gives the label all the width left after the three fixed columns (120 + 60 +
        // 90 = 270dp), wrapping to two lines at most.
        Text(
            label,
            modifier = Modifier.weight(1f),
            color = Car2Colors.text,
            fontSize = 14.sp,
            maxLines = 2,
            overflow = TextOverflow.Ellipsis,
        )
        // An empty text still takes its fixed 120dp, so the quantity and amount columns stay
        // aligned whether or not an operator is shown.
        Text(
            if (operatorName.isNullOrEmpty()) "" else operatorName,
            modifier = Modifier.width(120.dp).padding(horizontal = 4.dp),
            color = Car2Colors.textSecondary,
            fontSize = 13.sp,
            textAlign = TextAlign.Center,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
        Text(
            Formatters.formatQuantity(quantity),
            modifier = Modifier.width(60.dp),
            color = Car2Colors.text,
            fontSize = 14.sp,
            textAlign = TextAlign.Center,
        )
        // End alignment right-aligns the amounts so that their trailing digits line up from row to
        // row.
        Text(
            Formatters.formatCurrency(amount),
            modifier = Modifier.width(90.dp),
            color = Car2Colors.text,
            fontSize = 14.sp,
            fontWeight = FontWeight.SemiBold,
            textAlign = TextAlign.End,
        )
    }
}

/*
 * Draws the day's totals block inside a column. A centered bold heading comes first, then one row
 * of three TotalItem cells for worked time, materials cost and services cost. All three values are
 * read straight from the DailySummaryViewModel and formatted through Formatters, so the block
 * shows whatever totals the view model holds when it recomposes.
 */
package it.draroza.car2.feature.lavoro

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Construction
import androidx.compose.material.icons.outlined.Inventory2
import androidx.compose.material.icons.outlined.Schedule
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import it.draroza.car2.core.util.Formatters
import it.draroza.car2.ui.theme.Car2Colors

// ─────────────────────────────────────────────────────────────────────────────
// Content: Totale Giornata
// ─────────────────────────────────────────────────────────────────────────────

@Composable
internal fun ColumnScope.TotalsContent(vm: DailySummaryViewModel) {
    Text(
        "Totale Giornata",
        modifier = Modifier.fillMaxWidth().padding(bottom = 16.dp),
        color = Car2Colors.text,
        fontSize = 16.sp,
        fontWeight = FontWeight.Bold,
        textAlign = TextAlign.Center,
    )

    // SpaceAround spreads the three cells evenly, with half-size gaps at the edges; Top alignment
    // lines them up at their tops if their heights differ.
    Row(
        Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.SpaceAround,
        verticalAlignment = Alignment.Top,
    ) {
        // totalMinutes is formatted as a duration rather than a currency, unlike the other two
        // cells.
        TotalItem(
            icon = Icons.Outlined.Schedule,
            iconColor = Car2Colors.primary,
            label = "Ore",
            value = Formatters.formatDuration(vm.totalMinutes),
        )
        // The materials and services totals both go through formatCurrency, so they share one
        // money format.
        TotalItem(
            icon = Icons.Outlined.Inventory2,
            iconColor = Car2Colors.warning,
            label = "Materiali",
            value = Formatters.formatCurrency(vm.totalMaterialsCost),
        )
        TotalItem(
            icon = Icons.Outlined.Construction,
            iconColor = Car2Colors.success,
            label = "Servizi",
            value = Formatters.formatCurrency(vm.totalServicesCost),
        )
    }
}

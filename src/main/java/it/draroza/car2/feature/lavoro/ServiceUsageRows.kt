/*
 * Same row layout as the material list, but driven by vm.serviceUsage. The operator is shown only
 * for admins, the last row has no divider, and the amount comes from totalPrice.
 */
package it.draroza.car2.feature.lavoro

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable

// ─────────────────────────────────────────────────────────────────────────────
// Service usage rows
// ─────────────────────────────────────────────────────────────────────────────

@Composable
internal fun ColumnScope.ServiceUsageContent(
    vm: DailySummaryViewModel,
    isAdmin: Boolean,
) {
    vm.serviceUsage.forEachIndexed { index, usage ->
        val isLast = index >= vm.serviceUsage.size - 1

        // A missing or empty service name falls back to "Servizio #" followed by the serviceId.
        UsageRow(
            label = usage.service?.name?.takeIf { it.isNotEmpty() } ?: "Servizio #${usage.serviceId}",
            // The operator column is only filled in for admins
            operatorName = if (isAdmin) usage.operatorName else null,
            quantity = usage.quantity,
            amount = usage.totalPrice,
            showBottomBorder = !isLast,
        )
    }
}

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
    // Same layout as the material rows, one row per service entry, in list order.
    vm.serviceUsage.forEachIndexed { index, s ->
        val isLast = index >= vm.serviceUsage.size - 1

        UsageRow(
            label = s.service?.name?.takeIf { it.isNotEmpty() } ?: "Servizio #${s.serviceId}",
            // The operator column is only filled in for admins
            operatorName = if (isAdmin) s.operatorName else null,
            quantity = s.quantity,
            amount = s.totalPrice,
            showBottomBorder = !isLast,
        )
    }
}

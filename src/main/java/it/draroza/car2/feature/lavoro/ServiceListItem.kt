/*
 * Draws one catalog row for a service inside a lazy list. It shows the name, then an optional
 * one-line description and an optional formatted price, all inside a selectable row that handles
 * clicks.
 */
package it.draroza.car2.feature.lavoro

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import it.draroza.car2.core.model.Service
import it.draroza.car2.core.util.Formatters
import it.draroza.car2.ui.theme.Car2Colors

/**
 * Renders one service of the catalog list as a selectable row.
 */
@Composable
fun LazyItemScope.ServiceListItem(
    service: Service,
    isSelected: Boolean,
    onClick: () -> Unit,
) {
    SelectableCatalogRow(
        selected = isSelected,
        onClick = onClick,
    ) {
        // The boolean that SelectableCatalogRow passes in switches the name to the primary colour.
        Text(
            service.name,
            color = if (it) Car2Colors.Primary else Car2Colors.Text,
            fontSize = 15.sp,
            fontWeight = FontWeight.Medium,
        )
        // Null and empty descriptions are both skipped, so no blank padded line appears; long text
        // is cut to one ellipsized line.
        service.description?.takeIf { d -> d.isNotEmpty() }?.let { d ->
            Text(
                d,
                color = Car2Colors.TextSecondary,
                fontSize = 13.sp,
                modifier = Modifier.padding(top = 2.dp),
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
            )
        }
        // The price line shows only when unitPrice is non-null; a price of zero still renders.
        service.unitPrice?.let { price ->
            Text(
                Formatters.formatCurrency(price),
                color = Car2Colors.Primary,
                fontSize = 14.sp,
                fontWeight = FontWeight.SemiBold,
                modifier = Modifier.padding(top = 4.dp),
            )
        }
    }
}

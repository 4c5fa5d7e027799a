/*
 * Emits two Text composables for one material row, the name and then a price line, into whatever
 * layout the caller provides; the caller passes whether the row is selected.
 */
package it.draroza.car2.feature.lavoro

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import it.draroza.car2.core.model.Material
import it.draroza.car2.core.util.Formatters
import it.draroza.car2.ui.theme.Car2Colors

/**
 * Label of a catalog row in [MaterialListItem]: material name, then unit price
 * per unit of measure.
 */
internal class MaterialRowLabel(private val item: Material) {
    @Composable
    operator fun invoke(selected: Boolean) {
        // Only the name reacts to selection: it uses the primary colour when selected and the
        // normal text colour otherwise.
        Text(
            text = item.name,
            color = if (selected) Car2Colors.primary else Car2Colors.text,
            fontSize = 15.sp,
            fontWeight = FontWeight.Medium,
        )
        // The price line joins the currency-formatted unit price and the unit of measure with a
        // slash, padded 2dp below the name.
        Text(
            text = "${Formatters.formatCurrency(item.unitPrice)}/${item.unitOfMeasure}",
            color = Car2Colors.textSecondary,
            fontSize = 13.sp,
            modifier = Modifier.padding(top = 2.dp),
        )
    }
}

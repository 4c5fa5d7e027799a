/*
 * Column section with a title and a full-width, success-styled button that only forwards clicks to
 * onOpenScan. The caller decides what opening the scan does.
 */
package it.draroza.car2.feature.lavoro

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import it.draroza.car2.ui.components.AppButton
import it.draroza.car2.ui.components.ButtonVariant

@Composable
internal fun ColumnScope.HomeScanSection(onOpenScan: () -> Unit) {
    SectionTitle("Inizia a Lavorare")

    // The 4dp top padding separates the button from the section title.
    AppButton(
        text = "Scansiona QR Commessa",
        onClick = onOpenScan,
        modifier = Modifier.fillMaxWidth().padding(top = 4.dp),
        variant = ButtonVariant.Success,
    )
}

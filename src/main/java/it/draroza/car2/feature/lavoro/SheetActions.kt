package it.draroza.car2.feature.lavoro

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import it.draroza.car2.core.data.MaterialRepository
import it.draroza.car2.core.model.Material
import it.draroza.car2.ui.components.AlertController
import it.draroza.car2.ui.components.AppButton
import it.draroza.car2.ui.components.ButtonVariant
import kotlinx.coroutines.CoroutineScope

/**
 * Action row of the add-material sheet: "Annulla" closes the sheet, "Aggiungi"
 * submits the selected material and is enabled only once one is selected.
 */
internal class SheetActions(
    private val onClose: () -> Unit,
    private val alerts: AlertController,
    private val scope: CoroutineScope,
    private val repository: MaterialRepository,
    private val jobId: Int,
    private val onAdded: () -> Unit,
    private val isSubmitting: MutableState<Boolean>,
    private val selected: MutableState<Material?>,
    private val quantity: MutableState<String>,
    private val notes: MutableState<String>,
) {
    @Composable
    operator fun RowScope.invoke() {
        // Both buttons take weight 1f, so they split the row evenly.
        AppButton("Annulla", onClose, Modifier.weight(1f), ButtonVariant.Outline)
        // Disabled until a material is selected. It shows a loading state while isSubmitting is
        // true.
        AppButton(
            "Aggiungi",
            remember(alerts, scope, repository, jobId, onAdded, onClose) {
                SubmitAction(
                    alerts, scope, selected, quantity, isSubmitting, repository, jobId, notes,
                    onAdded, onClose,
                )
            },
            Modifier.weight(1f),
            enabled = selected.value != null,
            loading = isSubmitting.value,
        )
    }
}

package it.draroza.car2.feature.lavoro

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import it.draroza.car2.core.data.ServicesRepository
import it.draroza.car2.core.model.Service
import it.draroza.car2.ui.components.AlertController
import it.draroza.car2.ui.components.AppButton
import it.draroza.car2.ui.components.ButtonVariant
import kotlinx.coroutines.CoroutineScope

/**
 * Two equal-width buttons for a row. State arrives as MutableState holders, so submit works on the
 * same live values the sheet shows.
 */
@Composable
private fun RowScope.SheetActions(
    onClose: () -> Unit,
    alerts: AlertController,
    scope: CoroutineScope,
    repository: ServicesRepository,
    jobId: Int,
    onAdded: () -> Unit,
    isSubmitting: MutableState<Boolean>,
    selected: MutableState<Service?>,
    quantity: MutableState<String>,
    notes: MutableState<String>,
) {
    AppButton(
        "Annulla",
        onClick = onClose,
        variant = ButtonVariant.Outline,
        modifier = Modifier.weight(1f),
    )
    // Disabled until a service is picked. Shows loading while isSubmitting is true. Submit
    // receives the state holders, not copies of their current values.
    AppButton(
        "Aggiungi",
        onClick = {
            submit(alerts, scope, selected, quantity, isSubmitting, repository, jobId, notes, onAdded, onClose)
        },
        modifier = Modifier.weight(1f),
        enabled = selected.value != null,
        loading = isSubmitting.value,
    )
}

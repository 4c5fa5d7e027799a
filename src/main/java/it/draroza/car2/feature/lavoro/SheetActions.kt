/*
 * Builds the Annulla/Aggiungi button row of the add sheets and runs the add-service submit. The
 * class wires Aggiungi to a remembered SubmitAction for materials, while the private composable
 * calls this file's submit directly for services. Selection, quantity, notes and the submitting
 * flag live in caller-owned MutableState objects that are read when the button is tapped.
 */
package it.draroza.car2.feature.lavoro

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import it.draroza.car2.core.data.MaterialRepository
import it.draroza.car2.core.data.ServicesRepository
import it.draroza.car2.core.model.Material
import it.draroza.car2.core.model.Service
import it.draroza.car2.core.network.userMessage
import it.draroza.car2.core.util.JsParse
import it.draroza.car2.ui.components.AlertButton
import it.draroza.car2.ui.components.AlertController
import it.draroza.car2.ui.components.AppButton
import it.draroza.car2.ui.components.ButtonVariant
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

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
        // Both buttons take weight 1f, so they split the row width equally.
        AppButton("Annulla", onClose, Modifier.weight(1f), ButtonVariant.Outline)
        // SubmitAction is remembered only across the listed keys; the MutableState objects are not
        // keys, but their values are read when the button is tapped, so the current input is used.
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
    // enabled mirrors the null check that submit performs again.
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

/**
 * Submit of the add-service sheet: the quantity must parse as an integer above zero, notes that are
 * blank are sent as null. onAdded and onClose run when the user presses OK on the success alert.
 */
private fun submit(
    alerts: AlertController,
    scope: CoroutineScope,
    selected: MutableState<Service?>,
    quantity: MutableState<String>,
    isSubmitting: MutableState<Boolean>,
    repository: ServicesRepository,
    jobId: Int,
    notes: MutableState<String>,
    onAdded: () -> Unit,
    onClose: () -> Unit,
) {
    // submit checks the selection itself instead of relying on the button's enabled flag.
    val service = selected.value
    if (service == null) {
        alerts.show("Errore", "Seleziona un servizio")
        return
    }
    // Worked cases: "3" passes as 3, while "0", "-2" and any text for which parseInt returns null
    // fail the check below.
    val qty = JsParse.parseInt(quantity.value)
    if (qty == null || qty <= 0) {
        alerts.show("Errore", "Inserisci una quantità valida")
        return
    }
    // The flag is set before launching, so the button shows loading while the request runs.
    isSubmitting.value = true
    scope.launch {
        try {
            // The integer quantity is widened for the repository, so 3 becomes 3.0; notes of "  "
            // trim to empty and are sent as null, and " nota " is sent as "nota".
            repository.addServiceUsage(jobId, service.id, qty.toDouble(), notes.value.trim().ifEmpty { null })
            alerts.show("Successo", "Servizio aggiunto", listOf(AlertButton("OK", onClick = { onAdded(); onClose() })))
        } catch (e: CancellationException) {
            // Cancellation is rethrown so the coroutine ends as cancelled instead of showing an
            // error alert.
            throw e
        } catch (e: Exception) {
            alerts.show("Errore", e.userMessage("Impossibile aggiungere il servizio"))
        } finally {
            // Runs on success, failure or cancellation, so isSubmitting returns to false on every
            // outcome.
            isSubmitting.value = false
        }
    }
}

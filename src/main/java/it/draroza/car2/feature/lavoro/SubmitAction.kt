/*
 * Carries out the add-material submit. SubmitAction captures the sheet's state holders and, on
 * each invocation, passes them to this file's submit. That function validates the selection and
 * quantity, sets the submitting flag, and logs the usage through MaterialRepository in a
 * coroutine. Alerts report errors or success, and pressing OK on the success alert calls onAdded
 * and then onClose.
 */
package it.draroza.car2.feature.lavoro

import androidx.compose.runtime.MutableState
import it.draroza.car2.core.data.MaterialRepository
import it.draroza.car2.core.model.Material
import it.draroza.car2.core.network.userMessage
import it.draroza.car2.core.util.Formatters
import it.draroza.car2.ui.components.AlertButton
import it.draroza.car2.ui.components.AlertController
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Handler for the sheet's "Aggiungi" tap; forwards all captured state to [submit].
 */
internal class SubmitAction(
    private val alerts: AlertController,
    private val scope: CoroutineScope,
    private val selected: MutableState<Material?>,
    private val quantity: MutableState<String>,
    private val isSubmitting: MutableState<Boolean>,
    private val repository: MaterialRepository,
    private val jobId: Int,
    private val notes: MutableState<String>,
    private val onAdded: () -> Unit,
    private val onClose: () -> Unit,
) : () -> Unit {
    /**
     * Resolves to the Material overload of submit declared in this file; state values are read
     * only when the action is invoked.
     */
    override fun invoke() = submit(
        alerts, scope, selected, quantity, isSubmitting, repository, jobId, notes,
        onAdded, onClose,
    )
}

/**
 * Submit of the add-material sheet: rejects an unparseable, NaN, zero or negative quantity, sends
 * blank notes as null. onAdded and onClose run when the user presses OK on the success alert.
 */
private fun submit(
    alerts: AlertController,
    scope: CoroutineScope,
    selected: MutableState<Material?>,
    quantity: MutableState<String>,
    isSubmitting: MutableState<Boolean>,
    repository: MaterialRepository,
    jobId: Int,
    notes: MutableState<String>,
    onAdded: () -> Unit,
    onClose: () -> Unit,
) {
    val mat = selected.value
    if (mat == null) {
        alerts.show("Errore", "Seleziona un materiale")
        return
    }
    // qty is a Double here, so materials accept fractional quantities, unlike the integer service
    // path.
    val qty = Formatters.parseDecimalInput(quantity.value)
    // NaN needs its own test because NaN <= 0.0 is false and would otherwise pass; 0.0 and -1.5
    // are rejected, while 2.5 passes.
    if (qty == null || qty.isNaN() || qty <= 0.0) {
        alerts.show("Errore", "Inserisci una quantità valida")
        return
    }
    isSubmitting.value = true
    scope.launch {
        try {
            repository.logUsage(jobId, mat.id, qty, notes.value.trim().ifEmpty { null })
            // onAdded runs before onClose, and only after the user taps OK.
            alerts.show("Successo", "Materiale aggiunto", listOf(AlertButton("OK", onClick = { onAdded(); onClose() })))
        } catch (e: CancellationException) {
            // Rethrown so cancellation propagates instead of surfacing as an error alert.
            throw e
        } catch (e: Exception) {
            alerts.show("Errore", e.userMessage("Impossibile aggiungere il materiale"))
        } finally {
            isSubmitting.value = false
        }
    }
}

package it.draroza.car2.feature.lavoro

import androidx.compose.runtime.MutableState
import it.draroza.car2.core.data.MaterialRepository
import it.draroza.car2.core.model.Material
import it.draroza.car2.ui.components.AlertController
import kotlinx.coroutines.CoroutineScope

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
     * Passes the state holders themselves rather than their values, so submit reads the selection,
     * quantity and notes current at tap time and can set isSubmitting.
     */
    override fun invoke() = submit(
        alerts, scope, selected, quantity, isSubmitting, repository, jobId, notes,
        onAdded, onClose,
    )
}

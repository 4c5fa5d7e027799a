/*
 * Builds the edit sheet for a recorded service usage the same way as the material sheet, with save
 * and delete bound to the services repository.
 */
package it.draroza.car2.feature.commesse

import androidx.compose.runtime.Composable
import it.draroza.car2.app.LocalAppContainer
import it.draroza.car2.core.model.ServiceUsage

/** Modifica un utilizzo di servizio già registrato (quantità / note) o lo rimuove. */
@Composable
fun EditServiceUsageSheet(
    usage: ServiceUsage,
    onClose: () -> Unit,
    onSave: () -> Unit,
) {
    val container = LocalAppContainer.current
    val repo = container.servicesRepository
    // Null notes open as an empty field, and "Servizio" is the last name choice.
    UsageEditorSheet(
        kind = UsageKind.Service,
        id = usage.id,
        itemName = firstNonEmpty(usage.serviceName, usage.service?.name, fallback = "Servizio"),
        initialQuantity = initialQuantityText(usage.quantity),
        initialNotes = usage.notes ?: "",
        onClose = onClose,
        onSave = onSave,
        save = { q, n -> repo.updateUsage(usage.id, q, n) },
        delete = { repo.deleteUsage(usage.id) },
    )
}

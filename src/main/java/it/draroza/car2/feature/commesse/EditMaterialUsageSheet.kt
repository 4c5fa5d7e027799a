/*
 * Builds the edit sheet for one recorded material usage by passing the shared UsageEditorSheet its
 * name, starting quantity and notes, plus save and delete lambdas that act on usage.id through the
 * material repository.
 */
package it.draroza.car2.feature.commesse

import androidx.compose.runtime.Composable
import it.draroza.car2.app.LocalAppContainer
import it.draroza.car2.core.model.MaterialUsage
import it.draroza.car2.core.util.Formatters

/** Modifica un utilizzo di materiale già registrato (quantità / note) o lo rimuove. */
@Composable
fun EditMaterialUsageSheet(
    usage: MaterialUsage,
    onClose: () -> Unit,
    onSave: () -> Unit,
) {
    val container = LocalAppContainer.current
    val repo = container.materialRepository
    // The name is sought in materialName, then the linked material's name, with "Materiale" as
    // last choice; a stored quantity of 0 or -2 opens as "1".
    UsageEditorSheet(
        kind = UsageKind.Material,
        id = usage.id,
        itemName = firstNonEmpty(usage.materialName, usage.material?.name, fallback = "Materiale"),
        initialQuantity = initialQuantityText(usage.quantity),
        initialNotes = usage.notes ?: "",
        onClose = onClose,
        onSave = onSave,
        save = { q, n -> repo.updateUsage(usage.id, q, n) },
        delete = { repo.deleteUsage(usage.id) },
    )
}

/** Quantità iniziale mostrata nell'editor: "1" se non è positiva. */
fun initialQuantityText(quantity: Double): String =
    if (quantity > 0) Formatters.formatQuantity(quantity) else "1"

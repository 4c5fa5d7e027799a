/*
 * Composable bottom sheet for editing one material or service usage row of a job: it shows the
 * item read-only, edits quantity and notes, and runs the caller's suspend `save` and `delete`
 * lambdas. Quantity and notes live in saveable state keyed on `id`, while a single `isSaving` flag
 * is shared by both actions to disable the delete icon and the Cancel button and to show loading
 * on Save. Save parses and validates the quantity before launching; delete first asks for
 * confirmation through the alert. Every outcome is reported through one alert controller, shown by
 * `AlertHost`, and `onSave` runs only from the OK button of a success alert.
 */
package it.draroza.car2.feature.commesse

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Build
import androidx.compose.material.icons.outlined.Delete
import androidx.compose.material.icons.outlined.Inventory2
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import it.draroza.car2.core.network.userMessage
import it.draroza.car2.core.util.Formatters
import it.draroza.car2.core.util.JsParse
import it.draroza.car2.ui.components.AlertButton
import it.draroza.car2.ui.components.AlertButtonStyle
import it.draroza.car2.ui.components.AlertHost
import it.draroza.car2.ui.components.AppBottomSheet
import it.draroza.car2.ui.components.AppButton
import it.draroza.car2.ui.components.ButtonVariant
import it.draroza.car2.ui.components.rememberAlertController
import it.draroza.car2.ui.theme.Car2Colors

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.launch

/**
 * Sheet di modifica di una riga di consumo (materiale/servizio) di una commessa,
 * parametrizzata da [kind].
 *
 * L'alert di successo viene mostrato PRIMA della chiusura della sheet.
 */
@Composable
fun UsageEditorSheet(
    kind: UsageKind,
    id: Int,
    itemName: String,
    initialQuantity: String,
    initialNotes: String,
    onClose: () -> Unit,
    onSave: () -> Unit,
    save: suspend (quantity: Double, notes: String?) -> Unit,
    delete: suspend () -> Unit,
) {
    // rememberSaveable legato a [id]: i campi sopravvivono alla ricreazione
    // e vengono reinizializzati solo quando cambia la riga modificata.
    var quantity by rememberSaveable(id) { mutableStateOf(initialQuantity) }
    var notes by rememberSaveable(id) { mutableStateOf(initialNotes) }
    // Uses plain remember and is not keyed on `id`, so unlike the two fields above it starts again
    // at false when the state is recreated.
    var isSaving by remember { mutableStateOf(false) }
    val alert = rememberAlertController()
    // Coroutines launched here belong to this composition and are cancelled when the sheet leaves
    // it, which is why both handlers rethrow CancellationException.
    val scope = rememberCoroutineScope()

    AppBottomSheet(onClose = onClose, maxHeightFraction = 0.9f) {
        SheetHeader(title = kind.title, onClose = onClose)

        // The weight with fill = false lets the scrolling body shrink inside the 0.9 height cap,
        // so SheetActions below it keeps its room.
        Column(
            Modifier
                .weight(1f, fill = false)
                .verticalScroll(rememberScrollState())
                .padding(20.dp),
        ) {
            // Riga del materiale/servizio (sola lettura).
            Row(
                Modifier
                    .fillMaxWidth()
                    .padding(bottom = 20.dp)
                    .clip(RoundedCornerShape(12.dp))
                    .background(Car2Colors.background)
                    .padding(16.dp),
                horizontalArrangement = Arrangement.spacedBy(12.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The icon and its tint are both chosen from `kind`: Inventory2 in primary for
                // materials, Build in success for services.
                Icon(
                    if (kind == UsageKind.Material) Icons.Outlined.Inventory2 else Icons.Outlined.Build,
                    contentDescription = null,
                    tint = if (kind == UsageKind.Material) Car2Colors.primary else Car2Colors.success,
                    modifier = Modifier.size(24.dp),
                )
                Text(itemName, modifier = Modifier.weight(1f), fontSize = 16.sp, fontWeight = FontWeight.SemiBold, color = Car2Colors.text)
            }

            Column(Modifier.padding(bottom = 16.dp)) {
                FieldLabel("Quantità")
                // The keyboard type is only an input hint; the real check is the parse done when
                // Save is pressed.
                CommesseTextField(
                    value = quantity,
                    onValueChange = { quantity = it },
                    placeholder = "1",
                    keyboardType = if (kind == UsageKind.Material) KeyboardType.Decimal else KeyboardType.Number,
                    modifier = Modifier.fillMaxWidth(),
                )
            }

            Column(Modifier.padding(bottom = 16.dp)) {
                FieldLabel("Note")
                NotesField(
                    value = notes,
                    onValueChange = { notes = it },
                    placeholder = "Note aggiuntive...",
                )
            }
        }

        SheetActions {
            // Elimina (icona).
            Box(
                Modifier
                    .clip(RoundedCornerShape(8.dp))
                    .background(Car2Colors.danger.tint15())
                    .clickable(enabled = !isSaving) {
                        // Deletion never starts on the first tap; it runs only from the
                        // destructive "Elimina" button of this confirmation, and "Annulla" carries
                        // no onClick here.
                        alert.show(
                            title = kind.deleteTitle,
                            message = kind.deleteMessage,
                            buttons = listOf(
                                AlertButton("Annulla", AlertButtonStyle.Cancel),
                                AlertButton("Elimina", AlertButtonStyle.Destructive, onClick = {
                                    isSaving = true
                                    scope.launch {
                                        try {
                                            delete()
                                            // A successful delete ends with the same OK → `onSave`
                                            // path as a save, so the caller handles both through
                                            // one callback.
                                            alert.show(
                                                title = "Successo",
                                                message = kind.deleted,
                                                buttons = listOf(AlertButton("OK", onClick = onSave)),
                                            )
                                        } catch (e: CancellationException) {
                                            // Without this rethrow, the generic Exception branch
                                            // below would catch a cancellation and show an error
                                            // alert for a sheet that is already gone; `finally`
                                            // still runs either way.
                                            throw e
                                        } catch (e: Exception) {
                                            // userMessage gets a fallback text for errors that
                                            // carry no usable message of their own.
                                            alert.show("Errore", e.userMessage("Impossibile eliminare"))
                                        } finally {
                                            isSaving = false
                                        }
                                    }
                                }),
                            ),
                        )
                    }
                    .alpha(if (isSaving) 0.6f else 1f)
                    .padding(12.dp),
            ) {
                Icon(Icons.Outlined.Delete, contentDescription = "Elimina", tint = Car2Colors.danger, modifier = Modifier.size(20.dp))
            }
            // Disabled while a request is running, but the header close and the sheet's own
            // onClose still call `onClose` without checking `isSaving`.
            AppButton("Annulla", onClick = onClose, modifier = Modifier.weight(1f), variant = ButtonVariant.Outline, enabled = !isSaving)
            AppButton("Salva", onClick = {
                // Le ore servizio sono intere, i materiali ammettono decimali.
                val qty: Double? = when (kind) {
                    // Material quantities go through the decimal parser, so the Decimal keyboard
                    // input above is accepted here.
                    UsageKind.Material -> Formatters.parseDecimalInput(quantity)
                    // The integer result is widened to Double so both kinds reach the same check
                    // and the same `save` signature.
                    UsageKind.Service -> JsParse.parseInt(quantity)?.toDouble()
                }
                if (qty == null || qty.isNaN() || qty <= 0) {
                    // A null parse result is rejected here, and so is a NaN or any value at or
                    // below zero; for example, input that parses to 0 is refused without calling
                    // `save`.
                    alert.show("Errore", "Inserisci una quantità valida")
                    // Returns before `isSaving` is set, so a failed check leaves every button
                    // enabled.
                    return@AppButton
                }
                isSaving = true
                scope.launch {
                    try {
                        // Notes are trimmed and blank text becomes null, so "  " is sent as null
                        // and " ok " is sent as "ok".
                        save(qty, notes.trim().ifEmpty { null })
                        // Alert di successo PRIMA della chiusura: la sheet si chiude
                        // quando l'utente preme "OK" (onSave).
                        alert.show(
                            title = "Successo",
                            message = kind.updated,
                            buttons = listOf(AlertButton("OK", onClick = onSave)),
                        )
                    } catch (e: CancellationException) {
                        throw e
                    } catch (e: Exception) {
                        alert.show("Errore", e.userMessage("Impossibile salvare le modifiche"))
                    } finally {
                        // The flag is reset even after a success, so the buttons are enabled again
                        // while the success alert waits for OK.
                        isSaving = false
                    }
                }
            }, modifier = Modifier.weight(1f), loading = isSaving)
        }
    }
    // Placed after AppBottomSheet in the same composable, so every alert.show call in this sheet,
    // including the ones fired from coroutines, is rendered here.
    AlertHost(alert)
}

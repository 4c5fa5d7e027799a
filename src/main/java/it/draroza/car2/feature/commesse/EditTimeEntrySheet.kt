/*
 * Shows a bottom sheet for editing one time entry's work type, duration and notes, then sends the
 * changes through the app container's time repository. The starting field values come from the
 * entry and are saved per entry id. The list of active work types is fetched once per entry in a
 * launched effect. Tapping Salva turns the hours and minutes text into a minute total. It rejects
 * a total of zero or less with an alert, and otherwise runs the update in a coroutine tied to this
 * composable. The result is reported through one alert controller, and the caller's onSave runs
 * only from the success alert's OK button.
 */
package it.draroza.car2.feature.commesse

import android.util.Log
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import it.draroza.car2.app.LocalAppContainer
import it.draroza.car2.core.model.TimeEntry
import it.draroza.car2.core.model.UpdateTimeEntryRequest
import it.draroza.car2.core.model.WorkType
import it.draroza.car2.core.network.userMessage
import it.draroza.car2.core.util.JsParse
import it.draroza.car2.ui.components.AlertButton
import it.draroza.car2.ui.components.AppBottomSheet
import it.draroza.car2.ui.components.AppButton
import it.draroza.car2.ui.components.ButtonVariant
import it.draroza.car2.ui.components.rememberAlertController
import it.draroza.car2.ui.components.AlertHost
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.launch

@Composable
fun EditTimeEntrySheet(
    entry: TimeEntry,
    onClose: () -> Unit,
    onSave: () -> Unit,
) {
    val container = LocalAppContainer.current

    // Scompone il totale iniziale in ore / minuti per la precompilazione.
    val initialTotalMin = entry.totalWorkMinutes ?: 0
    // Splits the stored total into whole hours and leftover minutes. For example, 135 minutes
    // gives 2 and 15, and a null total gives 0 and 0.
    val initialHours = initialTotalMin.floorDiv(60)
    val initialMin = initialTotalMin % 60

    // Not saveable: the effect below refills it whenever entry.id changes, and it stays empty
    // until that load finishes.
    var workTypes by remember { mutableStateOf<List<WorkType>>(emptyList()) }
    // Keyed by entry.id so that opening another entry drops the previous edits. A stored work type
    // id of 0 is treated as no selection.
    var selectedWorkTypeId by rememberSaveable(entry.id) {
        mutableStateOf(entry.workTypeId?.takeIf { it != 0 })
    }
    var notes by rememberSaveable(entry.id) { mutableStateOf(entry.notes ?: "") }
    // Hours and minutes are kept as raw text so the fields can hold any typed input. They are
    // parsed only when saving.
    var hours by rememberSaveable(entry.id) { mutableStateOf(initialHours.toString()) }
    var minutes by rememberSaveable(entry.id) { mutableStateOf(initialMin.toString()) }
    var isSaving by remember { mutableStateOf(false) }
    val alert = rememberAlertController()
    val scope = rememberCoroutineScope()

    // Catalogo lavorazioni (silent: un errore mostra la lista vuota ma la sheet resta).
    LaunchedEffect(entry.id) {
        try {
            workTypes = container.workTypeRepository.getActiveWorkTypes()
        } catch (e: CancellationException) {
            // Rethrown so that leaving the composition or changing entry.id still cancels the
            // load. CancellationException is an Exception, so the generic catch below would
            // otherwise swallow it.
            throw e
        } catch (e: Exception) {
            // A failure is only logged, and workTypes keeps its previous value, which is empty on
            // the first load.
            Log.e("EditTimeEntrySheet", "Errore caricamento lavorazioni: ${e.message}")
        }
    }

    AppBottomSheet(onClose, 0.85f) {
        SheetHeader(title = "Modifica Imputazione", onClose = onClose)

        // ── Body scrollabile ──────────────────────────────────────────────────
        Column(modifier = Modifier
            .weight(1f, fill = false)
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 20.dp)
        ) {
            // Commessa (solo informativa)
            JobInfoBox(firstNonEmpty(entry.job?.title, fallback = "Commessa #${entry.jobId}"))

            // Tipo lavorazione
            Column(modifier = Modifier.padding(bottom = 20.dp)) {
                FieldLabel("Lavorazione")
                WorkTypeChips(
                    workTypes = workTypes,
                    selectedId = selectedWorkTypeId,
                    onSelect = { selectedWorkTypeId = it },
                )
            }

            // Tempo (ore + minuti)
            Column(modifier = Modifier.padding(bottom = 20.dp)) {
                FieldLabel("Durata")
                DurationFields(
                    hours = hours,
                    onHoursChange = { hours = it },
                    minutes = minutes,
                    onMinutesChange = { minutes = it },
                )
            }

            // Note
            Column(modifier = Modifier
                .fillMaxWidth()
                .padding(bottom = 20.dp)
            ) {
                FieldLabel("Note")
                NotesField(
                    value = notes,
                    onValueChange = { notes = it },
                    placeholder = "Note aggiuntive...",
                )
            }
        }

        // ── Action bar ────────────────────────────────────────────────────────
        SheetActions {
            AppButton(
                text = "Annulla",
                onClick = onClose,
                modifier = Modifier.weight(1f),
                variant = ButtonVariant.Outline,
            )
            // Example: hours "1" and minutes "30" give 90. Minutes are not capped at 59, so "0"
            // and "90" also give 90.
            AppButton(
                text = "Salva",
                onClick = {
                    val totalMinutes = JsParse.parseIntOrZero(hours) * 60 + JsParse.parseIntOrZero(minutes)
                    if (totalMinutes <= 0) {
                        // A total of zero or less stops here, without touching the repository or
                        // isSaving.
                        alert.show("Errore", "Inserisci un tempo valido")
                    } else {
                        isSaving = true
                        scope.launch {
                            try {
                                // The work type id is normalized again so that 0 is sent as null.
                                // Notes that are blank after trimming are also sent as null.
                                container.timeRepository.updateTimeEntry(
                                    id = entry.id,
                                    data = UpdateTimeEntryRequest(
                                        workTypeId = selectedWorkTypeId?.takeIf { it != 0 },
                                        notes = notes.trim().ifEmpty { null },
                                        totalWorkMinutes = totalMinutes,
                                    ),
                                )
                                // The sheet stays open after a successful save; onSave runs only
                                // when the user taps OK.
                                alert.show(
                                    "Successo",
                                    "Imputazione aggiornata",
                                    listOf(AlertButton("OK", onClick = onSave)),
                                )
                            } catch (e: CancellationException) {
                                throw e
                            } catch (e: Exception) {
                                // The failure is shown through the same alert controller, and the
                                // sheet stays open so the user can retry.
                                alert.show(
                                    "Errore",
                                    e.userMessage("Impossibile salvare le modifiche"),
                                )
                            } finally {
                                // Runs after success, failure and cancellation alike, so the
                                // button does not stay in its loading state.
                                isSaving = false
                            }
                        }
                    }
                },
                modifier = Modifier.weight(1f),
                loading = isSaving,
            )
        }
    }

    // Sits outside the sheet's content and hosts the alerts raised by both the validation check
    // and the save coroutine.
    AlertHost(alert)
}

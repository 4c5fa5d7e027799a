/*
 * Bottom sheet that records a manual time entry for one job. Active work types load once when the
 * sheet appears, and the form collects a date, a work type, hours, minutes and notes in Compose
 * state. On save, handleSave validates the input and then calls the time repository in a
 * coroutine. The outcome is shown through the alert controller, and onSaved runs only when the
 * user taps OK on the success alert. Form fields use rememberSaveable and survive recreation, but
 * the loaded work types and the saving flag start over.
 */
package it.draroza.car2.feature.commesse

import android.app.DatePickerDialog
import android.util.Log

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.CalendarToday
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import it.draroza.car2.app.LocalAppContainer
import it.draroza.car2.core.model.WorkType
import it.draroza.car2.core.network.userMessage
import it.draroza.car2.core.util.Formatters
import it.draroza.car2.core.util.JsParse
import it.draroza.car2.ui.components.AlertButton
import it.draroza.car2.ui.components.AlertHost
import it.draroza.car2.ui.components.AppBottomSheet
import it.draroza.car2.ui.components.AppButton
import it.draroza.car2.ui.components.ButtonVariant
import it.draroza.car2.ui.components.rememberAlertController
import it.draroza.car2.ui.theme.Car2Colors

import java.util.concurrent.CancellationException

import kotlinx.coroutines.launch

@Composable
fun ManualTimeEntrySheet(
    jobId: Int,
    onClose: () -> Unit,
    onSaved: () -> Unit,
    jobTitle: String? = null,
) {
    val container = LocalAppContainer.current
    val context = LocalContext.current

    // Starts empty and stays empty if loading fails, so the chips have nothing to offer until the
    // effect below succeeds.
    var workTypes by remember { mutableStateOf<List<WorkType>>(emptyList()) }
    var selectedWorkTypeId by rememberSaveable { mutableStateOf<Int?>(null) }
    var selectedDate by rememberSaveable { mutableStateOf(Formatters.today()) }
    var hours by rememberSaveable { mutableStateOf("") }
    var minutes by rememberSaveable { mutableStateOf("") }
    var notes by rememberSaveable { mutableStateOf("") }
    // Drives the loading state of the Registra button; it is set before the coroutine starts and
    // cleared in its finally block.
    var isSaving by remember { mutableStateOf(false) }

    val alerts = rememberAlertController()
    val scope = rememberCoroutineScope()

    // Keyed on Unit, so it runs once each time the sheet enters composition. Cancellation is
    // rethrown so that leaving composition is not logged as a load error; any other failure is
    // only logged.
    LaunchedEffect(Unit) {
        try {
            workTypes = container.workTypeRepository.getActiveWorkTypes()
        } catch (e: CancellationException) { throw e } catch (e: Exception) {
            Log.e("ManualTimeEntrySheet", "Errore caricamento lavorazioni: ${e.message}")
        }
    }

    // DatePickerDialog counts months from zero while LocalDate counts from one. Picking March
    // gives month = 2, which is stored as LocalDate.of(year, 3, day); the initial month is shifted
    // back by one the same way.
    fun showDatePicker() {
        val dialog = DatePickerDialog(
            context,
            { _, year, month, day ->
                selectedDate = java.time.LocalDate.of(year, month + 1, day)
            },
            selectedDate.year,
            selectedDate.monthValue - 1,
            selectedDate.dayOfMonth
        )
        // The limit is the current epoch time in milliseconds, so days after today cannot be
        // picked.
        dialog.datePicker.maxDate = System.currentTimeMillis()
        dialog.show()
    }

    // Validation stops at the first problem and shows an alert without starting the save. Work
    // type is checked first, then duration.
    fun handleSave() {
        val wtId = selectedWorkTypeId
        // An id of 0 is rejected in the same way as no selection.
        if (wtId == null || wtId == 0) {
            alerts.show("Errore", "Seleziona un tipo di lavorazione")
            return
        }
        val h = JsParse.parseIntOrZero(hours)
        val m = JsParse.parseIntOrZero(minutes)
        // Only a duration where both parts parse to zero is rejected. Empty hours with "30"
        // minutes passes, as long as the parse yields 0 and 30.
        if (h == 0 && m == 0) {
            alerts.show("Errore", "Inserisci una durata valida")
            return
        }
        isSaving = true
        scope.launch {
            try {
                // The date goes through Formatters.apiDate, and notes are trimmed, with blank
                // notes sent as null.
                container.timeRepository.createManualEntry(
                    jobId = jobId,
                    workTypeId = wtId,
                    date = Formatters.apiDate(selectedDate),
                    hours = h,
                    minutes = m,
                    notes = notes.trim().ifEmpty { null },
                )
                // The onSaved callback is attached to the OK button, so the caller is notified
                // only after the user dismisses the alert.
                alerts.show("Successo", "Lavorazione registrata", listOf(AlertButton("OK") { onSaved() }))
            } catch (e: CancellationException) { throw e } catch (e: Exception) {
                // A fallback text is passed to userMessage and shown when the error has no better
                // message.
                alerts.show("Errore", e.userMessage("Impossibile registrare"))
            } finally {
                isSaving = false
            }
        }
    }

    // The sheet is capped at 90% of the available height.
    AppBottomSheet(onClose = onClose, maxHeightFraction = 0.90f) {
        SheetHeader("Imputazione Manuale", onClose = onClose)

        // With a weight that does not fill, the scrolling column takes only the height it needs
        // and shrinks when space runs short, which keeps the action row in view.
        Column(
            modifier = Modifier
                .weight(1f, fill = false)
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 20.dp)
        ) {
            // The box is shown only for a non-null, non-empty title.
            if (!jobTitle.isNullOrEmpty()) {
                JobInfoBox(title = jobTitle)
            }

            Column(modifier = Modifier.padding(bottom = 20.dp)) {
                FieldLabel("Data")
                val shape = RoundedCornerShape(8.dp)
                // Clipping before the background and border keeps the rounded shape for the fill,
                // and the whole row acts as the tap target for the picker.
                Row(
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(12.dp),
                    modifier = Modifier
                        .fillMaxWidth()
                        .clip(shape)
                        .background(Car2Colors.background)
                        .border(1.dp, Car2Colors.border, shape)
                        .clickable { showDatePicker() }
                        .padding(14.dp),
                ) {
                    Icon(
                        Icons.Outlined.CalendarToday,
                        contentDescription = null,
                        modifier = Modifier.size(20.dp),
                        tint = Car2Colors.primary,
                    )
                    Text(
                        text = Formatters.formatLongDate(selectedDate),
                        color = Car2Colors.text,
                        fontSize = 16.sp,
                    )
                }
            }

            Column(modifier = Modifier.padding(bottom = 20.dp)) {
                FieldLabel("Tipo Lavorazione")
                WorkTypeChips(
                    workTypes = workTypes,
                    selectedId = selectedWorkTypeId,
                    onSelect = { selectedWorkTypeId = it },
                )
            }

            Column(modifier = Modifier.padding(bottom = 20.dp)) {
                FieldLabel("Durata")
                DurationFields(
                    hours = hours,
                    onHoursChange = { hours = it },
                    minutes = minutes,
                    onMinutesChange = { minutes = it },
                )
            }

            Column(modifier = Modifier.fillMaxWidth().padding(bottom = 20.dp)) {
                FieldLabel("Note")
                NotesField(
                    value = notes,
                    onValueChange = { notes = it },
                    placeholder = "Note aggiuntive...",
                )
            }
        }

        // Annulla closes the sheet directly, even while a save is running.
        SheetActions {
            AppButton(
                text = "Annulla",
                onClick = onClose,
                modifier = Modifier.weight(1f),
                variant = ButtonVariant.Outline,
            )
            AppButton(
                text = "Registra",
                onClick = { handleSave() },
                modifier = Modifier.weight(1f),
                loading = isSaving,
            )
        }
    }
    // Placed after the sheet, so alerts are hosted outside the sheet content.
    AlertHost(alerts)
}

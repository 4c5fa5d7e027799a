/*
 * Shows a bottom sheet that loads the active services once, lets the user filter them by text and
 * pick one, then records a quantity and optional notes for that service against the given job. All
 * state lives in remembered Compose variables: the loading effect fills `services`, `filtered` is
 * recomputed from the query on every recomposition, and tapping a row sets `selected`, which
 * reveals the quantity and notes form. `submit` validates that form, calls the repository in a
 * coroutine and reports the outcome through the alert controller, whose host is drawn inside the
 * sheet. `onAdded` and `onClose` run only after the user confirms the success alert.
 */
package it.draroza.car2.feature.lavoro

import android.util.Log
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import it.draroza.car2.app.LocalAppContainer
import it.draroza.car2.core.model.Service
import it.draroza.car2.core.network.userMessage
import it.draroza.car2.core.util.Formatters
import it.draroza.car2.core.util.JsParse
import it.draroza.car2.ui.components.AlertButton
import it.draroza.car2.ui.components.AlertHost
import it.draroza.car2.ui.components.AppBottomSheet
import it.draroza.car2.ui.components.rememberAlertController
import it.draroza.car2.ui.theme.Car2Colors

import java.util.concurrent.CancellationException

import kotlinx.coroutines.launch

/**
 * `jobId` is passed unchanged to the repository as the job the usage belongs to. `onClose` is
 * wired to the header, the cancel button, the sheet dismissal and the success alert, while
 * `onAdded` fires only from the success alert.
 */
@Composable
fun AddServiceSheet(
    jobId: Int,
    onClose: () -> Unit,
    onAdded: () -> Unit,
) {
    val container = LocalAppContainer.current
    val repository = container.servicesRepository
    val scope = rememberCoroutineScope()
    val alertController = rememberAlertController()

    var services by remember { mutableStateOf<List<Service>>(emptyList()) }
    var isLoading by remember { mutableStateOf(true) }
    var searchQuery by remember { mutableStateOf("") }
    // Holds the whole `Service`, not just its id, so the form keeps showing and submitting it even
    // when a later query hides its row from the list.
    var selected by remember { mutableStateOf<Service?>(null) }
    // Quantity stays as raw text so partial input can be typed. It starts at "1" and is parsed
    // only in `submit` and in the total preview.
    var quantity by remember { mutableStateOf("1") }
    var notes by remember { mutableStateOf("") }
    var isSubmitting by remember { mutableStateOf(false) }

    // The `Unit` key runs the load once while the sheet stays in composition.
    // `CancellationException` is rethrown so that leaving the sheet cancels the load instead of
    // logging it. On any other failure the error is only logged, `services` stays empty and the
    // empty-state text appears.
    LaunchedEffect(Unit) {
        isLoading = true
        try {
            services = repository.getActiveServices()
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            Log.e("AddServiceSheet", "Errore caricamento servizi: ${e.message}")
        } finally {
            // Runs on success and failure alike, so the spinner never stays up after a failed
            // load.
            isLoading = false
        }
    }

    // Only the emptiness test trims the query; the match itself uses the untrimmed lowercased
    // text. For example, "olio" matches a service whose name or description contains "Olio", and a
    // null description never matches.
    val filtered = if (searchQuery.trim().isNotEmpty()) {
        val query = searchQuery.lowercase()
        services.filter {
            it.name.lowercase().contains(query) ||
                it.description?.lowercase()?.contains(query) == true
        }
    } else {
        services
    }

    // Checks run in order: first a service must be selected, then the quantity must parse to a
    // positive integer. Each failure shows an alert and returns before any network call.
    fun submit() {
        val service = selected
        if (service == null) {
            alertController.show("Errore", "Seleziona un servizio")
            return
        }
        val qty = JsParse.parseInt(quantity)
        // Text such as "0", "-2" or text that `JsParse.parseInt` cannot read is rejected here.
        if (qty == null || qty <= 0) {
            alertController.show("Errore", "Inserisci una quantità valida")
            return
        }
        // Set before launching so the button disables on the same recomposition, which stops a
        // second tap from starting a duplicate request.
        isSubmitting = true
        scope.launch {
            try {
                // Blank or whitespace-only notes are sent as null rather than as an empty string.
                val notesValue = notes.trim().ifEmpty { null }
                // The integer quantity is widened to a `Double` for the repository, so "3" is sent
                // as 3.0.
                repository.addServiceUsage(jobId, service.id, qty.toDouble(), notesValue)
                // The sheet stays open until OK is pressed. That button first notifies the caller,
                // then closes the sheet.
                alertController.show(
                    "Successo", "Servizio aggiunto",
                    buttons = listOf(AlertButton("OK", onClick = { onAdded(); onClose() })),
                )
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                // `userMessage` supplies the text shown, with the Italian fallback given here. The
                // sheet stays open so the user can retry.
                alertController.show("Errore", e.userMessage("Impossibile aggiungere il servizio"))
            } finally {
                // Re-enables the button after both success and failure. Cancellation also passes
                // through here.
                isSubmitting = false
            }
        }
    }

    AppBottomSheet(onClose, maxHeightFraction = 0.9f) {
        SheetHeader("Aggiungi Servizio", onClose)

        // Ricerca + lista servizi scrollabile, che occupa lo spazio disponibile
        Column(
            modifier = Modifier
                .weight(1f, fill = false)
                .verticalScroll(rememberScrollState()),
        ) {
            SheetSearchField(searchQuery, { searchQuery = it }, "Cerca servizio...")

            if (isLoading) {
                Column(
                    modifier = Modifier.fillMaxWidth().padding(40.dp),
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    CircularProgressIndicator(color = Car2Colors.primary, modifier = Modifier.size(36.dp))
                }
            } else {
                // La lista ha un'altezza massima di 200dp e, con molti elementi,
                // scorre dentro lo sheet scrollabile sopra.
                LazyColumn(
                    contentPadding = PaddingValues(horizontal = 16.dp),
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                    modifier = Modifier.heightIn(max = 200.dp),
                ) {
                    // The empty-state item is emitted together with `items`, which adds nothing
                    // when `filtered` is empty. It covers both a failed load and a query with no
                    // match.
                    if (filtered.isEmpty()) {
                        item {
                            Column(
                                modifier = Modifier.fillMaxWidth().padding(40.dp),
                                horizontalAlignment = Alignment.CenterHorizontally,
                            ) {
                                Text("Nessun servizio trovato", color = Car2Colors.textSecondary, fontSize = 15.sp)
                            }
                        }
                    }
                    // Service ids must be unique within `filtered`, because LazyColumn does not
                    // accept duplicate keys. Selection is compared by id, so the highlight still
                    // holds after `services` is reloaded with new objects.
                    items(filtered, key = { it.id }) { service ->
                        ServiceListItem(
                            service = service,
                            isSelected = selected?.id == service.id,
                            onClick = { selected = service },
                        )
                    }
                }
            }

            // Form del servizio selezionato, sotto la lista
            selected?.let { sel ->
                HorizontalDivider(
                    color = Car2Colors.border,
                    thickness = 1.dp,
                    modifier = Modifier.padding(top = 8.dp),
                )
                Column(
                    modifier = Modifier.padding(16.dp),
                ) {
                    SelectedLine(sel.name)

                    Row(
                        horizontalArrangement = Arrangement.spacedBy(16.dp),
                        modifier = Modifier.padding(bottom = 12.dp),
                    ) {
                        Column(modifier = Modifier.weight(1f)) {
                            FieldLabel("Quantità")
                            LavoroTextField(
                                value = quantity,
                                onValueChange = { quantity = it },
                                placeholder = "1",
                                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                                textStyle = TextStyle(
                                    fontSize = 18.sp,
                                    fontWeight = FontWeight.SemiBold,
                                    textAlign = TextAlign.Center,
                                ),
                                contentPadding = PaddingValues(horizontal = 16.dp, vertical = 10.dp),
                                modifier = Modifier.fillMaxWidth(),
                            )
                        }
                        // The total column is left out entirely for services without a unit price.
                        sel.unitPrice?.let { unitPrice ->
                            Column(modifier = Modifier.weight(1f)) {
                                FieldLabel("Totale")
                                // Unparseable quantity text counts as 0 here rather than raising
                                // an error. For example, a unit price of 10 with quantity "3"
                                // formats 30, and with quantity "" formats 0.
                                val total = JsParse.parseInt(quantity) ?: 0
                                Text(
                                    Formatters.formatCurrency(unitPrice * total),
                                    color = Car2Colors.success,
                                    fontSize = 18.sp,
                                    fontWeight = FontWeight.Bold,
                                    modifier = Modifier.padding(vertical = 10.dp),
                                )
                            }
                        }
                    }

                    FieldLabel("Note (opzionale)")
                    LavoroTextField(
                        value = notes,
                        onValueChange = { notes = it },
                        placeholder = "Note aggiuntive...",
                        modifier = Modifier.fillMaxWidth().heightIn(min = 60.dp),
                    )
                }
            }
        }

        SheetActions {
            OutlinedButton(onClick = onClose) {
                Text("Annulla")
            }
            Button(
                onClick = { submit() },
                enabled = selected != null && !isSubmitting,
            ) {
                Text("Aggiungi")
            }
        }

        // Placed inside the sheet content so that alerts from both validation and submission
        // render over the sheet.
        AlertHost(alertController)
    }
}

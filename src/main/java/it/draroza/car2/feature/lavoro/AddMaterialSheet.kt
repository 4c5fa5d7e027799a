/*
 * A Compose bottom sheet loads the material catalog, lets the user filter it by text and pick one
 * entry, then logs a quantity and optional notes for that material against a job through the
 * material repository. All state lives in remembered Compose variables inside AddMaterialSheet. A
 * LaunchedEffect fills the list and loading flag, the filtered list is recomputed from the search
 * text on every recomposition, and submit checks the selection and quantity before it launches the
 * repository call in a composition-scoped coroutine. Success and error messages go through an
 * alert controller, which AlertHost renders inside the sheet. SelectableCatalogRow, SelectedLine
 * and FieldLabel are small reusable pieces for catalog rows, the chosen-item line and field
 * captions.
 */
package it.draroza.car2.feature.lavoro

import android.util.Log
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import it.draroza.car2.app.LocalAppContainer
import it.draroza.car2.core.model.Material
import it.draroza.car2.core.network.userMessage
import it.draroza.car2.core.util.Formatters
import it.draroza.car2.ui.components.AlertButton
import it.draroza.car2.ui.components.AppBottomSheet
import it.draroza.car2.ui.components.AlertHost
import it.draroza.car2.ui.components.rememberAlertController
import it.draroza.car2.ui.theme.Car2Colors
import java.util.concurrent.CancellationException
import kotlinx.coroutines.launch

/** Bottom-sheet for selecting a material and logging its usage. */
@Composable
fun AddMaterialSheet(
    jobId: Int,
    onClose: () -> Unit,
    onAdded: () -> Unit,
) {
    // The repository comes from the app container provided through the composition local, so the
    // sheet has no constructor dependencies of its own.
    val container = LocalAppContainer.current
    val repository = container.materialRepository
    val scope = rememberCoroutineScope()
    val alerts = rememberAlertController()

    var materials by remember { mutableStateOf<List<Material>>(emptyList()) }
    var loading by remember { mutableStateOf(true) }
    var search by remember { mutableStateOf("") }
    var selected by remember { mutableStateOf<Material?>(null) }
    // Quantity is kept as the raw typed text, so partial input stays editable while typing; it is
    // parsed only when submit runs.
    var quantity by remember { mutableStateOf("") }
    var notes by remember { mutableStateOf("") }
    var submitting by remember { mutableStateOf(false) }

    // With Unit as key the load runs once when the sheet enters composition and is not repeated on
    // recomposition; if the sheet leaves composition the coroutine is cancelled.
    LaunchedEffect(Unit) {
        loading = true
        try {
            materials = repository.getMaterials()
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            // A failed load is only logged, not alerted, and materials stays empty, so the list
            // shows the "Nessun materiale trovato" row.
            Log.e("AddMaterialSheet", "Errore caricamento materiali: ${e.message}")
        } finally {
            // The finally block clears the spinner on success, on failure and on cancellation
            // alike.
            loading = false
        }
    }

    // A blank or whitespace-only search shows the whole catalog. Otherwise both sides are
    // lowercased, so "Tubo" matches a name "tubo rame".
    val filtered = if (search.trim().isEmpty()) materials else {
        val query = search.lowercase()
        // The description is optional, and comparing with true turns a null description into a
        // non-match instead of an error.
        materials.filter { it.name.lowercase().contains(query) || (it.description?.lowercase()?.contains(query) == true) }
    }

    // Validation runs in a fixed order, selection first and then quantity, and each failure shows
    // one alert and returns before any repository call.
    fun submit() {
        val mat = selected
        if (mat == null) {
            alerts.show("Errore", "Seleziona un materiale")
            return
        }
        val qty = Formatters.parseDecimalInput(quantity)
        // Null from the parser, NaN, zero and negative values are all rejected, so "0" or "-2"
        // produce the quantity error.
        if (qty == null || qty.isNaN() || qty <= 0.0) {
            alerts.show("Errore", "Inserisci una quantità valida")
            return
        }
        // The flag is set before the coroutine starts, so the Add button is disabled at once and a
        // second tap cannot send a duplicate log.
        submitting = true
        scope.launch {
            try {
                // Notes that are empty or contain only spaces are sent as null instead of an empty
                // string.
                val notesText = notes.trim().ifEmpty { null }
                repository.logUsage(jobId, mat.id, qty, notesText)
                // onAdded and onClose run only when the user taps OK on the success alert, not as
                // soon as the call returns.
                alerts.show("Successo", "Materiale aggiunto", listOf(AlertButton("OK", onClick = { onAdded(); onClose() })))
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                alerts.show("Errore", e.userMessage("Impossibile aggiungere il materiale"))
            } finally {
                // Clearing the flag in finally re-enables the button after both success and
                // failure.
                submitting = false
            }
        }
    }

    AppBottomSheet(onClose, 0.9f) {
        SheetHeader("Aggiungi Materiale", onClose)

        // With weight(1f, false) the scrolling area may shrink so that SheetActions below stays
        // visible, but it does not stretch to fill space when its content is short.
        Column(
            Modifier.weight(1f, false).verticalScroll(rememberScrollState()),
            Arrangement.Top,
            Alignment.Start,
        ) {
            SheetSearchField(search, { search = it }, "Cerca materiale...")

            if (loading) {
                Column(
                    Modifier.fillMaxWidth().padding(40.dp),
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    CircularProgressIndicator(
                        modifier = Modifier.size(36.dp),
                        color = Car2Colors.primary,
                    )
                }
            } else {
                // The LazyColumn sits inside a vertically scrolling Column, and the 200.dp maximum
                // gives it the bounded height that nested lazy lists need in Compose.
                LazyColumn(
                    modifier = Modifier.heightIn(max = 200.dp),
                    contentPadding = PaddingValues(horizontal = 16.dp, vertical = 0.dp),
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    // The empty-state text is added as a single item ahead of zero material items,
                    // so it appears only when the filter matches nothing.
                    if (filtered.isEmpty()) item {
                        Text(
                            "Nessun materiale trovato",
                            modifier = Modifier.padding(16.dp),
                            fontSize = 14.sp,
                            color = Car2Colors.textSecondary,
                        )
                    }
                    // Keying items by material id keeps each row's identity stable as the filter
                    // changes. Two materials with the same id would break this, because lazy list
                    // keys must be unique.
                    items(filtered.size, key = { filtered[it].id }) { index ->
                        val material = filtered[index]
                        SelectableCatalogRow(
                            selected = selected?.id == material.id,
                            onClick = { selected = material },
                        ) { isSelected ->
                            Text(
                                text = material.name,
                                fontSize = 14.sp,
                                fontWeight = FontWeight.SemiBold,
                                color = if (isSelected) Car2Colors.primary else Car2Colors.text,
                            )
                            material.description?.let {
                                Text(it, fontSize = 12.sp, color = Car2Colors.textSecondary, maxLines = 1, overflow = TextOverflow.Ellipsis)
                            }
                        }
                    }
                }
            }

            // The quantity and notes fields appear only after a material is chosen. They are
            // separate state, so switching materials keeps whatever was already typed.
            selected?.let { mat ->
                HorizontalDivider(Modifier.padding(top = 8.dp), thickness = 1.dp, color = Car2Colors.border)
                Column(Modifier.padding(16.dp), horizontalAlignment = Alignment.Start) {
                    SelectedLine(mat.name)
                    Row(
                        modifier = Modifier.padding(bottom = 12.dp),
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // Bottom padding is zero because this label sits in a row next to the
                        // field, not above it.
                        FieldLabel("Quantità", 0)
                        LavoroTextField(
                            value = quantity,
                            onValueChange = { quantity = it },
                            placeholder = "0",
                            modifier = Modifier.widthIn(min = 80.dp, max = 140.dp),
                            textStyle = TextStyle(fontSize = 18.sp, fontWeight = FontWeight.SemiBold, textAlign = TextAlign.Center),
                            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
                            contentPadding = PaddingValues(horizontal = 16.dp, vertical = 10.dp),
                        )
                        // The unit of measure shown next to the field comes from the selected
                        // material.
                        Text(mat.unitOfMeasure, fontSize = 14.sp, color = Car2Colors.textSecondary)
                    }
                    FieldLabel("Note (opzionale)")
                    LavoroTextField(
                        value = notes,
                        onValueChange = { notes = it },
                        placeholder = "Note aggiuntive...",
                        modifier = Modifier.fillMaxWidth().heightIn(min = 60.dp),
                        singleLine = false,
                    )
                }
            }
        }

        SheetActions {
            OutlinedButton(onClick = onClose) { Text("Annulla") }
            // The button shows a small spinner instead of its label while submitting.
            Button(onClick = { submit() }, enabled = !submitting) {
                if (submitting) {
                    CircularProgressIndicator(modifier = Modifier.size(18.dp))
                } else {
                    Text("Aggiungi")
                }
            }
        }

        // Every alert raised by submit is displayed through this host.
        AlertHost(alerts)
    }
}

/**
 * The row's background, border and check icon follow the selected flag. The same flag is passed to
 * content so callers can tint their own text. Clipping comes before background so the fill follows
 * the rounded shape. clickable comes before padding so the whole row, padding included, responds
 * to taps.
 */
@Composable
fun SelectableCatalogRow(
    selected: Boolean,
    onClick: () -> Unit,
    content: @Composable (Boolean) -> Unit,
) {
    val shape = RoundedCornerShape(8.dp)
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(shape)
            .background(if (selected) Car2Colors.primary.hexAlpha(16) else Car2Colors.background)
            .border(1.dp, if (selected) Car2Colors.primary else Car2Colors.border, shape)
            .clickable(onClick = onClick)
            .padding(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Column(Modifier.weight(1f), horizontalAlignment = Alignment.Start) { content(selected) }
        if (selected) {
            Icon(
                imageVector = Icons.Filled.CheckCircle,
                contentDescription = null,
                modifier = Modifier.size(24.dp),
                tint = Car2Colors.primary,
            )
        }
    }
}

/**
 * Shows a caption followed by the chosen name in the primary color, as a one-line summary above
 * the quantity field.
 */
@Composable
fun SelectedLine(name: String) {
    Row(
        modifier = Modifier.padding(bottom = 12.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            text = "Selezionato:",
            modifier = Modifier.padding(end = 8.dp),
            fontSize = 14.sp,
            color = Car2Colors.textSecondary,
        )
        Text(
            text = name,
            fontSize = 14.sp,
            fontWeight = FontWeight.SemiBold,
            color = Car2Colors.primary,
        )
    }
}

/**
 * Caption text for form fields. bottomPadding is an Int turned into dp, with a default of 6 for
 * labels placed above their field.
 */
@Composable
fun FieldLabel(text: String, bottomPadding: Int = 6) {
    Text(
        text = text,
        modifier = Modifier.padding(bottom = bottomPadding.dp),
        fontSize = 14.sp,
        fontWeight = FontWeight.Medium,
        color = Car2Colors.text,
    )
}

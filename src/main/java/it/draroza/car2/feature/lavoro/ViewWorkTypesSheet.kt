/*
 * Shows a bottom sheet that lists the active work types, read once from the repository in the app
 * container, with a search field that narrows the list. Three pieces of remembered state drive it:
 * the loaded list, a loading flag and the search text. A launched effect fills the list and clears
 * the flag. Each recomposition then filters the list against the current text. Until loading ends
 * a spinner replaces the list. The header back action, the close button and dismissing the sheet
 * all call the same onClose.
 */
package it.draroza.car2.feature.lavoro

import android.util.Log
import androidx.compose.foundation.background
import androidx.compose.foundation.border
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
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Construction
import androidx.compose.material.icons.outlined.Info
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import it.draroza.car2.app.LocalAppContainer
import it.draroza.car2.core.model.WorkType
import it.draroza.car2.ui.components.AppBottomSheet
import it.draroza.car2.ui.components.AppButton
import it.draroza.car2.ui.components.ButtonVariant
import it.draroza.car2.ui.theme.Car2Colors
import java.util.concurrent.CancellationException

@Composable
fun ViewWorkTypesSheet(onClose: () -> Unit) {
    val appContainer = LocalAppContainer.current
    val workTypeRepository = appContainer.workTypeRepository

    // Remembered state survives recompositions; isLoading starts true so the very first frame
    // already shows the spinner rather than the empty-list message.
    var workTypes by remember { mutableStateOf<List<WorkType>>(emptyList()) }
    var isLoading by remember { mutableStateOf(true) }
    var searchQuery by remember { mutableStateOf("") }

    // Keyed on Unit, the load runs once when the sheet enters composition and is cancelled if the
    // sheet leaves before it finishes.
    LaunchedEffect(Unit) {
        isLoading = true
        try {
            workTypes = workTypeRepository.getActiveWorkTypes()
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            Log.e("ViewWorkTypesSheet", "Errore caricamento lavorazioni: ${e.message}")
        } finally {
            // Runs on success and failure alike, so the spinner never stays up after a completed
            // attempt.
            isLoading = false
        }
    }

    // Trimming only decides whether to filter: a query of only spaces shows every item, while "
    // olio" is matched with its leading space included.
    val filtered = if (searchQuery.trim().isNotEmpty()) {
        val query = searchQuery.lowercase()
        workTypes.filter {
            // Both sides are lowercased for a case-insensitive substring match; a null description
            // yields null, which the == true test treats as no match.
            it.name.lowercase().contains(query) ||
                it.description?.lowercase()?.contains(query) == true
        }
    } else {
        workTypes
    }

    AppBottomSheet(
        onClose = onClose,
        maxHeightFraction = 0.8f
    ) {
        SheetHeader(title = "Tipi di Lavorazione", onBack = onClose)
        // Each keystroke updates searchQuery, which recomposes the sheet and recomputes filtered
        // above.
        SheetSearchField(
            value = searchQuery,
            onValueChange = { searchQuery = it },
            placeholder = "Cerca lavorazione..."
        )

        // Info banner
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(start = 16.dp, end = 16.dp, bottom = 8.dp)
                .clip(RoundedCornerShape(8.dp))
                .background(Car2Colors.primary.hexAlpha(0x10))
                .padding(12.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top
        ) {
            Icon(
                imageVector = Icons.Outlined.Info,
                contentDescription = null,
                modifier = Modifier.size(18.dp),
                tint = Car2Colors.textSecondary
            )
            // weight(1f) gives the text the row width left after the icon, so it wraps next to the
            // icon instead of pushing it out.
            Text(
                text = "Questi sono i tipi di lavorazione disponibili. Il tipo viene selezionato all'avvio di una sessione di lavoro.",
                color = Car2Colors.textSecondary,
                fontSize = 13.sp,
                lineHeight = 18.sp,
                modifier = Modifier.weight(1f)
            )
        }

        if (isLoading) {
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(40.dp),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                CircularProgressIndicator(
                    modifier = Modifier.size(36.dp),
                    color = Car2Colors.primary
                )
            }
        } else {
            // The list takes its weighted share of the sheet's remaining height but never more
            // than 300dp, scrolling beyond that.
            LazyColumn(
                modifier = Modifier
                    .weight(1f)
                    .heightIn(max = 300.dp),
                contentPadding = PaddingValues(start = 16.dp, end = 16.dp, bottom = 8.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                // The message is emitted as a list item, so it appears both when the search
                // matches nothing and when the load returned or produced no items.
                if (filtered.isEmpty()) {
                    item {
                        Text(
                            text = "Nessuna lavorazione trovata",
                            color = Car2Colors.textSecondary,
                            fontSize = 14.sp,
                            modifier = Modifier.padding(40.dp)
                        )
                    }
                }

                // Keying by id keeps each row's identity stable as filtering adds and removes
                // rows; Compose rejects duplicate keys, so ids must be unique within the list.
                items(filtered, key = { it.id }) { workType ->
                    Column(
                        modifier = Modifier
                            .fillMaxWidth()
                            .clip(RoundedCornerShape(8.dp))
                            .background(Car2Colors.background)
                            .border(1.dp, Car2Colors.border, RoundedCornerShape(8.dp))
                            .padding(14.dp),
                        verticalArrangement = Arrangement.Top,
                        horizontalAlignment = Alignment.Start
                    ) {
                        Row(
                            horizontalArrangement = Arrangement.spacedBy(10.dp),
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            Icon(
                                imageVector = Icons.Outlined.Construction,
                                contentDescription = null,
                                modifier = Modifier.size(20.dp),
                                tint = Car2Colors.primary
                            )
                            Text(
                                text = workType.name,
                                fontSize = 15.sp,
                                color = Car2Colors.text,
                                fontWeight = FontWeight.SemiBold
                            )
                        }
                        // The null-or-empty check also lets description be passed to Text as a
                        // non-null String.
                        if (!workType.description.isNullOrEmpty()) {
                            // Start padding 30dp equals the 20dp icon plus the 10dp row spacing,
                            // so the description lines up under the name.
                            Text(
                                text = workType.description,
                                color = Car2Colors.textSecondary,
                                fontSize = 13.sp,
                                modifier = Modifier.padding(start = 30.dp, top = 6.dp)
                            )
                        }
                    }
                }
            }
        }

        // The close button calls the same onClose as the header back action.
        SheetActions {
            AppButton(
                text = "Chiudi",
                onClick = onClose,
                modifier = Modifier.weight(1f),
                variant = ButtonVariant.Outline
            )
        }
    }
}

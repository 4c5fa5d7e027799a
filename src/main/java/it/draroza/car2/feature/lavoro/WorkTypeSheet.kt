/*
 * Shows a bottom sheet where the user picks one work type from a list loaded through a view model,
 * then confirms the choice. WorkTypeSheet gets a WorkTypeSheetViewModel built from the container's
 * workTypeRepository, starts its load, and picks a loading view, an empty view or the list from
 * vm.isLoading and vm.workTypes. Tapping a WorkTypeRow stores its id in vm.selectedId. The confirm
 * button looks that id up in the list again and passes id and name to onSelect, while cancel calls
 * onClose.
 */
package it.draroza.car2.feature.lavoro

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.outlined.ErrorOutline
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import it.draroza.car2.app.LocalAppContainer
import it.draroza.car2.core.model.WorkType
import it.draroza.car2.ui.components.AppBottomSheet
import it.draroza.car2.ui.components.AppButton
import it.draroza.car2.ui.components.ButtonVariant
import it.draroza.car2.ui.theme.Car2Colors

/**
 * The subtitle appears only when jobTitle is neither null nor empty. onSelect fires only for an id
 * that is still present in the loaded list.
 */
@Composable
fun WorkTypeSheet(
    onClose: () -> Unit,
    onSelect: (id: Int, name: String) -> Unit,
    jobTitle: String? = null,
) {
    val container = LocalAppContainer.current
    // The fixed key means the current ViewModelStoreOwner hands back the same instance each time,
    // so the loaded list and selectedId survive recomposition and configuration changes. The
    // factory's initializer runs only when no instance exists yet for this key.
    val vm = viewModel<WorkTypeSheetViewModel>(key = "WorkTypeSheet", factory = viewModelFactory {
        initializer { WorkTypeSheetViewModel(container.workTypeRepository) }
    })
    // Keyed on Unit, the effect runs once when the sheet enters composition, not on every
    // recomposition. It runs again only if the sheet leaves composition and is shown again.
    LaunchedEffect(Unit) { vm.load() }

    AppBottomSheet(onClose = onClose, maxHeightFraction = 0.8f) {
        // Header
        Column(
            Modifier
                .fillMaxWidth()
                .padding(20.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Text("Seleziona Lavorazione", color = Car2Colors.text, fontSize = 20.sp, fontWeight = FontWeight.Bold, textAlign = TextAlign.Center)
            if (!jobTitle.isNullOrEmpty()) {
                Text("Commessa: $jobTitle", color = Car2Colors.textSecondary, fontSize = 14.sp,
                     textAlign = TextAlign.Center, modifier = Modifier.padding(top = 4.dp))
            }
        }
        HorizontalDivider(thickness = 1.dp, color = Car2Colors.border)

        // Lista lavorazioni
        if (vm.isLoading) {
            // The loading state takes priority, so a list left over from an earlier load stays
            // hidden while isLoading is true.
            Column(
                Modifier
                    .fillMaxWidth()
                    .padding(40.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                CircularProgressIndicator(
                    modifier = Modifier.size(36.dp),
                    color = Car2Colors.primary,
                )
                Text("Caricamento lavorazioni...", color = Car2Colors.textSecondary, fontSize = 14.sp,
                     modifier = Modifier.padding(top = 12.dp))
            }
        } else if (vm.workTypes.isEmpty()) {
            // This branch is reached only when loading has finished and workTypes is empty.
            Column(
                Modifier
                    .fillMaxWidth()
                    .padding(40.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                Icon(Icons.Outlined.ErrorOutline, null, Modifier.size(48.dp),
                     tint = Car2Colors.textSecondary)
                Text("Nessuna lavorazione disponibile", color = Car2Colors.textSecondary, fontSize = 16.sp,
                     textAlign = TextAlign.Center, modifier = Modifier.padding(top = 12.dp))
            }
        } else {
            // weight(1f, fill = false) lets the list use the leftover height without being
            // stretched to fill it. A short list shrinks to its content, and a long list scrolls
            // while the footer stays visible below it.
            LazyColumn(
                modifier = Modifier.weight(1f, fill = false),
                contentPadding = PaddingValues(16.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                // Rows are keyed by id so their identity stays stable when the list changes. Ids
                // must be unique, because LazyColumn rejects duplicate keys.
                items(vm.workTypes, key = { it.id }) { type ->
                    WorkTypeRow(
                        type = type,
                        isSelected = vm.selectedId == type.id,
                        onClick = { vm.selectedId = type.id },
                    )
                }
            }
        }

        // Footer
        Row(
            Modifier
                .fillMaxWidth()
                .padding(start = 16.dp, top = 4.dp, end = 16.dp, bottom = 24.dp),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.Top,
        ) {
            AppButton(
                text = "Annulla", onClick = onClose, modifier = Modifier.weight(1f),
                variant = ButtonVariant.Outline,
            )
            // The button is enabled only while selectedId is non-null, yet onClick still checks
            // it. If the selected id is no longer in workTypes, for example after a reload, the
            // tap does nothing.
            AppButton(
                text = "Inizia Lavoro",
                onClick = {
                    val id = vm.selectedId
                    if (id != null) {
                        val sel = vm.workTypes.find { it.id == id }
                        if (sel != null) onSelect(id, sel.name)
                    }
                },
                modifier = Modifier.weight(1f),
                enabled = vm.selectedId != null,
            )
        }
    }
}

/**
 * Draws one selectable entry with a radio-style marker and hands taps to onClick. All the
 * highlighting comes from isSelected.
 */
@Composable
private fun WorkTypeRow(type: WorkType, isSelected: Boolean, onClick: () -> Unit) {
    val shape = RoundedCornerShape(12.dp)
    // The 2.dp border is always drawn. When the row is not selected it uses the background colour,
    // so selecting a row changes only colours and never the row's size.
    Row(
        Modifier
            .fillMaxWidth()
            .clip(shape)
            .background(if (isSelected) Car2Colors.primary.hexAlpha(16) else Car2Colors.background)
            .border(2.dp, if (isSelected) Car2Colors.primary else Car2Colors.background, shape)
            .clickable(onClick = onClick)
            .padding(16.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Radio
        Box(
            Modifier
                .size(24.dp)
                .border(2.dp, if (isSelected) Car2Colors.primary else Car2Colors.textSecondary, CircleShape),
            contentAlignment = Alignment.Center,
        ) {
            // The filled inner dot, 12.dp inside the 24.dp ring, marks the selected row.
            if (isSelected) {
                Box(Modifier
                    .size(12.dp)
                    .clip(CircleShape)
                    .background(Car2Colors.primary))
            }
        }
        Column(Modifier
            .weight(1f)
            .padding(start = 12.dp)) {
            Text(type.name, color = if (isSelected) Car2Colors.primary else Car2Colors.text, fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
            // The description is skipped when null or empty and is cut to two lines with an
            // ellipsis.
            if (!type.description.isNullOrEmpty()) {
                Text(type.description, color = Car2Colors.textSecondary, fontSize = 13.sp,
                     maxLines = 2, overflow = TextOverflow.Ellipsis, modifier = Modifier.padding(top = 2.dp))
            }
        }
        // The trailing check icon appears only on the selected row and takes no space otherwise.
        if (isSelected) {
            Icon(Icons.Filled.CheckCircle, null, Modifier.size(24.dp), tint = Car2Colors.primary)
        }
    }
}

package it.draroza.car2.feature.lavoro

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import it.draroza.car2.core.model.Material

/**
 * Lazy list item content: one selectable catalog row per material, highlighted
 * when its id matches the selected material.
 */
class MaterialListItem(
    private val items: List<Material>,
    private val selected: MutableState<Material?>,
) {
    @Composable
    operator fun LazyItemScope.invoke(index: Int) {
        // Index must lie within items.
        val item = items[index]
        SelectableCatalogRow(
            selected = selected.value?.id == item.id,
            onClick = remember(item) { SelectMaterialAction(item, selected) },
            content = { MaterialRowLabel(item)(it) },
        )
    }
}

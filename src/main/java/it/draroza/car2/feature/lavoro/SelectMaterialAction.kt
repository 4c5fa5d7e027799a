package it.draroza.car2.feature.lavoro

import androidx.compose.runtime.MutableState
import it.draroza.car2.core.model.Material

/**
 * Row tap handler for [MaterialListItem]: makes [item] the selected material.
 */
internal class SelectMaterialAction(
    private val item: Material,
    private val selected: MutableState<Material?>,
) : () -> Unit {
    /**
     * Stores the whole material, so tapping the row that is already selected just writes the same
     * value again.
     */
    override fun invoke() {
        selected.value = item
    }
}

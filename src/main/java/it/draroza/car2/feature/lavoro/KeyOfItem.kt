package it.draroza.car2.feature.lavoro

import it.draroza.car2.core.model.Material

/**
 * Maps a list index to the key of the material at that index.
 */
internal class KeyOfItem(
    private val key: (Material) -> Any,
    private val items: List<Material>,
) : (Int) -> Any? {
    /**
     * Index must lie within items. The keys it returns must be unique across the list.
     */
    override fun invoke(index: Int) = key(items[index])
}

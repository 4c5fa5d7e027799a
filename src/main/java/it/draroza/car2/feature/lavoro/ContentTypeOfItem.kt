/*
 * Adapts a per-material content-type lambda into an index-based lookup over items.
 */
package it.draroza.car2.feature.lavoro

import it.draroza.car2.core.model.Material

internal class ContentTypeOfItem(
    private val contentType: (Material) -> Any?,
    private val items: List<Material>,
) : (Int) -> Any? {
    override fun invoke(index: Int) = contentType(items[index])
}

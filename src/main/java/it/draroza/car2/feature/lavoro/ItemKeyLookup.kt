/*
 * Maps a list index to the key of the service at that position.
 */
package it.draroza.car2.feature.lavoro

import it.draroza.car2.core.model.Service

internal class ItemKeyLookup(
    private val key: (Service) -> Any,
    private val items: List<Service>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}

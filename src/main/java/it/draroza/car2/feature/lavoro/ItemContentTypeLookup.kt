/*
 * Turns a per-service content-type function into an index lookup over the list; out-of-range
 * indexes throw.
 */
package it.draroza.car2.feature.lavoro

import it.draroza.car2.core.model.Service

internal class ItemContentTypeLookup(
    private val contentType: (Service) -> Any?,
    private val items: List<Service>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}

/*
 * Adapts a per-job key function to an index lookup, returning the key of items[index].
 */
package it.draroza.car2.feature.commesse

import it.draroza.car2.core.model.Job

// Chiave dell'elemento in posizione index.
class JobListItemKey(private val key: (Job) -> Any, private val items: List<Job>) :
    (Int) -> Any {
    override operator fun invoke(index: Int): Any = key(items[index])
}

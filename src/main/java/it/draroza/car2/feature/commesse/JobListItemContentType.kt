package it.draroza.car2.feature.commesse

import it.draroza.car2.core.model.Job

// Tipo di contenuto dell'elemento in posizione index.
class JobListItemContentType(private val contentType: (Job) -> Any?, private val items: List<Job>) :
    (Int) -> Any? {
    /**
     * Same index lookup as the key; a null result passes through.
     */
    override operator fun invoke(index: Int): Any? = contentType(items[index])
}

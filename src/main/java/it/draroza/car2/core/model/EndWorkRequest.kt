package it.draroza.car2.core.model

import kotlinx.serialization.Serializable

/** Corpo della richiesta di fine lavoro. */
@Serializable
data class EndWorkRequest(
    val notes: String? = null,
)

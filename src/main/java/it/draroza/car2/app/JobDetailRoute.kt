package it.draroza.car2.app

import kotlinx.serialization.Serializable

/**
 * Route type-safe della navigazione verso il dettaglio di un lavoro (classe `@Serializable`).
 */
@Serializable
data class JobDetailRoute(val jobId: Int)

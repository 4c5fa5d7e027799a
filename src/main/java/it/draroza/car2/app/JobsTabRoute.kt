package it.draroza.car2.app

import kotlinx.serialization.Serializable

/**
 * Route type-safe della navigazione (oggetto `@Serializable`).
 */
@Serializable
data object JobsTabRoute

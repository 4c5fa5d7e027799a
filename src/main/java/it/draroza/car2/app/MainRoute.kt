package it.draroza.car2.app

import kotlinx.serialization.Serializable

/** Schermata principale. */
@Serializable
data object MainRoute

package it.draroza.car2.app

import kotlinx.serialization.Serializable

/** Tab "Riepilogo". */
@Serializable
data object SummaryTabRoute

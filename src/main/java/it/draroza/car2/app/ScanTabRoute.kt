package it.draroza.car2.app

import kotlinx.serialization.Serializable

/** Tab "Scansiona". */
@Serializable
data object ScanTabRoute

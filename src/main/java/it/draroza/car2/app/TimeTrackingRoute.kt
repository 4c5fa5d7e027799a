package it.draroza.car2.app

import kotlinx.serialization.Serializable

/** Tracciamento del tempo su una commessa. */
@Serializable
data class TimeTrackingRoute(
    val jobId: Int,
    val jobTitle: String,
)

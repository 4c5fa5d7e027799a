package it.draroza.car2.feature.commesse

/**
 * Sealed, so an exhaustive when over these events must handle every case.
 */
sealed interface JobDetailEvent {
    data object GoBack : JobDetailEvent

    /** Apre il tracking orario su questa commessa. */
    data class OpenTimeTracking(val jobId: Int, val jobTitle: String) : JobDetailEvent
}

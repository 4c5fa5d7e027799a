/*
 * Job list events; the only case carries a job's id and title.
 */
package it.draroza.car2.feature.commesse

sealed interface JobListEvent {
    data class OpenTimeTracking(val jobId: Int, val jobTitle: String) : JobListEvent
}

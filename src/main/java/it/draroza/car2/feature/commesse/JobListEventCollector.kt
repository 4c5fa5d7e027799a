/*
 * Forwards each OpenTimeTracking event's job id and title to the callback; the sealed interface
 * has one case, so this when covers every event.
 */
package it.draroza.car2.feature.commesse

import kotlinx.coroutines.flow.FlowCollector

// Raccoglie gli eventi JobListEvent emessi dal view model.
internal class JobListEventCollector(
    private val onOpenTimeTracking: (Int, String) -> Unit
) : FlowCollector<JobListEvent> {
    override suspend fun emit(value: JobListEvent) {
        when (value) {
            is JobListEvent.OpenTimeTracking -> onOpenTimeTracking(value.jobId, value.jobTitle)
        }
    }

}

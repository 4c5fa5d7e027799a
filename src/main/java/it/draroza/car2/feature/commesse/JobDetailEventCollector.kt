/*
 * Turns each JobDetailEvent into navigation: OpenTimeTracking passes the job's id and title to the
 * callback, and GoBack triggers the back dispatcher.
 */
package it.draroza.car2.feature.commesse

import androidx.activity.OnBackPressedDispatcher
import kotlinx.coroutines.flow.FlowCollector

internal class JobDetailEventCollector(
    private val onOpenTimeTracking: (Int, String) -> Unit,
    private val backDispatcher: OnBackPressedDispatcher?
) : FlowCollector<JobDetailEvent> {
    override suspend fun emit(value: JobDetailEvent) {
        when (value) {
            is JobDetailEvent.OpenTimeTracking -> onOpenTimeTracking(value.jobId, value.jobTitle)
            // With a null dispatcher, GoBack does nothing.
            JobDetailEvent.GoBack -> backDispatcher?.onBackPressed()
        }
    }

}

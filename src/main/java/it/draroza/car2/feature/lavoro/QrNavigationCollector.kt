/*
 * Receives QrNavigation values from a flow and calls the matching callback, reading each lambda
 * from State at emit time so the latest callback runs.
 */
package it.draroza.car2.feature.lavoro

import androidx.compose.runtime.State
import kotlinx.coroutines.flow.FlowCollector

internal class QrNavigationCollector(
    private val openTimeTrackingDelegate: State<(Int, String) -> Unit>,
    private val openJobDetailDelegate: State<(Int) -> Unit>
) : FlowCollector<QrNavigation> {
    override suspend fun emit(value: QrNavigation) {
        // Exhaustive over the sealed interface, so a new subtype needs a branch.
        when (value) {
            is QrNavigation.TimeTracking -> {
                openTimeTrackingDelegate.value(value.jobId, value.jobTitle)
            }
            is QrNavigation.JobDetail -> {
                openJobDetailDelegate.value(value.jobId)
            }
        }
    }
}

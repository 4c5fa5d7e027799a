/*
 * Renders the job at a list index as a JobCard, passing the shared active time entry, per-job busy
 * flags from the view model and remembered action lambdas.
 */
package it.draroza.car2.feature.commesse

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import it.draroza.car2.core.model.Job
import it.draroza.car2.core.model.TimeEntry

// Contenuto di ogni elemento della lista: una JobCard per commessa.
class JobListItemContent(
    private val items: List<Job>,
    private val vm: JobListViewModel,
    private val onOpenJobDetail: (Int) -> Unit,
    private val onOpenTimeTracking: (Int, String) -> Unit,
    private val activeSession: State<TimeEntry?>
) {
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        index: Int
    ) {
        // index must lie within items, otherwise the lookup throws.
        val job = items[index]
        val activeEntry = activeSession.value
        JobCard(
            job = job,
            entry = activeEntry,
            isEnrolling = vm.enrollingJobId == job.id,
            isStarting = vm.startingJobId == job.id,
            onOpenDetail = remember(onOpenJobDetail, job) { { onOpenJobDetail(job.id) } },
            onOpenTimer = remember(onOpenTimeTracking, job) { { onOpenTimeTracking(job.id, job.title) } },
            onStartWork = remember(vm, job) { { vm.startWork(job) } },
            onUnenroll = remember(vm, job) { { vm.confirmUnenroll(job) } },
            onEnroll = remember(vm, job) { { vm.enroll(job) } }
        )
    }

}

/*
 * Renders the list's empty-state row by handing EmptyState the view model's current error message
 * and a fetchJobs reference.
 */
package it.draroza.car2.feature.commesse

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

// Elemento della lista mostrato quando non ci sono commesse.
internal class JobListEmptyStateItem(private val vm: JobListViewModel) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        val errorMessage = vm.errorMessage
        // Remembered per view model so recomposition reuses one reference.
        val fetchJobs = remember(vm) { vm::fetchJobs }
        EmptyState(errorMessage, fetchJobs)
    }
}

/*
 * Shows the user's jobs as a searchable list that can be pulled to refresh, with an empty or error
 * state, a work-type sheet and alerts. JobListViewModel is built from the app container's job
 * repository, time repository and active-session store. The screen reads the view model's state
 * fields and sends every card action back to its methods. The active session is collected on its
 * own, so the card of the job being timed is highlighted and its buttons switch to opening the
 * timer. Time tracking opens either from a card tap or from a one-shot OpenTimeTracking event sent
 * by the view model.
 */
package it.draroza.car2.feature.commesse

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PauseCircle
import androidx.compose.material.icons.filled.PlayCircle
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import it.draroza.car2.app.LocalAppContainer
import it.draroza.car2.core.model.Job
import it.draroza.car2.core.model.TimeEntry
import it.draroza.car2.core.util.Formatters
import it.draroza.car2.feature.lavoro.WorkTypeSheet
import it.draroza.car2.ui.components.AlertHost
import it.draroza.car2.ui.components.AppButton
import it.draroza.car2.ui.components.AppCard
import it.draroza.car2.ui.components.ButtonVariant
import it.draroza.car2.ui.components.LoadingSpinner
import it.draroza.car2.ui.components.ProgressBar
import it.draroza.car2.ui.theme.Car2Colors

@Composable
fun JobListScreen(
    onOpenJobDetail: (jobId: Int) -> Unit,
    onOpenTimeTracking: (jobId: Int, title: String) -> Unit,
) {
    val container = LocalAppContainer.current
    // The factory runs only when the ViewModelStore holds no JobListViewModel yet. Later
    // recompositions reuse that instance, so the container is read only when the view model is
    // first created.
    val vm: JobListViewModel = viewModel(factory = viewModelFactory {
        initializer { JobListViewModel(container.jobRepository, container.timeRepository, container.activeSessionStore) }
    })
    // collectAsStateWithLifecycle stops collecting while the lifecycle is below STARTED and
    // resumes afterwards.
    val activeSession by container.activeSessionStore.activeSession.collectAsStateWithLifecycle()

    // Keyed on Unit, so onVisible runs each time this screen enters composition, not on every
    // recomposition.
    LaunchedEffect(Unit) { vm.onVisible() }
    // Keyed on vm, so collection restarts only for a different view model instance. Events reach
    // the navigation callback only while this screen is composed.
    LaunchedEffect(vm) {
        vm.events.collect { event -> when (event) {
            is JobListEvent.OpenTimeTracking -> onOpenTimeTracking(event.jobId, event.jobTitle)
        } }
    }

    // While loading, the spinner replaces the whole column, search field included. The work-type
    // sheet and the alert host below stay outside this branch.
    if (vm.isLoading) {
        LoadingSpinner(message = "Caricamento commesse...", showBackground = true)
    } else {
        Column(Modifier.fillMaxSize().background(Car2Colors.background)) {
            // Each keystroke is written straight into vm.searchQuery. filteredJobs is read again
            // below, so the list follows the query as the user types.
            CommesseTextField(
                value = vm.searchQuery, onValueChange = { vm.searchQuery = it },
                placeholder = "Cerca commesse...",
                modifier = Modifier.fillMaxWidth().padding(16.dp, 16.dp, 16.dp, 8.dp),
                cornerRadius = 12.dp,
                backgroundColor = Car2Colors.card,
            )
            // The indicator is driven by vm.refreshing, and a pull calls refresh.
            PullToRefreshBox(isRefreshing = vm.refreshing, onRefresh = vm::refresh,
                modifier = Modifier.fillMaxSize()) {
                val filtered = vm.filteredJobs
                LazyColumn(
                    modifier = Modifier.fillMaxSize(),
                    contentPadding = PaddingValues(16.dp, 8.dp, 16.dp, 16.dp),
                ) {
                    // The empty item appears both when there are no jobs and when the search
                    // filters every job out. A non-null errorMessage takes the place of the
                    // default text.
                    if (filtered.isEmpty()) {
                        item {
                            // Retry calls fetchJobs() rather than refresh(), so it does not drive the
                            // pull-to-refresh indicator.
                            EmptyState(vm.errorMessage) { vm.fetchJobs() }
                        }
                    }
                    // Keying by job.id keeps each item's state tied to its job when the list
                    // changes. Lazy list keys must be unique, so two jobs with the same id are not
                    // allowed.
                    items(filtered, key = { it.id }) { job ->
                        val entry = activeSession?.takeIf { it.jobId == job.id }
                        JobCard(
                            job = job, entry = entry,
                            isEnrolling = vm.enrollingJobId == job.id,
                            isStarting = vm.startingJobId == job.id,
                            onOpenDetail = { onOpenJobDetail(job.id) },
                            onOpenTimer = { onOpenTimeTracking(job.id, job.title) },
                            onStartWork = { vm.startWork(job) },
                            onUnenroll = { vm.confirmUnenroll(job) },
                            onEnroll = { vm.enroll(job) },
                        )
                    }
                }
            }
        }
    }

    // The sheet is composed whenever workTypeJob is non-null. The second argument of the selection
    // callback is ignored.
    vm.workTypeJob?.let { job ->
        WorkTypeSheet(
            onClose = vm::closeWorkTypeSheet,
            onSelect = { workType, _ -> vm.onWorkTypeSelected(workType) },
            jobTitle = job.title,
        )
    }

    // Composed whether or not the list is loading, so alerts can show over the spinner as well.
    AlertHost(controller = vm.alerts)
}

/**
 * Renders one job: an optional "working here" banner, a tappable summary that opens the detail,
 * and one action row. The action row depends on the active session first and on enrollment second.
 */
@Composable
internal fun JobCard(
    job: Job,
    entry: TimeEntry?,
    isEnrolling: Boolean,
    isStarting: Boolean,
    onOpenDetail: () -> Unit,
    onOpenTimer: () -> Unit,
    onStartWork: () -> Unit,
    onUnenroll: () -> Unit,
    onEnroll: () -> Unit,
) {
    val estimated = job.estimatedHours
    val worked = job.totalWorkedHours ?: 0.0
    // The percentage is capped at 100. With 3 worked and 8 estimated it is 37.5; with 12 worked
    // and 8 estimated, 150 is clamped to 100. An estimate of zero or less gives 0, which avoids
    // dividing by zero.
    val progress = if (estimated > 0) minOf(100.0, (worked / estimated) * 100) else 0.0
    val clientName = firstNonEmpty(job.clientName, job.client?.fullName, fallback = "Cliente")
    // The jobId is checked again here, so a card handed another job's entry is not shown as
    // active.
    val isActive = entry != null && entry.jobId == job.id
    // A null isOnBreak counts as not on break.
    val onBreak = isActive && entry?.isOnBreak == true

    AppCard(
        modifier = Modifier.fillMaxWidth().padding(bottom = 12.dp)
            .then(if (isActive) Modifier.border(2.dp, Car2Colors.success, RoundedCornerShape(12.dp)) else Modifier),
    ) {
        if (isActive) {
            Row(
                Modifier.fillMaxWidth().padding(bottom = 12.dp).clip(RoundedCornerShape(8.dp))
                    .background(Car2Colors.success).padding(10.dp, 6.dp),
                horizontalArrangement = Arrangement.spacedBy(6.dp, Alignment.CenterHorizontally),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Icon(if (onBreak) Icons.Filled.PauseCircle else Icons.Filled.PlayCircle, null,
                    Modifier.size(16.dp), tint = Color.White)
                Text(if (onBreak) "IN PAUSA SU QUESTA COMMESSA" else "STAI LAVORANDO QUI",
                    color = Color.White, fontSize = 12.sp, fontWeight = FontWeight.Bold, letterSpacing = 0.5.sp)
            }
        }
        // Only this column opens the detail. The action buttons sit outside it, so tapping them
        // does not also open the detail.
        Column(Modifier.fillMaxWidth().clickable { onOpenDetail() }) {
            Row(Modifier.fillMaxWidth().padding(bottom = 8.dp), verticalAlignment = Alignment.Top) {
                Column(Modifier.weight(1f).padding(end = 8.dp)) {
                    Text(job.title, color = Car2Colors.text, fontSize = 16.sp, fontWeight = FontWeight.SemiBold,
                        maxLines = 1, overflow = TextOverflow.Ellipsis)
                    Text(job.jobCode, color = Car2Colors.primary, fontSize = 12.sp, modifier = Modifier.padding(top = 2.dp))
                }
                StatusBadge(job.status)
            }
            Text(clientName, color = Car2Colors.textSecondary, fontSize = 14.sp, modifier = Modifier.padding(bottom = 4.dp))
            val ops = job.assignedOperators.orEmpty()
            if (ops.isNotEmpty()) {
                Text("Operatori: ${ops.joinToString(", ")}", color = Car2Colors.textSecondary, fontSize = 12.sp,
                    modifier = Modifier.padding(bottom = 8.dp))
            }
            // With no positive estimate there is no progress bar at all, not an empty one.
            if (estimated > 0) {
                ProgressBar(
                    progress = progress.toFloat(), modifier = Modifier.padding(top = 8.dp),
                    label = "${Formatters.toFixed(worked, 1)} / ${Formatters.jsNumber(estimated)}h",
                )
            }
        }
        Column(Modifier.padding(top = 12.dp)) {
            HorizontalDivider(thickness = 1.dp, color = Car2Colors.border)
            Box(Modifier.padding(top = 12.dp)) {
                // Branch order matters: an active session wins over enrollment. A null or false
                // isEnrolled falls through to the enroll button. Only one of "Rimuovi" and
                // "Iscriviti" shows at a time, so both can use isEnrolling for their spinner.
                when {
                    entry != null && isActive -> AppButton(
                        text = "Vai al Timer", onClick = onOpenTimer, variant = ButtonVariant.Success,
                        modifier = Modifier.fillMaxWidth())
                    job.isEnrolled == true -> Row(
                        horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                        // Weights 2 and 1 give the start button two thirds of the row.
                        AppButton(text = "Inizia Lavoro", onClick = onStartWork, variant = ButtonVariant.Success,
                            loading = isStarting, modifier = Modifier.weight(2f))
                        AppButton(text = "Rimuovi", onClick = onUnenroll, variant = ButtonVariant.Outline,
                            loading = isEnrolling, modifier = Modifier.weight(1f))
                    }
                    else -> AppButton(text = "Iscriviti", onClick = onEnroll, variant = ButtonVariant.Primary,
                        loading = isEnrolling, modifier = Modifier.fillMaxWidth())
                }
            }
        }
    }
}

/**
 * With an error, the message is shown in the danger colour at medium weight; otherwise a neutral
 * default is shown. The "Aggiorna" text works as the retry button in both cases.
 */
@Composable
internal fun EmptyState(error: String?, onRetry: () -> Unit) {
    Column(
        Modifier.fillMaxWidth().padding(vertical = 32.dp), horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text(
            error ?: "Nessuna commessa disponibile", color = if (error != null) Car2Colors.danger else Car2Colors.textSecondary,
            fontSize = 16.sp, fontWeight = if (error != null) FontWeight.Medium else FontWeight.Normal,
            textAlign = TextAlign.Center, modifier = Modifier.padding(horizontal = 16.dp),
        )
        Text(
            "Aggiorna", color = Color.White, fontWeight = FontWeight.SemiBold,
            modifier = Modifier.padding(top = 16.dp).clip(RoundedCornerShape(8.dp))
                .background(Car2Colors.primary).clickable { onRetry() }.padding(24.dp, 12.dp),
        )
    }
}

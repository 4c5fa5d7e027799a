/*
 * Holds the home screen state as Compose state: the active time session, the job list, flags for
 * initial loading and manual refresh, and the session action currently running. Every load goes
 * through fetchData, which fetches the session and the jobs in parallel. It runs on init, on
 * refresh, on each onVisible call after the first, and after every pause, resume or stop.
 * actionInProgress lets only one session action run at a time. Stop and logout first ask for
 * confirmation through the shared alert controller.
 */
package it.draroza.car2.feature.lavoro

import android.util.Log
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import it.draroza.car2.core.auth.ActiveSessionStore
import it.draroza.car2.core.auth.AuthRepository
import it.draroza.car2.core.data.JobRepository
import it.draroza.car2.core.data.TimeRepository
import it.draroza.car2.core.model.Job
import it.draroza.car2.core.model.JobStatus
import it.draroza.car2.core.model.SessionStatus
import it.draroza.car2.core.model.TimeEntry
import it.draroza.car2.core.network.userMessage
import it.draroza.car2.core.util.Formatters
import it.draroza.car2.ui.components.AlertButton
import it.draroza.car2.ui.components.AlertButtonStyle
import it.draroza.car2.ui.components.AlertController
import java.time.Instant
import java.util.concurrent.CancellationException
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch

class HomeViewModel(
    private val timeRepository: TimeRepository,
    private val jobRepository: JobRepository,
    private val activeSessionStore: ActiveSessionStore,
    private val authRepository: AuthRepository,
) : ViewModel() {

    /**
     * Null means there is no open session, and onPauseResume and onStop then return without doing
     * anything.
     */
    var activeSession by mutableStateOf<TimeEntry?>(null)
        private set
    var jobs by mutableStateOf<List<Job>>(emptyList())
        private set

    /**
     * Starts true so the screen shows loading until the first fetchData finishes, whether it
     * succeeds or fails.
     */
    var isLoading by mutableStateOf(true)
        private set
    var refreshing by mutableStateOf(false)
        private set
    /**
     * Non-null while a pause, resume or stop call runs, and it also acts as a lock: both entry
     * points return early while it is set.
     */
    var actionInProgress by mutableStateOf<HomeAction?>(null)
        private set

    val alerts = AlertController()

    // The first visibility event comes right after the initial load in init, so it is skipped.
    private var skipNextVisible = true

    private companion object {
        const val TAG = "HomeScreen"
    }

    init {
        viewModelScope.launch { fetchData() }
    }

    /**
     * Both requests run concurrently inside coroutineScope, and state is assigned only after both
     * succeed, so a failure in either keeps the old session and jobs. Cancellation is rethrown so
     * the coroutine can stop, while other errors are only logged. The finally block clears both
     * loading flags in every case.
     */
    private suspend fun fetchData() {
        try {
            coroutineScope {
                val sessionDeferred = async { timeRepository.getActiveSession() }
                val jobsDeferred = async { jobRepository.getJobs() }
                val session = sessionDeferred.await()
                val jobList = jobsDeferred.await()
                activeSession = session
                jobs = jobList
            }
        } catch (ce: CancellationException) {
            throw ce
        } catch (e: Exception) {
            Log.e(TAG, "Errore caricamento Home: ${e.message}")
        } finally {
            isLoading = false
            refreshing = false
        }
    }

    fun onRefresh() {
        // Set before launching so the indicator shows at once; the finally block in fetchData
        // clears it.
        refreshing = true
        viewModelScope.launch { fetchData() }
    }

    fun onVisible() {
        if (skipNextVisible) {
            skipNextVisible = false
            return
        }
        viewModelScope.launch { fetchData() }
    }

    fun onLogout() {
        alerts.show(
            title = "Logout",
            message = "Sei sicuro di voler uscire?",
            buttons = listOf(
                AlertButton("Annulla", AlertButtonStyle.Cancel),
                AlertButton("Esci", AlertButtonStyle.Destructive) {
                    viewModelScope.launch { authRepository.logout() }
                },
            ),
        )
    }

    fun onPauseResume() {
        val current = activeSession ?: return
        if (actionInProgress != null) return
        // Only WORKING counts as pausing, and any other status ends a break. For example, status
        // WORKING sets Pause and calls startBreak.
        val pausing = current.status == SessionStatus.WORKING
        actionInProgress = if (pausing) HomeAction.Pause else HomeAction.Resume
        viewModelScope.launch {
            try {
                if (pausing) timeRepository.startBreak() else timeRepository.endBreak()
                // fetchData catches its own errors, so a reload that fails after a successful
                // action shows no alert.
                fetchData()
                activeSessionStore.refresh()
            } catch (ce: CancellationException) {
                throw ce
            } catch (e: Exception) {
                alerts.show("Errore", e.userMessage("Operazione non riuscita"))
            } finally {
                actionInProgress = null
            }
        }
    }

    fun onStop() {
        val current = activeSession ?: return
        if (actionInProgress != null) return
        // Falls back to a generic label when the job or its title is null or empty.
        val title = current.job?.title?.takeIf { it.isNotEmpty() } ?: "questa commessa"
        alerts.show(
            title = "Termina sessione",
            message = "Sei sicuro di voler terminare la sessione su \"$title\"?",
            buttons = listOf(
                AlertButton("Annulla", AlertButtonStyle.Cancel),
                AlertButton("Termina", AlertButtonStyle.Destructive) { performStop() },
            ),
        )
    }

    /**
     * Reached only from the confirmation button and does not recheck actionInProgress, so the
     * guard in onStop applied when the dialog opened.
     */
    private fun performStop() {
        actionInProgress = HomeAction.Stop
        viewModelScope.launch {
            try {
                timeRepository.endWork()
                fetchData()
                activeSessionStore.refresh()
            } catch (ce: CancellationException) {
                throw ce
            } catch (e: Exception) {
                alerts.show("Errore", e.userMessage("Impossibile fermare la sessione"))
            } finally {
                actionInProgress = null
            }
        }
    }

    /**
     * Newest first. Jobs whose createdAt does not parse sort as EPOCH and fall to the end, and at
     * most five are kept.
     */
    fun inProgressJobs(): List<Job> = jobs
        .filter { it.status == JobStatus.IN_PROGRESS }
        .sortedByDescending { Formatters.parseDate(it.createdAt) ?: Instant.EPOCH }
        .take(5)
}

/*
 * Backs a job list screen: it loads jobs from a repository when created and on refresh, filters
 * them by a search text, and runs the enroll, unenroll and start-work actions. Compose state
 * fields hold the list, the loading flags, the error text and which job is busy, so the UI
 * recomposes as coroutines in viewModelScope update them. Starting work takes two steps: startWork
 * checks the active session, then either sets workTypeJob to open a sheet, emits OpenTimeTracking
 * on events, or shows an alert. onWorkTypeSelected then starts the session and emits the same
 * event. Failures become alerts or errorMessage, while cancellation is rethrown.
 */
package it.draroza.car2.feature.commesse

import android.util.Log
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import it.draroza.car2.core.auth.ActiveSessionStore
import it.draroza.car2.core.data.JobRepository
import it.draroza.car2.core.data.TimeRepository
import it.draroza.car2.core.model.Job
import it.draroza.car2.core.network.ApiException
import it.draroza.car2.core.network.httpStatus
import it.draroza.car2.core.network.userMessage
import it.draroza.car2.ui.components.AlertButton
import it.draroza.car2.ui.components.AlertButtonStyle
import it.draroza.car2.ui.components.AlertController
import java.util.concurrent.CancellationException
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.receiveAsFlow
import kotlinx.coroutines.launch

class JobListViewModel(
    private val jobRepository: JobRepository,
    private val timeRepository: TimeRepository,
    private val activeSessionStore: ActiveSessionStore,
) : ViewModel() {

    var jobs: List<Job> by mutableStateOf(emptyList())
        private set
    /**
     * Starts true and only the finally block in fetchJobs clears it, so the first load shows the
     * loading state; later fetches never set it back to true.
     */
    var isLoading: Boolean by mutableStateOf(true)
        private set
    var refreshing: Boolean by mutableStateOf(false)
        private set
    var errorMessage: String? by mutableStateOf(null)
        private set
    var searchQuery: String by mutableStateOf("")
    /**
     * Id of the job whose enroll or unenroll call is running, shared by both actions and reset to
     * null when the call ends either way.
     */
    var enrollingJobId: Int? by mutableStateOf(null)
        private set
    /**
     * Id of the job being checked or started by startWork or onWorkTypeSelected, cleared in their
     * finally blocks.
     */
    var startingJobId: Int? by mutableStateOf(null)
        private set

    /** Commessa in attesa che l'utente scelga il tipo di lavoro; null = nessun bottom sheet aperto. */
    var workTypeJob: Job? by mutableStateOf(null)
        private set

    val alerts = AlertController()

    /**
     * With a buffered channel, send does not suspend while the buffer has room; receiveAsFlow
     * hands each event to one collector only and does not replay it.
     */
    private val _events = Channel<JobListEvent>(capacity = Channel.BUFFERED)
    val events: Flow<JobListEvent> = _events.receiveAsFlow()

    /**
     * Recomputed on every read from searchQuery and jobs, both state, so a read during composition
     * tracks changes to either. For example, a query of "  ABC " becomes "abc" and matches a job
     * whose code is "xabc1"; a blank query returns the whole list.
     */
    val filteredJobs: List<Job>
        get() {
            val query = searchQuery.trim().lowercase()
            if (query.isEmpty()) return jobs
            return jobs.filter { job ->
                job.title.lowercase().contains(query) ||
                    job.jobCode.lowercase().contains(query) ||
                    (job.clientName?.lowercase()?.contains(query) == true) ||
                    (job.client?.fullName?.lowercase()?.contains(query) == true)
            }
        }

    init {
        fetchJobs()
    }

    fun fetchJobs() {
        // Clears the previous error before launching, while jobs keep their old value until the
        // call returns.
        errorMessage = null
        viewModelScope.launch {
            try {
                jobs = jobRepository.getJobs()
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                Log.e(TAG, "Errore caricamento commesse: ${e.message} (status ${e.httpStatus})")
                val serverMsg = (e as? ApiException)?.serverMessage?.takeIf { it.isNotEmpty() }
                // A 403 uses the server message if it is non-empty, otherwise a fixed text. A 401
                // always asks for a new login. Any other status, or none, uses the server message
                // or a generic text.
                errorMessage = when (e.httpStatus) {
                    403 -> "Accesso negato (403): ${serverMsg ?: "non hai i permessi per visualizzare le commesse"}"
                    401 -> "Sessione scaduta: effettua nuovamente il login"
                    else -> serverMsg ?: "Errore nel caricamento delle commesse"
                }
                // Empties the list on failure, so stale jobs are not shown beside the error.
                jobs = emptyList()
            } finally {
                isLoading = false
                refreshing = false
            }
        }
    }

    fun refresh() {
        // Set before fetchJobs so the refresh indicator stays on until the finally block of the
        // fetch resets it.
        refreshing = true
        fetchJobs()
    }

    /** Aggiorna in background la sessione attiva. */
    fun onVisible() {
        activeSessionStore.refreshAsync()
    }

    fun enroll(job: Job) {
        enrollingJobId = job.id
        viewModelScope.launch {
            try {
                jobRepository.enrollInJob(job.id)
                alerts.show("Successo", "Iscrizione alla commessa completata")
                // fetchJobs launches its own coroutine, so enrollingJobId is cleared without
                // waiting for the reload.
                fetchJobs()
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                alerts.show("Errore", e.userMessage("Errore durante l'iscrizione"))
            } finally {
                enrollingJobId = null
            }
        }
    }

    fun confirmUnenroll(job: Job) {
        alerts.show(
            title = "Rimuovi Iscrizione",
            message = "Vuoi rimuoverti dalla commessa \"${job.title}\"?",
            buttons = listOf(
                AlertButton("Annulla", AlertButtonStyle.Cancel),
                AlertButton("Rimuovi", AlertButtonStyle.Destructive) { unenroll(job) },
            ),
        )
    }

    private fun unenroll(job: Job) {
        enrollingJobId = job.id
        viewModelScope.launch {
            try {
                jobRepository.unenrollFromJob(job.id)
                alerts.show("Successo", "Iscrizione rimossa")
                fetchJobs()
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                alerts.show("Errore", e.userMessage("Errore durante la rimozione"))
            } finally {
                enrollingJobId = null
            }
        }
    }

    /**
     * Tap su Start: se non c'è una sessione attiva sceglie il tipo di lavoro (bottom sheet),
     * se c'è già una sessione sulla stessa commessa apre il tracciamento con il timer in corso,
     * altrimenti avvisa e non apre la commessa sbagliata.
     */
    fun startWork(job: Job) {
        startingJobId = job.id
        viewModelScope.launch {
            try {
                val active = timeRepository.getActiveSession()
                if (active == null) {
                    workTypeJob = job
                } else if (active.jobId == job.id) {
                    _events.send(JobListEvent.OpenTimeTracking(job.id, job.title))
                } else {
                    // Falls back to a generic label when the active session has no job or its
                    // title is empty.
                    val activeTitle = active.job?.title?.takeIf { it.isNotEmpty() } ?: "altra commessa"
                    alerts.show(
                        "Sessione Attiva",
                        "Hai già una sessione attiva su \"$activeTitle\". Termina prima quella sessione.",
                    )
                }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                alerts.show("Errore", e.userMessage("Impossibile verificare la sessione"))
            } finally {
                startingJobId = null
            }
        }
    }

    fun closeWorkTypeSheet() {
        workTypeJob = null
    }

    fun onWorkTypeSelected(workTypeId: Int) {
        // Does nothing if no sheet is pending, for example after closeWorkTypeSheet; clearing
        // workTypeJob first makes a repeated selection a no-op.
        val job = workTypeJob ?: return
        workTypeJob = null
        startingJobId = job.id
        viewModelScope.launch {
            try {
                timeRepository.startWork(job.id, workTypeId)
                // Runs after startWork and before the event is sent, so the session store is
                // refreshed before navigation; if it throws, the error alert is shown and no event
                // is sent.
                activeSessionStore.refresh()
                _events.send(JobListEvent.OpenTimeTracking(job.id, job.title))
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                alerts.show("Errore", e.userMessage("Impossibile iniziare il lavoro"))
            } finally {
                startingJobId = null
            }
        }
    }

    companion object {
        private const val TAG = "JobListViewModel"
    }
}

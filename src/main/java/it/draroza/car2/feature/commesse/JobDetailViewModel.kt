/*
 * Holds the state of one job's detail screen and runs its actions: loading, starting and ending a
 * work session, and deleting a photo. fetchData loads five things in parallel into Compose state:
 * the job, the caller's active session, and the job's time entries, material usage and service
 * usage. The UI reads this state, but only the ViewModel writes it. Messages to the user go
 * through the AlertController, and navigation requests go out as JobDetailEvent values on a
 * buffered channel exposed as a Flow. Ending work and deleting a photo both reload through
 * fetchData, and each new fetch cancels the previous one.
 */
package it.draroza.car2.feature.commesse

import android.util.Log
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import it.draroza.car2.app.AppContainer
import it.draroza.car2.core.model.MaterialUsage
import it.draroza.car2.core.model.ServiceUsage
import it.draroza.car2.core.model.TimeEntry
import it.draroza.car2.core.network.httpStatus
import it.draroza.car2.core.network.userMessage
import it.draroza.car2.ui.components.AlertButton
import it.draroza.car2.ui.components.AlertButtonStyle
import it.draroza.car2.ui.components.AlertController
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.receiveAsFlow
import kotlinx.coroutines.launch

class JobDetailViewModel(
    private val jobId: Int,
    private val container: AppContainer,
) : ViewModel() {

    /**
     * Read once at construction, so a later change in auth state does not change which operators'
     * entries the loads below ask for.
     */
    val isAdmin: Boolean = container.authRepository.state.value.isAdmin

    var job by mutableStateOf<it.draroza.car2.core.model.Job?>(null)
        private set
    var activeSession by mutableStateOf<TimeEntry?>(null)
        private set
    var timeEntries by mutableStateOf<List<TimeEntry>>(emptyList())
        private set
    var materialUsage by mutableStateOf<List<MaterialUsage>>(emptyList())
        private set
    var serviceUsage by mutableStateOf<List<ServiceUsage>>(emptyList())
        private set
    var refreshing by mutableStateOf(false)
        private set
    var isStarting by mutableStateOf(false)
        private set
    var showWorkTypeSelect by mutableStateOf(false)
        private set

    val alerts = AlertController()

    /**
     * receiveAsFlow hands each event to only one collector, so a navigation event is consumed once
     * rather than replayed.
     */
    private val _events = Channel<JobDetailEvent>(Channel.BUFFERED)
    val events: Flow<JobDetailEvent> = _events.receiveAsFlow()

    /**
     * Tracks the latest load so fetchData can cancel it, and so its finally block can tell whether
     * it is still the current one.
     */
    private var loadJob: Job? = null
    /**
     * Lets the first onVisible call pass without a reload, because init has already started one.
     */
    private var hasBeenVisible = false

    init { fetchData() }

    fun fetchData() {
        // Without this cancel, an older, slower response could overwrite the fields after a newer
        // one had already set them.
        loadJob?.cancel()
        loadJob = viewModelScope.launch {
            try {
                // If any async fails, coroutineScope cancels its siblings and rethrows into the
                // catch below. Fields already assigned keep their new values: if entries fails,
                // job and activeSession stay updated.
                coroutineScope {
                    val jobD = async { container.jobRepository.getJobById(jobId) }
                    val active = async { container.timeRepository.getActiveSession() }
                    val entries = async { container.timeRepository.getJobTimeEntries(jobId, allOperators = isAdmin) }
                    val mats = async { container.materialRepository.getJobMaterialUsage(jobId, allOperators = isAdmin) }
                    val svcs = async { container.servicesRepository.getJobServiceUsage(jobId, allOperators = isAdmin) }
                    job = jobD.await()
                    activeSession = active.await()
                    timeEntries = entries.await()
                    materialUsage = mats.await()
                    serviceUsage = svcs.await()
                }
            } catch (e: CancellationException) {
                // Rethrown so that cancellation by a newer fetchData or by the scope is not
                // reported to the user as a load error.
                throw e
            } catch (e: Exception) {
                Log.e(TAG, "Errore caricamento commessa $jobId: ${e.message} (status ${e.httpStatus})")
                // Captured when the error happens. If no job was ever loaded, pressing OK leaves
                // the screen; a failed refresh of an already loaded job keeps the user here.
                val noJob = job == null
                alerts.show(
                    title = "Errore",
                    message = "Impossibile caricare i dettagli della commessa",
                    buttons = listOf(
                        AlertButton(text = "OK") {
                            if (noJob) _events.trySend(JobDetailEvent.GoBack)
                        },
                    ),
                )
            } finally {
                // Solo il caricamento più recente chiude l'indicatore di refresh.
                if (loadJob === coroutineContext[Job]) refreshing = false
            }
        }
    }

    /**
     * Sets the flag before loading; only the finally block of the most recent load clears it.
     * Loads started from init or onVisible do not set it.
     */
    fun refresh() { refreshing = true; fetchData() }

    /**
     * Later calls reload only when a job is already present, so after a failed first load,
     * returning to the screen does not retry.
     */
    fun onVisible() {
        if (!hasBeenVisible) {
            hasBeenVisible = true
        } else if (job != null) {
            fetchData()
        }
    }

    /** Apre la selezione del tipo di lavoro, se non c'è già una sessione attiva. */
    fun requestStartWork() {
        // Relies on activeSession as of the last completed fetch, not on a fresh query.
        if (activeSession != null) {
            alerts.show(
                "Sessione Attiva",
                "Hai già una sessione attiva. Terminala prima di iniziarne una nuova.",
            )
            return
        }
        showWorkTypeSelect = true
    }

    fun closeWorkTypeSelect() { showWorkTypeSelect = false }

    /**
     * Iscrive alla commessa se necessario, avvia la sessione con il tipo di lavoro
     * scelto e apre la registrazione ore.
     */
    fun onWorkTypeSelected(workTypeId: Int) {
        showWorkTypeSelect = false
        isStarting = true
        // Taken before launching, so the event carries the title as it was at selection time, or
        // an empty string if no job is loaded.
        val jobTitle = job?.title ?: ""
        viewModelScope.launch {
            try {
                // The check also catches a null job, so enrollment is attempted whenever
                // enrollment status is unknown.
                if (job?.isEnrolled != true) {
                    try {
                        container.jobRepository.enrollInJob(jobId)
                    } catch (e: CancellationException) {
                        throw e
                    } catch (e: Exception) {
                        // Se già iscritto (400 / "già iscritto"), prosegui comunque.
                        val msg = e.userMessage("").lowercase()
                        val status = e.httpStatus
                        // Any 400 continues whatever the message. A 500 whose message contains
                        // "already enrolled" also continues. Any other failure goes to the outer
                        // catch and no session is started.
                        if (status != 400 && "già iscritto" !in msg && "already enrolled" !in msg) throw e
                    }
                }
                container.timeRepository.startWork(jobId, workTypeId = workTypeId)
                // Push immediato della nuova sessione alla topbar (feedback instantaneo).
                container.activeSessionStore.refresh()
                // Uses send, which suspends if the buffer is full, so this navigation event is not
                // dropped the way a failed trySend would drop it.
                _events.send(
                    JobDetailEvent.OpenTimeTracking(
                        jobId = jobId,
                        jobTitle = jobTitle,
                    )
                )
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                alerts.show(
                    title = "Errore",
                    message = e.userMessage("Impossibile iniziare il lavoro"),
                )
            } finally {
                // Runs on success, failure and cancellation, so the starting indicator cannot stay
                // on.
                isStarting = false
            }
        }
    }

    fun openTimeTracking() {
        // trySend does not suspend. If the buffer is full, the event is dropped without notice.
        _events.trySend(
            JobDetailEvent.OpenTimeTracking(
                jobId = jobId,
                jobTitle = job?.title ?: "",
            )
        )
    }

    /**
     * endWork runs only from the destructive button, never directly.
     */
    fun confirmEndWork() {
        alerts.show(
            title = "Termina Lavoro",
            message = "Vuoi terminare la sessione di lavoro attiva?",
            buttons = listOf(
                AlertButton(text = "Annulla", style = AlertButtonStyle.Cancel),
                AlertButton(text = "Termina", style = AlertButtonStyle.Destructive) { endWork() },
            ),
        )
    }

    private fun endWork() {
        viewModelScope.launch {
            try {
                container.timeRepository.endWork()
                container.activeSessionStore.refreshAsync()
                alerts.show("Successo", "Sessione di lavoro terminata")
                // Reloads so this screen's activeSession and timeEntries reflect the ended
                // session.
                fetchData()
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                alerts.show(
                    title = "Errore",
                    message = e.userMessage("Impossibile terminare il lavoro"),
                )
            }
        }
    }

    /**
     * The photo is removed only through the confirmation's Elimina button.
     */
    fun confirmDeletePhoto(photoId: Int) {
        alerts.show(
            title = "Elimina Foto",
            message = "Sei sicuro di voler eliminare questa foto?",
            buttons = listOf(
                AlertButton(text = "Annulla", style = AlertButtonStyle.Cancel),
                AlertButton(text = "Elimina", style = AlertButtonStyle.Destructive) { deletePhoto(photoId) },
            ),
        )
    }

    private fun deletePhoto(photoId: Int) {
        viewModelScope.launch {
            try {
                container.photoRepository.deletePhoto(photoId)
                alerts.show("Successo", "Foto eliminata")
                // Reloads after deletion so the removed photo no longer shows.
                fetchData()
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                alerts.show(
                    title = "Errore",
                    message = e.userMessage("Impossibile eliminare la foto"),
                )
            }
        }
    }

    private companion object {
        /**
         * Log tag used by the load error in fetchData.
         */
        const val TAG = "JobDetailViewModel"
    }
}

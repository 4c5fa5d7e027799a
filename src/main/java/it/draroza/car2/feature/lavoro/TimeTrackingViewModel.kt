package it.draroza.car2.feature.lavoro

import android.util.Log
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import it.draroza.car2.core.auth.ActiveSessionStore
import it.draroza.car2.core.data.TimeRepository
import it.draroza.car2.core.model.SessionStatus
import it.draroza.car2.core.model.TimeEntry
import it.draroza.car2.core.network.userMessage
import it.draroza.car2.ui.components.AlertButton
import it.draroza.car2.ui.components.AlertButtonStyle
import it.draroza.car2.ui.components.AlertController
import kotlinx.coroutines.launch
import java.util.concurrent.CancellationException

/**
 * Stato del tracciamento ore di un lavoro: fetch della sessione attiva,
 * refetch al ritorno in primo piano (saltando il primo), selezione del tipo
 * di lavoro, inizio/fine pausa e termine del lavoro con conferma. Stato
 * osservabile via Compose state; [alerts] tiene i messaggi (Termina Lavoro
 * con conferma, errori), [finished] scatta quando la sessione conclusa viene
 * confermata. [onVisible] va chiamato dalla screen a ogni ritorno in primo piano.
 */
class TimeTrackingViewModel(
    private val jobId: Int,
    private val timeRepository: TimeRepository,
    private val activeSessionStore: ActiveSessionStore,
) : ViewModel() {

    var session by mutableStateOf<TimeEntry?>(null)
        private set

    var status by mutableStateOf(TrackingStatus.Idle)
        private set

    var isLoading by mutableStateOf(true)
        private set

    var isActionLoading by mutableStateOf(false)
        private set

    var notes by mutableStateOf("")

    val alerts = AlertController()

    /** true dopo aver confermato l'alert "Sessione Terminata". */
    var finished by mutableStateOf(false)
        private set

    // La prima fetch all'ingresso è gestita dall'init: il `onVisible` della
    // prima composizione viene saltato per non raddoppiare la chiamata.
    private var skipNextVisible = true

    init {
        viewModelScope.launch { fetchSession() }
    }

    private suspend fun fetchSession() {
        try {
            val active = timeRepository.getActiveSession()
            // An active session on a different job counts as Idle for this screen.
            if (active != null && active.jobId == jobId) {
                session = active
                // Any server status other than "on_break" is shown as Working.
                status = if (active.status == SessionStatus.ON_BREAK) TrackingStatus.OnBreak else TrackingStatus.Working
            } else {
                session = null
                status = TrackingStatus.Idle
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            // A failed fetch keeps the previous session and status and shows no alert.
            Log.e(TAG, "Errore caricamento sessione: ${e.message}")
        } finally {
            // isLoading only ever goes from true to false, so later refetches run without the
            // loading state.
            isLoading = false
        }
    }

    /** Ritorno in primo piano → refetch, saltando la prima chiamata e durante un'azione in corso. */
    fun onVisible() {
        if (skipNextVisible) {
            skipNextVisible = false
            return
        }
        // A refetch that finished mid-action could overwrite the session or status the action just
        // set, so foreground refetches are dropped while an action runs.
        if (isActionLoading) return
        viewModelScope.launch { fetchSession() }
    }

    fun onWorkTypeSelected(workTypeId: Int) {
        isActionLoading = true
        viewModelScope.launch {
            try {
                session = timeRepository.startWork(jobId, workTypeId)
                status = TrackingStatus.Working
                activeSessionStore.refresh()
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                alerts.show("Errore", e.userMessage("Impossibile iniziare il lavoro"))
            } finally {
                isActionLoading = false
            }
        }
    }

    fun onStartBreak() {
        isActionLoading = true
        viewModelScope.launch {
            try {
                session = timeRepository.startBreak()
                status = TrackingStatus.OnBreak
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                alerts.show("Errore", e.userMessage("Impossibile iniziare la pausa"))
            } finally {
                isActionLoading = false
            }
        }
    }

    fun onEndBreak() {
        isActionLoading = true
        viewModelScope.launch {
            try {
                timeRepository.endBreak()
                // Refetch per sessione e status aggiornati.
                fetchSession()
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                alerts.show("Errore", e.userMessage("Impossibile terminare la pausa"))
            } finally {
                isActionLoading = false
            }
        }
    }

    /** "Termina Lavoro" → conferma (cancella / termina). */
    fun onEndWork() {
        alerts.show(
            title = "Termina Lavoro",
            message = "Sei sicuro di voler terminare la sessione di lavoro?",
            buttons = listOf(
                AlertButton("Annulla", AlertButtonStyle.Cancel),
                AlertButton("Termina", AlertButtonStyle.Destructive) { performEndWork() },
            ),
        )
    }

    private fun performEndWork() {
        // Set before launching so the UI and onVisible see the action as running immediately.
        isActionLoading = true
        viewModelScope.launch {
            try {
                // Blank or whitespace-only notes are sent as null, e.g. "  " becomes null and " ok
                // " becomes "ok".
                val trimmedNotes = notes.trim().ifEmpty { null }
                timeRepository.endWork(trimmedNotes)
                activeSessionStore.refresh()
                // finished becomes true only when OK is pressed, not when endWork returns.
                alerts.show(
                    title = "Sessione Terminata",
                    message = "Il lavoro è stato registrato.",
                    buttons = listOf(
                        AlertButton("OK") { finished = true },
                    ),
                )
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                alerts.show("Errore", e.userMessage("Impossibile terminare il lavoro"))
            } finally {
                isActionLoading = false
            }
        }
    }

    private companion object {
        const val TAG = "TimeTrackingScreen"
    }
}

/*
 * Turns a scanned or typed job code into a screen decision. handleScan looks up the job and the
 * current time session, then either sends a navigation event or shows an alert. The alert's button
 * callbacks lead back to scanning or open the work-type sheet. Choosing a work type in
 * onWorkTypeSelected enrolls in the job, starts work, refreshes the session store and navigates to
 * time tracking. isProcessing and lastScannedCode filter repeated camera callbacks, while the
 * Compose state fields expose the loading, scanning and sheet flags.
 */
package it.draroza.car2.feature.lavoro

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
import it.draroza.car2.ui.components.CameraPermission
import java.util.concurrent.CancellationException
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.receiveAsFlow
import kotlinx.coroutines.launch

class QRScannerViewModel(
    private val jobRepository: JobRepository,
    private val timeRepository: TimeRepository,
    private val activeSessionStore: ActiveSessionStore,
) : ViewModel() {

    var isLoading by mutableStateOf(false)
        private set
    var manualCode by mutableStateOf("")
    var isScanning by mutableStateOf(true)
        private set
    var permission by mutableStateOf<CameraPermission?>(null)
        private set
    var pendingJob by mutableStateOf<Job?>(null)
        private set
    var showWorkTypeSheet by mutableStateOf(false)
        private set

    val alerts = AlertController()

    /**
     * The buffered channel lets the coroutine's send and the alert callbacks' trySend queue events
     * without waiting for a collector. receiveAsFlow hands each event to a single collector only
     * once.
     */
    private val navChannel = Channel<QrNavigation>(Channel.BUFFERED)
    val navigation: Flow<QrNavigation> = navChannel.receiveAsFlow()

    /**
     * Holds the last accepted camera value so the same code read in later frames is dropped.
     * onFocus clears it so that code can be scanned again.
     */
    private var lastScannedCode: String? = null
    /**
     * Stays true after the lookup finishes until enableScanning or onBlur runs. Scanning therefore
     * stays paused while a result alert is open.
     */
    private var isProcessing = false

    fun updatePermission(value: CameraPermission) {
        permission = value
    }

    fun enableScanning() {
        isProcessing = false
        isScanning = true
    }

    /**
     * Differs from enableScanning by also forgetting the last code.
     */
    fun onFocus() {
        enableScanning()
        lastScannedCode = null
    }

    fun onBlur() {
        isScanning = false
        isProcessing = false
    }

    fun onCodeScanned(value: String) {
        // The busy and paused checks come before the duplicate check, so a rejected value is never
        // recorded as lastScannedCode.
        if (isProcessing || !isScanning || isLoading) return
        if (value.isEmpty()) return
        if (value == lastScannedCode) return

        isProcessing = true
        isScanning = false
        lastScannedCode = value
        handleScan(value)
    }

    fun onManualSearch() {
        val code = manualCode.trim()
        if (code.isEmpty()) {
            alerts.show("Errore", "Inserisci un codice commessa valido")
            return
        }
        handleScan(code)
    }

    private fun handleScan(qrContent: String) {
        // Catches whitespace-only camera values, since onCodeScanned rejects only empty strings.
        // Manual codes arrive already trimmed.
        if (qrContent.trim().isEmpty()) {
            alerts.show("Errore", "Codice commessa non valido")
            enableScanning()
            return
        }
        // The lookup uses the extracted code, while the raw content is kept for the not-found
        // message.
        val jobCode = extractJobCode(qrContent)
        Log.d(TAG, "QR: $qrContent -> codice $jobCode")
        isLoading = true
        viewModelScope.launch {
            try {
                val job = jobRepository.getJobByQRCode(jobCode)
                // Runs only after the job lookup succeeds. A failure in either call reaches the
                // generic catch below.
                val activeSession = timeRepository.getActiveSession()

                // The session is already on this job, so the confirmation is skipped and the
                // screen goes straight to time tracking.
                if (activeSession != null && activeSession.jobId == job.id) {
                    navChannel.send(QrNavigation.TimeTracking(job.id, job.title))
                    return@launch
                }

                // A session on another job only allows viewing details, not starting. The title
                // falls back to empty when the session has no job.
                if (activeSession != null) {
                    val jobTitle = activeSession.job?.title ?: ""
                    alerts.show(
                        "Sessione Attiva",
                        "Hai una sessione attiva sulla commessa " +
                            "\"$jobTitle\". Vuoi vedere i dettagli di questa commessa?",
                        listOf(
                            AlertButton("Annulla", AlertButtonStyle.Cancel) { enableScanning() },
                            AlertButton("Vedi Dettagli") { navChannel.trySend(QrNavigation.JobDetail(job.id)) },
                        ),
                    )
                    return@launch
                }

                alerts.show(
                    "Commessa Trovata",
                    "${job.title}\n\nVuoi iniziare a lavorare su questa commessa?",
                    listOf(
                        AlertButton("Annulla", AlertButtonStyle.Cancel) { enableScanning() },
                        AlertButton("Inizia Lavoro") {
                            // The job waits here until the sheet reports a selection or closes.
                            pendingJob = job
                            showWorkTypeSheet = true
                        },
                    ),
                )
            } catch (e: CancellationException) {
                // Rethrown before the generic catch so that cancelling viewModelScope never shows
                // an error alert.
                throw e
            } catch (e: Exception) {
                val msg = if (e.httpStatus == 404) {
                    // For example, an 80-character content is shown as its first 50 characters
                    // plus "...", which is 53 characters.
                    val preview = if (qrContent.length > 50) qrContent.take(50) + "..." else qrContent
                    "Commessa non trovata.\n\nCodice estratto: \"$jobCode\"\nQR originale: \"$preview\"\n\nVerifica che il QR sia corretto."
                } else {
                    e.userMessage("Errore durante la scansione")
                }
                alerts.show("Errore", msg, listOf(AlertButton("OK") { enableScanning() }))
            } finally {
                // Also runs on the return@launch paths, so loading is cleared after navigation or
                // an alert too.
                isLoading = false
            }
        }
    }

    fun onWorkTypeSheetClosed() {
        showWorkTypeSheet = false
        pendingJob = null
        enableScanning()
    }

    fun onWorkTypeSelected(workTypeId: Int) {
        // A selection with no parked job, for example after the sheet was closed, is ignored.
        val job = pendingJob ?: return
        // Cleared before the request starts, so a second selection returns at the guard above.
        showWorkTypeSheet = false
        pendingJob = null
        isLoading = true
        viewModelScope.launch {
            try {
                try {
                    jobRepository.enrollInJob(job.id)
                } catch (e: ApiException) {
                    // An "already enrolled/assigned" 400 is not an error here
                    val msg = (e.serverMessage ?: "").lowercase()
                    // For example, status 400 with a message containing "Iscritto" (lowercased
                    // here) counts as already enrolled, and startWork runs anyway. Any other
                    // status or message reaches the outer catch.
                    val alreadyEnrolled = e.status == 400 && ("iscritt" in msg || "assegnato" in msg)
                    if (!alreadyEnrolled) throw e
                }
                timeRepository.startWork(job.id, workTypeId)
                // Runs only after startWork succeeds and before the navigation event is sent.
                activeSessionStore.refresh()
                navChannel.send(QrNavigation.TimeTracking(job.id, job.title))
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                alerts.show("Errore", e.userMessage("Impossibile iniziare il lavoro"))
                // Unlike the scan errors, scanning resumes right away here instead of waiting for
                // an alert button.
                enableScanning()
            } finally {
                isLoading = false
            }
        }
    }

    private companion object {
        const val TAG = "QRScanner"
    }
}

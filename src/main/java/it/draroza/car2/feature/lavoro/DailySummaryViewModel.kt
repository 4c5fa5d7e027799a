package it.draroza.car2.feature.lavoro

import android.util.Log
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import it.draroza.car2.core.auth.AuthRepository
import it.draroza.car2.core.data.MaterialRepository
import it.draroza.car2.core.data.ServicesRepository
import it.draroza.car2.core.data.TimeRepository
import it.draroza.car2.core.model.MaterialUsage
import it.draroza.car2.core.model.ServiceUsage
import it.draroza.car2.core.model.TimeEntry
import it.draroza.car2.core.util.Formatters
import java.time.LocalDate
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * Riepilogo giornaliero di ore / materiali / servizi per data selezionabile.
 * Tiene anche la voce di ora attualmente in modifica.
 */
class DailySummaryViewModel(
    private val timeRepository: TimeRepository,
    private val materialRepository: MaterialRepository,
    private val servicesRepository: ServicesRepository,
    private val authRepository: AuthRepository,
) : ViewModel() {

    var selectedDate by mutableStateOf(Formatters.today())
        private set

    var timeEntries by mutableStateOf<List<TimeEntry>>(emptyList())
        private set
    var materialUsage by mutableStateOf<List<MaterialUsage>>(emptyList())
        private set
    var serviceUsage by mutableStateOf<List<ServiceUsage>>(emptyList())
        private set
    var isLoading by mutableStateOf(true)
        private set
    var refreshing by mutableStateOf(false)
        private set
    var editingEntry by mutableStateOf<TimeEntry?>(null)
        private set

    /**
     * Sheet di selezione data.
     */
    var showCalendar by mutableStateOf(false)

    /** Salta la prima chiamata a onVisible (il primo caricamento parte già dallo init). */
    private var skipNextVisible = true

    /** The fetch under way, cancelled by the next [launchFetch]. */
    private var loadJob: Job? = null

    val isAdmin get() = authRepository.state.value.isAdmin

    init { reloadWithSpinner() }

    private fun reloadWithSpinner() {
        isLoading = true
        launchFetch()
    }

    /** Each fetch cancels the one under way, so an older answer never lands last. */
    private fun launchFetch() {
        loadJob?.cancel()
        loadJob = viewModelScope.launch { fetchData() }
    }

    private suspend fun fetchData() {
        // Date and admin flag are read once so all three requests use the same values.
        val date = Formatters.apiDate(selectedDate)
        val admin = isAdmin
        try {
            coroutineScope {
                // Each request is wrapped in orEmpty, so a failing one shows an empty section
                // without cancelling the other two inside coroutineScope.
                val timeDef = async { orEmpty { timeRepository.getDailyEntries(date, admin) } }
                val materialDef = async { orEmpty { materialRepository.getDailyMaterialUsage(date, admin) } }
                val servicesDef = async { orEmpty { servicesRepository.getDailyServiceUsage(date, admin) } }
                timeEntries = timeDef.await()
                materialUsage = materialDef.await()
                serviceUsage = servicesDef.await()
            }
        } finally {
            // Runs on success and error, so neither the spinner nor the pull-to-refresh indicator
            // stays on. A fetch cancelled by a newer one leaves both to that one.
            if (currentCoroutineContext().isActive) {
                isLoading = false
                refreshing = false
            }
        }
    }

    private suspend fun <T> orEmpty(block: suspend () -> List<T>): List<T> =
        try { block() } catch (e: Exception) {
            // On the JVM the coroutine cancellation exception is this same type, so cancellation
            // is rethrown instead of turning into empty lists.
            if (e is CancellationException) throw e
            Log.e("DailySummary", "Errore caricamento riepilogo: ${e.message}")
            emptyList()
        }

    /** Pull-to-refresh. */
    fun onRefresh() {
        refreshing = true
        launchFetch()
    }

    /**
     * Ricarica quando il riepilogo torna visibile. Niente spinner: fetch silenzioso.
     * La prima chiamata viene saltata.
     */
    fun onVisible() {
        if (skipNextVisible) { skipNextVisible = false; return }
        launchFetch()
    }

    fun isToday(): Boolean = selectedDate == Formatters.today()

    fun changeDate(days: Long) {
        val newDate = selectedDate.plusDays(days)
        // Dates after today are never selected, so changeDate(1) on today does nothing.
        if (!newDate.isAfter(Formatters.today())) selectDate(newDate)
    }

    fun selectDate(date: LocalDate) {
        // Reselecting the current date triggers no reload.
        if (date == selectedDate) return
        selectedDate = date
        reloadWithSpinner()
    }

    fun onEdit(entry: TimeEntry) { editingEntry = entry }
    fun onEditClosed() { editingEntry = null }

    /** Salvataggio dell'editor ore: chiude e ricarica senza spinner. */
    fun onEntrySaved() {
        editingEntry = null
        launchFetch()
    }

    /**
     * Entries without totalWorkMinutes count as 0.
     */
    val totalMinutes: Int get() = timeEntries.sumOf { it.totalWorkMinutes ?: 0 }

    /**
     * A zero or NaN totalCost falls back to unitCost * quantity, e.g. 0.0 with 2.5 × 4 gives 10.0;
     * a NaN product counts as 0.
     */
    val totalMaterialsCost: Double
        get() = materialUsage.sumOf { usage ->
            usage.totalCost.takeIf { it != 0.0 && !it.isNaN() }
                ?: (usage.unitCost * usage.quantity).takeIf { !it.isNaN() }
                ?: 0.0
        }

    /**
     * Same fallback as materials, using totalPrice and unitPrice.
     */
    val totalServicesCost: Double
        get() = serviceUsage.sumOf { usage ->
            usage.totalPrice.takeIf { it != 0.0 && !it.isNaN() }
                ?: (usage.unitPrice * usage.quantity).takeIf { !it.isNaN() }
                ?: 0.0
        }
}

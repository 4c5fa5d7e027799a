package it.draroza.car2.core.auth

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.ProcessLifecycleOwner
import androidx.lifecycle.repeatOnLifecycle
import it.draroza.car2.core.data.TimeRepository
import it.draroza.car2.core.model.TimeEntry
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Mantiene in memoria la sessione di lavoro attiva e la aggiorna periodicamente
 * leggendola da [TimeRepository].
 *
 * - Niente logica di auth qui: dipende da [AuthRepository] solo per sapere chi è loggato.
 * - Ogni 20 secondi, mentre l'app è in FOREGROUND, rilegge la sessione attiva.
 * - In BACKGROUND il polling si ferma (lifecycle STARTED); al rientro in foreground si
 *   aggiorna subito e il ticker riparte.
 *
 * Esposto come StateFlow.
 */
class ActiveSessionStore(
    private val timeRepository: TimeRepository,
    private val authRepository: AuthRepository,
    private val scope: CoroutineScope,
) {
    private val _activeSession = MutableStateFlow<TimeEntry?>(null)
    val activeSession: StateFlow<TimeEntry?> = _activeSession.asStateFlow()

    /**
     * `true` mentre una richiesta di refresh è in corso.
     */
    private val _loading = MutableStateFlow(false)
    val loading: StateFlow<Boolean> = _loading.asStateFlow()

    init {
        // Quando lo stato di login cambia (login/logout), aggiorniamo di conseguenza:
        // - se non autenticato, azzeriamo la sessione ed evitiamo letture inutili
        // - se autenticato, sincronizziamo subito la sessione attiva
        // - poi finché l'app è in foreground rileggiamo a intervalli fissi
        //   (repeatOnLifecycle: in background il ticker si sospende da solo, al
        //   rientro riparte e rilegge subito)
        scope.launch {
            // Only changes of the authenticated flag get through, so other auth state updates do
            // not restart the polling.
            authRepository.state
                .map { it.isAuthenticated }
                .distinctUntilChanged()
                .collectLatest { isAuthenticated ->
                    if (!isAuthenticated) {
                        // By now collectLatest has cancelled the previous polling block, so no
                        // further poll from it can overwrite this null.
                        _activeSession.value = null
                    } else {
                        // Il lifecycle di ProcessLifecycleOwner va osservato dal main thread.
                        withContext(Dispatchers.Main.immediate) {
                            // Below STARTED the block is cancelled. Each return to STARTED runs it
                            // again from the immediate refresh.
                            ProcessLifecycleOwner.get().lifecycle.repeatOnLifecycle(Lifecycle.State.STARTED) {
                                refresh()
                                while (true) {
                                    // The wait starts after the previous refresh returns, so each
                                    // cycle takes 20 s plus the request time.
                                    delay(POLL_INTERVAL_MS)
                                    refresh()
                                }
                            }
                        }
                    }
                }
        }
    }

    /**
     * Forza un refresh e ritorna quando il repository ha risposto.
     *
     * Chiamato di routine dal polling (ogni 20 s in foreground).
     */
    suspend fun refresh() {
        // This also covers refreshAsync calls that run after logout.
        if (!authRepository.state.value.isAuthenticated) {
            _activeSession.value = null
            return
        }
        _loading.value = true
        try {
            _activeSession.value = timeRepository.getActiveSession()
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            // In caso di errore non azzeriamo lo stato corrente: la sessione attiva
            // già nota resta visibile.
            android.util.Log.e(TAG, "Errore aggiornamento sessione attiva: ${e.message}")
        } finally {
            // This also runs on cancellation, so a stopped poll does not leave loading stuck at
            // true.
            _loading.value = false
        }
    }

    /** Lancia un refresh in background senza attendere il risultato. */
    fun refreshAsync() {
        scope.launch { refresh() }
    }

    private companion object {
        const val TAG = "ActiveSessionStore"

        /**
         * Cadenza del polling in foreground (millisecondi).
         */
        const val POLL_INTERVAL_MS = 20_000L
    }
}

/*
 * Loads active work types from the repository into Compose state with a loading flag; the UI calls
 * load() and sets selectedId.
 */
package it.draroza.car2.feature.lavoro

import android.util.Log
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import it.draroza.car2.core.data.WorkTypeRepository
import it.draroza.car2.core.model.WorkType
import java.util.concurrent.CancellationException
import kotlinx.coroutines.launch

/**
 * Bottom Sheet "Tipi di lavoro": carica le lavorazioni attive.
 * `selectedId` viene impostato dalla UI.
 */
class WorkTypeSheetViewModel(
    private val workTypeRepository: WorkTypeRepository
) : ViewModel() {

    var workTypes by mutableStateOf<List<WorkType>>(emptyList())
        private set
    /**
     * Starts true, so the sheet shows as loading before load() first runs.
     */
    var isLoading by mutableStateOf(true)
        private set
    /** Lavorazione selezionata nel catalogo. */
    var selectedId by mutableStateOf<Int?>(null)

    fun load() {
        viewModelScope.launch {
            isLoading = true
            try {
                // On failure the previous list is kept.
                workTypes = workTypeRepository.getActiveWorkTypes()
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                Log.e("WorkTypeSheet", "Errore caricamento lavorazioni: ${e.message}")
            } finally {
                // Runs after success, error or cancellation, so loading is always cleared.
                isLoading = false
            }
        }
    }
}

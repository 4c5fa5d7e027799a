package it.draroza.car2.core.azienda

import android.content.Context
import android.util.Log
import androidx.core.content.edit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.serialization.json.Json

/**
 * Persiste l'azienda selezionata in uso, una alla volta. Conservata come JSON in SharedPreferences.
 */
class AziendaStore(context: Context, private val json: Json) {

    /**
     * Declared before the flow so that load() on the next line finds prefs already initialized.
     */
    private val prefs = context.applicationContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    /**
     * The first read from disk happens synchronously, on whichever thread constructs the store.
     */
    private val _azienda = MutableStateFlow(load())
    val azienda: StateFlow<Azienda?> = _azienda.asStateFlow()

    /** Snapshot sincrono dell'azienda corrente (o null). */
    val current: Azienda?
        get() = _azienda.value

    suspend fun save(azienda: Azienda) {
        withContext(Dispatchers.IO) {
            // The commit is synchronous, so the flow below changes only after the write has
            // finished without throwing.
            prefs.edit(commit = true) {
                putString(KEY_AZIENDA, json.encodeToString(Azienda.serializer(), azienda))
            }
        }
        _azienda.value = azienda
    }

    // L'`api` salvato può mancare dello scheme (es. "admin.example/api"): si normalizza qui;
    // se non recuperabile ⇒ null (l'azienda va riselezionata), mai crash.
    private fun load(): Azienda? = prefs.getString(KEY_AZIENDA, null)?.let { raw ->
        try {
            val letta = json.decodeFromString(Azienda.serializer(), raw)
            // This returns null from load() itself, not just from the lambda.
            val api = Azienda.normalizeApiUrl(letta.api) ?: return null
            letta.copy(api = api)
        } catch (e: Exception) {
            Log.e(TAG, "Azienda salvata non leggibile: ${e.message}")
            null
        }
    }

    private companion object {
        const val TAG = "AziendaStore"
        const val PREFS_NAME = "car2"
        const val KEY_AZIENDA = "azienda"
    }
}

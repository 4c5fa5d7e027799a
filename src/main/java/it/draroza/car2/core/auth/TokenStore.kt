package it.draroza.car2.core.auth

import android.content.Context

import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey

import it.draroza.car2.core.model.User

import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.json.Json

/**
 * Memorizza token e utente nel DataStore "auth". Il token e' esposto anche in memoria
 * tramite lo StateFlow [token], aggiornato da [load], [saveToken], [save] e [clear].
 *
 * [loadMutex] serializza i load concorrenti, cosi' il DataStore viene letto una sola volta.
 */
class TokenStore(context: Context, private val json: Json) {

    private val dataStore: DataStore<Preferences> = context.applicationContext.authDataStore
    private val loadMutex = Mutex()
    @Volatile
    private var loaded = false

    private val _token = MutableStateFlow<String?>(null)

    /** Token persistito, reattivo; letto a freddo da [load]. */
    val token: StateFlow<String?> = _token.asStateFlow()

    suspend fun load() {
        // Fast path without the lock. `loaded` is volatile, so a true written by another thread is
        // seen here.
        if (loaded) return
        loadMutex.withLock {
            if (loaded) return // un altro job concorrente ha gia' fatto il lavoro dopo l'attesa del lock
            val prefs = dataStore.data.first()
            _token.value = prefs[KEY_TOKEN]
            loaded = true
        }
    }

    fun currentTokenBlocking(): String? {
        // Blocks the calling thread until the first DataStore read finishes. Later calls only read
        // memory.
        if (!loaded) runBlocking { load() }
        return _token.value
    }

    suspend fun getStoredAuth(): Pair<String?, User?> {
        // Reads DataStore directly, bypassing the in-memory token and leaving `loaded` unchanged.
        val prefs = dataStore.data.first()
        // Un utente non decodificabile viene ignorato
        val user = prefs[KEY_USER]?.let {
            try {
                json.decodeFromString(User.serializer(), it)
            } catch (e: Exception) {
                null
            }
        }
        // The pair can hold a token with a null user when the stored user fails to decode.
        return Pair(prefs[KEY_TOKEN], user)
    }

    suspend fun saveToken(token: String) {
        dataStore.edit { prefs ->
            prefs[KEY_TOKEN] = token
        }
        _token.value = token
        // Marks the store loaded so load() won't read DataStore again, since memory already holds
        // the written token.
        loaded = true
    }

    suspend fun saveUser(user: User) {
        dataStore.edit { prefs ->
            prefs[KEY_USER] = json.encodeToString(User.serializer(), user)
        }
    }

    suspend fun save(token: String, user: User) {
        dataStore.edit { prefs ->
            prefs[KEY_TOKEN] = token
            prefs[KEY_USER] = json.encodeToString(User.serializer(), user)
        }
        // Il token in memoria viene aggiornato dopo la scrittura su DataStore.
        _token.value = token
        loaded = true
    }

    suspend fun clear() {
        dataStore.edit { prefs ->
            prefs.remove(KEY_TOKEN)
            prefs.remove(KEY_USER)
        }
        _token.value = null
        // Null now means "no token", not "not yet read", so load() skips the read.
        loaded = true
    }

    private companion object {
        val KEY_TOKEN = stringPreferencesKey("token")
        val KEY_USER = stringPreferencesKey("user")
    }
}

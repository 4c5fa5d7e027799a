/*
 * Keeps the session state as a StateFlow fed by login, start-up restore, logout and
 * server-signalled expiry. Login and device activation call the API against the chosen azienda's
 * base URL. Results are persisted before the state changes. Restore loads the persisted token and
 * user and checks them with a profile call. If that call fails for a reason other than the token,
 * the stored user stays signed in as an offline session. Two collectors started in init reset the
 * state on expiry and copy refreshed tokens into an authenticated state. The notifications manager
 * is told after each authentication and is unregistered on logout.
 */
package it.draroza.car2.core.auth

import android.util.Log
import it.draroza.car2.core.azienda.Azienda
import it.draroza.car2.core.azienda.AziendaStore
import it.draroza.car2.core.device.DeviceIdentity
import it.draroza.car2.core.model.ActivateDeviceRequest
import it.draroza.car2.core.model.ChangePasswordRequest
import it.draroza.car2.core.model.LoginRequest
import it.draroza.car2.core.model.User
import it.draroza.car2.core.network.ApiBaseOverride
import it.draroza.car2.core.network.ApiException
import it.draroza.car2.core.network.Car2Api
import it.draroza.car2.core.network.apiCall
import it.draroza.car2.feature.lavoro.NotificationsManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * Login e gestione della sessione.
 */
class AuthRepository(
    private val api: Car2Api,
    private val tokenStore: TokenStore,
    private val aziendaStore: AziendaStore,
    private val deviceIdentity: DeviceIdentity,
    authEvents: AuthEvents,
    private val notifications: NotificationsManager,
    private val scope: CoroutineScope,
) {
    /**
     * Only this class writes the state; callers see the read-only view below.
     */
    private val _state = MutableStateFlow(AuthState())
    val state: StateFlow<AuthState> = _state.asStateFlow()

    init {
        // Sessione scaduta → stato non autenticato.
        authEvents.sessionExpired
            .onEach { _state.value = AuthState(isLoading = false) }
            .launchIn(scope)

        // Allinea lo stato autenticato al token corrente.
        tokenStore.token
            .onEach { freshToken ->
                if (freshToken != null) {
                    // A new token changes only an already authenticated state, so within this
                    // class authentication is published only by login or restore.
                    _state.update { current ->
                        if (current.isAuthenticated) current.copy(token = freshToken) else current
                    }
                }
            }
            .launchIn(scope)
    }

    /**
     * Makes restore run once per instance; later start calls return early.
     */
    private var started = false

    /** Ripristina la sessione. */
    fun start(debugToken: String? = null) {
        if (started) {
            debugToken?.let { applyDebugToken(it) }
            return
        }
        started = true
        // Restore runs asynchronously in the shared scope, so callers learn the outcome from state
        // rather than from this call.
        scope.launch { restore() }
    }

    /** Login → risposta { token, user }. */
    suspend fun login(azienda: Azienda, username: String, password: String) {
        val device = deviceIdentity.device()
        // If this call throws, nothing below runs, so the azienda, token and state stay unchanged.
        val response = apiCall {
            api.login(
                LoginRequest(username, password, device),
                ApiBaseOverride(azienda.api),
            )
        }
        // Azienda e sessione salvate PRIMA di esporre l'autenticazione.
        aziendaStore.save(azienda)
        tokenStore.save(response.token, response.user)
        _state.value = AuthState(
            isAuthenticated = true,
            isLoading = false,
            user = response.user,
            token = response.token,
        )
        // Launched rather than awaited, so login returns without waiting for notification setup.
        scope.launch { notifications.onAuthenticated() }
    }

    /**
     * Autoregistrazione device.
     */
    suspend fun activateDevice(azienda: Azienda, code: String) {
        val device = deviceIdentity.device()
        apiCall {
            api.activateDevice(
                ActivateDeviceRequest(code, device),
                ApiBaseOverride(azienda.api),
            )
        }
        // Contesto persistito solo a device registrato.
        aziendaStore.save(azienda)
    }

    /** Logout. */
    suspend fun logout() {
        // De-registrazione best-effort: se fallisce il logout
        // va comunque completato. scope + join: il lavoro non
        // viene cancellato insieme al chiamante.
        scope.launch {
            // Runs in the shared scope and is joined, so the caller still suspends until the token
            // is cleared and the state reset.
            try {
                notifications.unregisterToken()
            } catch (e: kotlinx.coroutines.CancellationException) {
                throw e
            } catch (e: Exception) {
                Log.e(TAG, "Deregistrazione token notifiche fallita", e)
            }
            // Reached whether unregistration succeeded or failed with an ordinary exception, so a
            // logout always ends unauthenticated unless cancelled.
            tokenStore.clear()
            _state.value = AuthState(isLoading = false)
        }.join()
    }

    suspend fun getProfile(): User = apiCall { api.getProfile() }.user

    suspend fun getMe(): User = apiCall { api.getMe() }.user

    /** Cambio password. */
    suspend fun changePassword(currentPassword: String, newPassword: String) {
        apiCall { api.changePassword(ChangePasswordRequest(currentPassword, newPassword)) }
    }

    private suspend fun restore() {
        try {
            // Carica la sessione persistita in memoria prima di leggerla.
            tokenStore.load()
            // If either the token or the user is missing, the session is treated as absent and no
            // profile call is made.
            val (storedToken, storedUser) = tokenStore.getStoredAuth()
            if (storedToken == null || storedUser == null) {
                _state.value = AuthState(isLoading = false)
                return
            }
            try {
                val user = getProfile()
                _state.value = AuthState(
                    isAuthenticated = true,
                    isLoading = false,
                    user = user,
                    token = tokenStore.token.value ?: storedToken,
                )
                // Sessione ristabilita: avvisa le notifiche.
                notifications.onAuthenticated()
            } catch (e: ApiException) {
                // Only token errors discard the persisted session; other API failures keep the
                // stored user.
                if (isTokenError(e)) {
                    tokenStore.clear()
                    _state.value = AuthState(isLoading = false)
                } else {
                    // Profilo non raggiungibile ma token valido: sessione offline.
                    _state.value = AuthState(
                        isAuthenticated = true,
                        isLoading = false,
                        user = storedUser,
                        token = tokenStore.token.value ?: storedToken,
                    )
                    // Sessione offline valida: avvisa comunque le notifiche.
                    notifications.onAuthenticated()
                }
            }
        } catch (e: kotlinx.coroutines.CancellationException) {
            throw e
        } catch (e: Exception) {
            Log.e(TAG, "Ripristino sessione fallito", e)
            // Non-API failures, such as an error from load, only end loading and keep every other
            // field of the state.
            _state.update { it.copy(isLoading = false) }
        }
    }

    /** Adotta un token di sviluppo: salva il token e, se disponibile, il profilo. */
    private suspend fun adoptDebugToken(token: String) {
        tokenStore.saveToken(token)
        try {
            tokenStore.saveUser(getProfile())
        } catch (e: kotlinx.coroutines.CancellationException) {
            throw e
        } catch (e: Exception) {
            Log.w(TAG, "debug_token: profilo non disponibile (${e.message})")
        }
    }

    // 401, oppure 403 con un messaggio che riguarda token o sessione.
    private fun isTokenError(e: ApiException): Boolean {
        // Example: status 403 with message "Token scaduto" lowercases to "token scaduto", contains
        // "token" and returns true; 403 with a null message checks "" and returns false; 500
        // returns false.
        if (e.status == 401) return true
        if (e.status != 403) return false
        val msg = e.serverMessage?.lowercase().orEmpty()
        return listOf("token", "sessione", "autenticazione").any { it in msg }
    }

    /** Token di sviluppo: nessun effetto. */
    fun applyDebugToken(token: String) {
    }

    companion object {
        private const val TAG = "AuthRepository"
    }
}

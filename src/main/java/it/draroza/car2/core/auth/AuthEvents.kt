package it.draroza.car2.core.auth

import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow

/**
 * Bus eventi di autenticazione.
 *
 * Permette ai punti in cui viene rilevata una sessione scaduta di segnalare
 * l'evento a chi è in ascolto, senza accoppiare i due direttamente.
 *
 * Usiamo un `MutableSharedFlow` **senza** replay: non si ricorda l'ultimo
 * evento; conta solo la reazione in tempo reale.
 *
 * Se nessun collector è in ascolto l'evento viene perso.
 */
class AuthEvents {

    /**
     * There is no replay, so a collector only sees events emitted after it subscribes.
     */
    private val _sessionExpired = MutableSharedFlow<Unit>(extraBufferCapacity = 1)

    /** Emette un evento quando la sessione risulta scaduta. */
    val sessionExpired: SharedFlow<Unit> = _sessionExpired.asSharedFlow()

    /**
     * If the single buffer slot is already full, tryEmit returns false and this event is dropped.
     */
    fun emitSessionExpired() {
        // extraBufferCapacity=1: anche se il collector è impegnato reagendo a un
        // evento precedente, il nuovo viene trattenuto. tryEmit non sospende mai.
        _sessionExpired.tryEmit(Unit)
    }
}

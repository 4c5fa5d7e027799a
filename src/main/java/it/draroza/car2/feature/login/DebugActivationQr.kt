package it.draroza.car2.feature.login

import android.content.Intent

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Solo-debug: canale per ottenere un payload di attivazione senza lo scanner della camera.
 * Il payload in attesa è esposto tramite [pending].
 */
object DebugActivationQr {

    private const val EXTRA_DEBUG_ACTIVATION_QR = "debug_activation_qr"

    /**
     * Null means no payload is waiting.
     */
    private val _pending = MutableStateFlow<String?>(null)
    val pending: StateFlow<String?> = _pending.asStateFlow()

    /** Azzera il payload in attesa. */
    fun consume() {
        // Clearing after use keeps new collectors of pending from receiving the same payload
        // again.
        _pending.value = null
    }

    /** In questa variante l'Intent viene ignorato. */
    fun handleIntent(intent: Intent) {}
}

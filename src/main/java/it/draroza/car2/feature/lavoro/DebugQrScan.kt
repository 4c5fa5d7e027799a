package it.draroza.car2.feature.lavoro

import android.content.Intent

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Holds a QR value handed in for debugging, exposed through [pending]
 * until it is consumed.
 */
object DebugQrScan {
    private const val EXTRA_DEBUG_QR = "debug_qr"

    /**
     * Starts as null, meaning no debug value is waiting.
     */
    private val _pending = MutableStateFlow<String?>(null)
    val pending: StateFlow<String?> = _pending.asStateFlow()

    /** Does nothing in this build. */
    fun handleIntent(intent: Intent?) {
    }

    /** Clears the pending debug QR value. */
    fun consume() {
        // Collectors of pending see null afterwards, so a value is handled once.
        _pending.value = null
    }
}

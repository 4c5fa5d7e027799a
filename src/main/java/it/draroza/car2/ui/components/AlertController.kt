package it.draroza.car2.ui.components

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/** Holder dell'alert mostrato. */
class AlertController {
    /**
     * Compose state, so readers recompose when it changes. One alert at a time: each show replaces
     * the current one.
     */
    var current: AlertSpec? by mutableStateOf(null)
        private set

    fun show(spec: AlertSpec) {
        current = spec
    }

    /**
     * Scorciatoia: mostra un alert con titolo, messaggio opzionale e pulsanti
     * (di default un solo pulsante OK).
     */
    fun show(title: String, message: String? = null, buttons: List<AlertButton> = listOf(AlertButton("OK"))) {
        current = AlertSpec(title = title, message = message, buttons = buttons)
    }

    fun dismiss() {
        current = null
    }
}

package it.draroza.car2.ui.components

/** Dati dell'alert da mostrare. */
data class AlertSpec(
    val title: String,
    val message: String? = null,
    val buttons: List<AlertButton> = listOf(AlertButton("OK")),
    val cancelable: Boolean = false,
)

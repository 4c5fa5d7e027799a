package it.draroza.car2.feature.lavoro

/** Opzione di un picker numerico (etichetta + valore). */
data class PickerOption(val label: String, val value: Int)

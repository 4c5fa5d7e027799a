package it.draroza.car2.feature.lavoro

/** Picker numerico aperto: titolo, opzioni, valore corrente e callback di modifica. */
data class OpenPicker(
    val title: String,
    val options: List<PickerOption>,
    val value: Int,
    val onChange: (Int) -> Unit,
)

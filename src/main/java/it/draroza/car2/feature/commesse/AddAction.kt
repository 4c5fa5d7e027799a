package it.draroza.car2.feature.commesse

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector

/** Un'azione di aggiunta: etichetta, icona, colore e pannello da aprire. */
internal data class AddAction(
    val label: String,
    val icon: ImageVector,
    val color: Color,
    val sheet: DetailSheet,
)

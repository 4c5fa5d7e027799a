package it.draroza.car2.feature.login

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

import it.draroza.car2.ui.theme.Car2Colors

/**
 * Icona "Chiudi" dello scanner di attivazione, colorata con Car2Colors.text.
 */
internal val closeIcon: @Composable () -> Unit = {
    Icon(
        Icons.Filled.Close,
        contentDescription = "Chiudi",
        tint = Car2Colors.text,
    )
}

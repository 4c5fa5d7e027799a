/*
 * Holds two Compose label lambdas that differ only in their text; the RowScope receiver lets each
 * be passed where Row-scoped button content is expected.
 */
package it.draroza.car2.feature.login

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

import it.draroza.car2.ui.theme.Car2Colors

/**
 * Uses the same colour, weight and size as cancelButtonLabel, so a style change has to be made in
 * both.
 */
internal val changeButtonLabel: @Composable RowScope.() -> Unit = {
    Text(
        "Cambia",
        color = Car2Colors.primary,
        fontWeight = FontWeight.Medium,
        fontSize = 16.sp,
    )
}

internal val cancelButtonLabel: @Composable RowScope.() -> Unit = {
    Text(
        "Annulla",
        color = Car2Colors.primary,
        fontWeight = FontWeight.Medium,
        fontSize = 16.sp,
    )
}

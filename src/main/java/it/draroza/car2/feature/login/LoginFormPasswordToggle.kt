/*
 * Shows an icon button that flips viewModel.showPassword. The password field reads the same flag
 * to choose its masking, so one tap changes both the icon and the masking.
 */
package it.draroza.car2.feature.login

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Visibility
import androidx.compose.material.icons.filled.VisibilityOff
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import it.draroza.car2.ui.theme.Car2Colors

/** Icona mostra/nascondi password nel campo login. */
@Composable
internal fun LoginFormPasswordToggle(
    viewModel: LoginViewModel,
    enabled: Boolean,
) {
    // Each click inverts the flag. The button is disabled together with the form fields.
    IconButton(
        onClick = { viewModel.showPassword = !viewModel.showPassword },
        enabled = enabled
    ) {
        // The icon and its description name the action a tap will take: VisibilityOff with
        // "Nascondi password" while the password is visible, Visibility with "Mostra password"
        // while it is masked.
        Icon(
            imageVector = if (viewModel.showPassword) Icons.Filled.VisibilityOff else Icons.Filled.Visibility,
            contentDescription = if (viewModel.showPassword) "Nascondi password" else "Mostra password",
            modifier = Modifier.size(22.dp),
            tint = Car2Colors.textSecondary
        )
    }
}

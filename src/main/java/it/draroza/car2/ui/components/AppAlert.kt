/*
 * Shows a modal alert described by an AlertSpec. AlertHost composes AppAlertDialog only while the
 * controller's current spec is non-null, and passes controller.dismiss() as the dismiss action.
 * AppAlertDialog limits the buttons to three and lays them out in one row. Each button calls
 * onDismiss before its own onClick.
 */
package it.draroza.car2.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.window.DialogProperties
import it.draroza.car2.ui.theme.Car2Colors
import it.draroza.car2.ui.theme.Car2Theme

/** Remember + variante base di [AlertController]. */
@Composable
fun rememberAlertController(): AlertController = remember { AlertController() }

/** Rendering del dialog se [AlertController.current] è non-null. */
@Composable
fun AlertHost(controller: AlertController) {
    // Nothing is composed while current is null.
    controller.current?.let { spec ->
        AppAlertDialog(spec = spec, onDismiss = { controller.dismiss() })
    }
}

/**
 * Alert con 1–3 bottoni. Se vuoto, mostra un singolo "OK"; oltre 3 bottoni vengono presi
 * solo i primi 3. Con 3 bottoni il primo resta isolato a sinistra, gli altri a destra.
 */
@Composable
fun AppAlertDialog(
    spec: AlertSpec,
    onDismiss: () -> Unit,
) {
    // Example: five buttons keep only the first three, and an empty list becomes a single OK
    // button with AlertButton's default values.
    val buttons = spec.buttons.ifEmpty { listOf(AlertButton(text = "OK")) }.take(3)
    // Only with exactly three buttons is the first one split off to the left. With one or two
    // buttons, all of them go to the right of the spacer.
    val leading = if (buttons.size == 3) buttons[0] else null
    val trailing = if (buttons.size == 3) buttons.drop(1) else buttons

    // Back press, outside taps and onDismissRequest all depend on cancelable, so a non-cancelable
    // alert closes only through a button.
    AlertDialog(
        onDismissRequest = { if (spec.cancelable) onDismiss() },
        properties = DialogProperties(
            dismissOnBackPress = spec.cancelable,
            dismissOnClickOutside = spec.cancelable,
        ),
        containerColor = Car2Colors.Card,
        titleContentColor = Car2Colors.Text,
        textContentColor = Car2Colors.Text,
        title = { Text(spec.title) },
        text = spec.message?.let { msg -> { Text(msg) } },
        confirmButton = {
            Row(
                modifier = Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.Start,
            ) {
                leading?.let { button ->
                    AlertTextButton(onDismiss = onDismiss, button = button)
                }
                // The weighted spacer takes the free width, which pushes the trailing buttons to
                // the right edge even when leading is null.
                Spacer(modifier = Modifier.weight(1f))
                trailing.forEach { button ->
                    AlertTextButton(onDismiss = onDismiss, button = button)
                }
            }
        },
    )
}

@Composable
private fun AlertTextButton(
    onDismiss: () -> Unit,
    button: AlertButton,
) {
    // onDismiss runs before the button's own onClick.
    TextButton(
        onClick = {
            onDismiss()
            button.onClick()
        },
    ) {
        Text(
            text = button.text,
            color = when (button.style) {
                // Any style other than Destructive gets the primary colour.
                AlertButtonStyle.Destructive -> Car2Colors.Danger
                else -> Car2Colors.Primary
            },
            fontWeight = FontWeight.SemiBold,
        )
    }
}

/**
 * Previews the two-button case, so both buttons sit on the right and there is no leading button.
 */
@Preview(showBackground = true, backgroundColor = 0xFF0B1220)
@Composable
private fun AppAlertPreview() {
    Car2Theme {
        AppAlertDialog(
            spec = AlertSpec(
                title = "Aggiungi alla tua lista",
                message = "Vuoi aggiungere il percorso Roma → Bologna alla tua lista?",
                buttons = listOf(
                    AlertButton(text = "Annulla", onClick = {}),
                    AlertButton(text = "Aggiungi", onClick = {}),
                ),
            ),
            onDismiss = {},
        )
    }
}

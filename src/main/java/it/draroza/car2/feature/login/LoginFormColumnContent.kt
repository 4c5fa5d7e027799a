/*
 * Draws the login form in a padded column: either a row for the azienda already chosen, or the
 * activation and code entry, followed by the username and password fields and the Accedi button.
 * Every field value and flag is read from the LoginViewModel and written straight back to it, so
 * the view model holds the form state and this composable only reflects it. Both the password
 * keyboard's Done action and the button clear focus before calling login.
 */
package it.draroza.car2.feature.login

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.HorizontalDivider
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp

import it.draroza.car2.core.azienda.Azienda
import it.draroza.car2.ui.components.AppButton
import it.draroza.car2.ui.theme.Car2Colors

/** Contenuto della colonna del form di login (azienda, campi, pulsante Accedi). */
@Composable
internal fun ColumnScope.LoginFormColumnContent(
    shownAzienda: Azienda?,
    enabled: Boolean,
    viewModel: LoginViewModel,
    savedAzienda: Azienda?,
    focusManager: FocusManager,
) {
    Column(
        modifier = Modifier.padding(24.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // Sezione azienda
        if (shownAzienda != null) {
            // The row receives startChangeAzienda as its callback. This branch is drawn only while
            // shownAzienda is not null.
            SavedAziendaRow(shownAzienda, enabled, viewModel::startChangeAzienda)
            // The divider's 16 dp vertical padding is why the Username label below gets 0 dp top
            // padding in this branch. It gets 4 dp when a saved azienda is being changed and 16 dp
            // when there is no azienda at all.
            HorizontalDivider(modifier = Modifier.padding(vertical = 16.dp), thickness = 1.dp, color = Car2Colors.border)
        } else {
            // onSecondaryClick is null when savedAzienda is null, so cancelChangeAzienda is passed
            // only when a saved azienda exists. The QR action clears focus before calling
            // openActivationScanner.
            ActivationAndCodice(
                codice = viewModel.codiceAzienda,
                onCodiceChange = { viewModel.codiceAzienda = it },
                enabled = enabled,
                onSecondaryClick = if (savedAzienda != null) viewModel::cancelChangeAzienda else null,
                onScanQr = {
                    focusManager.clearFocus()
                    viewModel.openActivationScanner()
                }
            )
        }

        // Campi login
        FieldLabel(
            "Username",
            Modifier.padding(top = if (shownAzienda != null) 0.dp else if (savedAzienda != null) 4.dp else 16.dp)
        )
        // Capitalization and autocorrect are turned off so the username is kept exactly as typed.
        // ImeAction.Next requests a Next key rather than Done.
        LoginField(
            value = viewModel.username,
            onValueChange = { viewModel.username = it },
            placeholder = "Inserisci username",
            enabled = enabled,
            keyboardOptions = KeyboardOptions(
                capitalization = KeyboardCapitalization.None, autoCorrectEnabled = false,
                keyboardType = KeyboardType.Text, imeAction = ImeAction.Next
            )
        )

        // This label always has 16 dp top padding, whichever azienda branch was drawn above.
        FieldLabel("Password", Modifier.padding(top = 16.dp))
        // The password is masked unless viewModel.showPassword is true. The trailing toggle flips
        // that same flag.
        LoginField(
            value = viewModel.password,
            onValueChange = { viewModel.password = it },
            placeholder = "Inserisci password",
            enabled = enabled,
            keyboardOptions = KeyboardOptions(
                autoCorrectEnabled = false,
                keyboardType = KeyboardType.Password, imeAction = ImeAction.Done
            ),
            keyboardActions = KeyboardActions(onDone = { focusManager.clearFocus(); viewModel.login() }),
            visualTransformation = if (viewModel.showPassword) VisualTransformation.None else PasswordVisualTransformation(),
            trailing = {
                LoginFormPasswordToggle(viewModel, enabled)
            }
        )

        // Enabled depends only on viewModel.isActivating, not on the enabled parameter used by the
        // fields. The loading state follows viewModel.isLoading.
        AppButton(
            text = "Accedi",
            onClick = { focusManager.clearFocus(); viewModel.login() },
            modifier = Modifier.fillMaxWidth().padding(top = 24.dp),
            enabled = !viewModel.isActivating,
            loading = viewModel.isLoading,
            disabledAlpha = 0.7f
        )
    }
}

/*
 * Runs the operator login UI. LoginScreen builds a LoginViewModel from the app container's auth
 * repository, azienda registry and azienda store. It then renders one of three branches from
 * view-model flags: the activation QR scanner, a full-screen activation spinner, or the login
 * form, with any pending alert dialog drawn on top. A pending debug activation QR is observed and
 * fed into the same onActivationQrScanned path that a real scan uses. The internal composables
 * below hold no state of their own; they take values, enabled flags and callbacks from the caller.
 */
package it.draroza.car2.feature.login

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Business
import androidx.compose.material.icons.outlined.QrCode2
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import it.draroza.car2.R
import it.draroza.car2.app.LocalAppContainer
import it.draroza.car2.core.azienda.Azienda
import it.draroza.car2.ui.components.AppAlertDialog
import it.draroza.car2.ui.components.AppButton
import it.draroza.car2.ui.components.LoadingSpinner
import it.draroza.car2.ui.theme.Car2Colors

/**
 * Schermata di accesso: mostra lo scanner del QR di attivazione, lo spinner
 * durante l'attivazione oppure il form di login.
 */
@Composable
fun LoginScreen() {
    val container = LocalAppContainer.current
    // The factory runs only when this owner has no LoginViewModel yet, so the container
    // dependencies are captured once. Later recompositions reuse the same instance and its state.
    val viewModel: LoginViewModel = viewModel(
        factory = viewModelFactory {
            initializer {
                LoginViewModel(
                    authRepository = container.authRepository,
                    aziendaRegistry = container.aziendaRegistry,
                    aziendaStore = container.aziendaStore,
                )
            }
        },
    )
    // collectAsStateWithLifecycle stops collecting while the lifecycle is below STARTED, so values
    // emitted in the background show up on return.
    val azienda by viewModel.savedAzienda.collectAsStateWithLifecycle()
    val debugQr by DebugActivationQr.pending.collectAsStateWithLifecycle()

    // Un QR di attivazione in attesa viene consumato e passato al view model.
    LaunchedEffect(debugQr) {
        // The effect restarts each time debugQr changes, and a null value means there is nothing
        // to handle.
        val pendingPayload = debugQr ?: return@LaunchedEffect
        // Consuming before handing the payload over keeps it from being processed again when the
        // effect restarts.
        DebugActivationQr.consume()
        viewModel.onActivationQrScanned(pendingPayload)
    }

    // Order matters: an open scanner wins over an activation in progress, and the form shows only
    // when neither flag is set.
    if (viewModel.showActivationScanner) {
        ActivationScannerScreen(
            onClose = viewModel::closeActivationScanner,
            onScanned = viewModel::onActivationQrScanned,
        )
    } else if (viewModel.isActivating) {
        LoadingSpinner(message = "Attivazione in corso...", showBackground = true)
    } else {
        LoginForm(viewModel = viewModel, savedAzienda = azienda)
    }

    // This sits outside the if/else chain, so an alert can appear over the scanner, the spinner or
    // the form alike.
    viewModel.alert?.let { alert ->
        AppAlertDialog(spec = alert, onDismiss = viewModel::dismissAlert)
    }
}

@Composable
private fun LoginForm(viewModel: LoginViewModel, savedAzienda: Azienda?) {
    val focusManager = LocalFocusManager.current
    // enabled is passed to every input below, so they are all disabled while isBusy is
    // true. The Accedi button follows isActivating instead.
    val enabled = !viewModel.isBusy
    // Hides the saved azienda while the user is switching to another one. For example, with a
    // saved azienda and isChangingAzienda true, shownAzienda is null. savedAzienda is still passed
    // on separately, so the card content can see both values.
    val shownAzienda = savedAzienda.takeIf { it != null && !viewModel.isChangingAzienda }

    // The inset paddings are applied before BoxWithConstraints measures. maxHeight is therefore
    // the space left after the status bar, the navigation bar and an open keyboard.
    BoxWithConstraints(
        modifier = Modifier
            .fillMaxSize()
            .background(Car2Colors.background)
            .statusBarsPadding()
            .navigationBarsPadding()
            .imePadding(),
    ) {
        // heightIn(min = maxHeight) comes after verticalScroll, so the column is at least
        // viewport-tall. When the content fits, Arrangement.Center centres it vertically. When it
        // is taller, for example with the keyboard open, it scrolls instead of clipping.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .verticalScroll(rememberScrollState())
                .heightIn(min = maxHeight)
                .padding(horizontal = 24.dp, vertical = 24.dp),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.Start,
        ) {
            Image(
                painter = painterResource(R.drawable.logo),
                contentDescription = "Contagiri",
                modifier = Modifier
                    .align(Alignment.CenterHorizontally)
                    .padding(bottom = 32.dp)
                    .size(width = 200.dp, height = 120.dp),
                contentScale = ContentScale.Fit,
            )

            Text(
                text = "Accesso Operatore",
                fontSize = 24.sp,
                fontWeight = FontWeight.SemiBold,
                color = Car2Colors.text,
                textAlign = TextAlign.Center,
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(bottom = 32.dp),
            )

            Card(
                shape = RoundedCornerShape(12.dp),
                colors = CardDefaults.cardColors(containerColor = Car2Colors.card),
                elevation = CardDefaults.cardElevation(defaultElevation = 4.dp),
            ) {
                LoginFormColumnContent(shownAzienda, enabled, viewModel, savedAzienda, focusManager)
            }

            // The version label is a literal, so it has to be edited by hand whenever the version
            // changes.
            Text(
                text = "Contagiri v2.3.0",
                fontSize = 12.sp,
                color = Car2Colors.textSecondary,
                textAlign = TextAlign.Center,
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(top = 24.dp),
            )
        }
    }
}

/**
 * Shows the selected azienda with a "Cambia" button that calls onClick. enabled gates only that
 * button; the name and icon are always shown.
 */
@Composable
internal fun SavedAziendaRow(azienda: Azienda, enabled: Boolean, onClick: () -> Unit) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        Icon(
            imageVector = Icons.Outlined.Business,
            contentDescription = null,
            modifier = Modifier.size(24.dp),
            tint = Car2Colors.primary,
        )
        // weight(1f) gives the text all the width the button does not need, so a long name is cut
        // with an ellipsis instead of pushing "Cambia" off screen.
        Column(
            modifier = Modifier
                .weight(1f)
                .padding(horizontal = 12.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            Text(text = "Azienda", fontSize = 12.sp, color = Car2Colors.textSecondary)
            Text(
                text = azienda.nome,
                fontSize = 16.sp,
                fontWeight = FontWeight.SemiBold,
                color = Car2Colors.text,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        }
        TextButton(onClick = onClick, enabled = enabled) {
            Text(
                text = "Cambia",
                color = Car2Colors.primary,
                fontSize = 14.sp,
            )
        }
    }
}

/**
 * The bottom padding is appended after any modifier the caller passes, so every label keeps its 8
 * dp gap above the field.
 */
@Composable
internal fun FieldLabel(text: String, modifier: Modifier = Modifier) {
    Text(
        text = text,
        fontSize = 14.sp,
        fontWeight = FontWeight.Medium,
        color = Car2Colors.text,
        modifier = modifier.padding(bottom = 8.dp),
    )
}

/**
 * Single-line text field with a custom look built in decorationBox. The row is clipped, filled and
 * bordered with the same 8 dp shape so the corners match. trailing, when given, sits after the
 * weighted text box at the right edge. Keyboard options come from the caller; keyboard actions and
 * the visual transformation default to none.
 */
@Composable
internal fun LoginField(
    value: String,
    onValueChange: (String) -> Unit,
    placeholder: String,
    enabled: Boolean,
    keyboardOptions: KeyboardOptions,
    keyboardActions: KeyboardActions = KeyboardActions.Default,
    visualTransformation: VisualTransformation = VisualTransformation.None,
    trailing: (@Composable () -> Unit)? = null,
) {
    val shape = RoundedCornerShape(8.dp)
    BasicTextField(
        value = value,
        onValueChange = onValueChange,
        modifier = Modifier.fillMaxWidth(),
        enabled = enabled,
        singleLine = true,
        textStyle = TextStyle(fontSize = 16.sp, color = Car2Colors.text),
        keyboardOptions = keyboardOptions,
        keyboardActions = keyboardActions,
        visualTransformation = visualTransformation,
        cursorBrush = SolidColor(Car2Colors.primary),
        decorationBox = { inner ->
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .clip(shape)
                    .background(Car2Colors.background)
                    .border(1.dp, Car2Colors.border, shape),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Box(modifier = Modifier.weight(1f).padding(14.dp)) {
                    // The placeholder and inner() share one Box, so they overlap, and inner() is
                    // drawn after it on top. The placeholder disappears as soon as value has one
                    // character.
                    if (value.isEmpty()) {
                        Text(text = placeholder, color = Car2Colors.textSecondary, fontSize = 16.sp)
                    }
                    inner()
                }
                trailing?.invoke()
            }
        },
    )
}

/**
 * Emits the QR button, hint text, "oppure" divider, codice field and optional link as loose
 * siblings with no container of their own. Their stacking and spacing come from the layout that
 * calls this. The single enabled flag gates the button, the field and the link together.
 */
@Composable
internal fun ActivationAndCodice(
    codice: String,
    onCodiceChange: (String) -> Unit,
    enabled: Boolean,
    onSecondaryClick: (() -> Unit)?,
    onScanQr: () -> Unit,
) {
    AppButton(
        text = "Scansiona QR di attivazione",
        onClick = onScanQr,
        modifier = Modifier.fillMaxWidth(),
        enabled = enabled,
        icon = Icons.Outlined.QrCode2,
    )

    Text(
        text = "Il QR te lo dà l'amministratore dell'officina.",
        fontSize = 12.sp,
        color = Car2Colors.textSecondary,
        textAlign = TextAlign.Center,
        modifier = Modifier
            .fillMaxWidth()
            .padding(top = 8.dp),
    )

    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = 16.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Both dividers take weight(1f), so they split the width left after "oppure" equally and
        // keep the word centred.
        HorizontalDivider(modifier = Modifier.weight(1f), thickness = 1.dp, color = Car2Colors.border)
        Text(
            text = "oppure",
            fontSize = 14.sp,
            color = Car2Colors.textSecondary,
            textAlign = TextAlign.Center,
            modifier = Modifier.padding(horizontal = 12.dp),
        )
        HorizontalDivider(modifier = Modifier.weight(1f), thickness = 1.dp, color = Car2Colors.border)
    }

    FieldLabel("Codice azienda")
    // Capitalization and autocorrect are turned off and an ASCII keyboard is requested, so the
    // typed code is sent as entered, without the keyboard changing case or words.
    LoginField(
        value = codice,
        onValueChange = onCodiceChange,
        placeholder = "es. carrozzeria2000",
        enabled = enabled,
        keyboardOptions = KeyboardOptions(
            capitalization = KeyboardCapitalization.None,
            autoCorrectEnabled = false,
            keyboardType = KeyboardType.Ascii,
            imeAction = ImeAction.Next,
        ),
    )

    // When onSecondaryClick is null, the "Usa un altro codice" link is not rendered at all, rather
    // than shown disabled.
    if (onSecondaryClick != null) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.End,
            verticalAlignment = Alignment.Top,
        ) {
            TextButton(onClick = onSecondaryClick, enabled = enabled) {
                Text(
                    text = "Usa un altro codice",
                    color = Car2Colors.primary,
                    fontSize = 13.sp,
                    textAlign = TextAlign.Start,
                )
            }
        }
    }
}

/*
 * Shows a full-screen QR scanner that hands the first decoded code to the caller, gated on the
 * camera permission and on a back camera being present. Permission state is read on first
 * composition, read again on every resume and after the system permission dialog returns. That
 * state picks one of four views: a spinner, a permission prompt, a no-camera message or the live
 * preview. A delivered flag turns the preview off once a code has been passed on. A denied request
 * raises an alert dialog that is drawn outside the Scaffold.
 */
package it.draroza.car2.feature.login

import android.Manifest
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.consumeWindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shadow
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LifecycleEventEffect
import it.draroza.car2.ui.components.AlertButton
import it.draroza.car2.ui.components.AlertButtonStyle
import it.draroza.car2.ui.components.AlertSpec
import it.draroza.car2.ui.components.AppAlertDialog
import it.draroza.car2.ui.components.AppButton
import it.draroza.car2.ui.components.CameraPermission
import it.draroza.car2.ui.components.Car2TopBar
import it.draroza.car2.ui.components.LoadingSpinner
import it.draroza.car2.ui.components.QrCameraPreview
import it.draroza.car2.ui.components.ScanFrame
import it.draroza.car2.ui.components.hasBackCamera
import it.draroza.car2.ui.components.markCameraPermissionRequested
import it.draroza.car2.ui.components.openAppSettings
import it.draroza.car2.ui.components.readCameraPermission
import it.draroza.car2.ui.theme.Car2Colors

/**
 * Scanner QR a schermo intero per l'attivazione: il primo QR letto viene
 * consegnato una sola volta a [onScanned] ([delivered]); la richiesta del
 * permesso Camera parte solo all'azione esplicita dell'utente.
 */
@Composable
fun ActivationScannerScreen(
    onClose: () -> Unit,
    onScanned: (String) -> Unit,
) {
    val context = LocalContext.current
    // Checked once and remembered for the life of the screen, so a camera that appears or
    // disappears later is not picked up.
    val backCamera = remember { hasBackCamera(context) }
    // Null means the first read has not finished yet; the when block below shows the spinner for
    // that case.
    var permission by remember { mutableStateOf<CameraPermission?>(null) }
    // Any non-null value is rendered by AppAlertDialog at the bottom, and dismissing it resets
    // this to null.
    var alert by remember { mutableStateOf<AlertSpec?>(null) }
    // "Consegna una sola volta": i frame successivi al primo QR vengono ignorati.
    var delivered by remember { mutableStateOf(false) }
    // Usa sempre l'ultima onScanned ricevuta, anche se cambia tra le recomposition.
    val currentOnScanned by rememberUpdatedState(onScanned)

    // Keyed on Unit, so it runs only on the first composition; later refreshes come from the
    // resume effect and the launcher callback.
    LaunchedEffect(Unit) { permission = readCameraPermission(context) }
    LifecycleEventEffect(Lifecycle.Event.ON_RESUME) {
        // Il permesso può essere cambiato dalle impostazioni di sistema.
        permission = readCameraPermission(context)
    }
    // System back closes the scanner the same way as the close icon.
    BackHandler(onBack = onClose)

    // The permission is read again instead of being set from granted, so the screen reflects the
    // state the helper reports, including NotDetermined versus other denied states.
    val launcher = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        permission = readCameraPermission(context)
        // Only a refusal raises the alert; a grant just updates permission, and the when block
        // then moves on to the camera branches.
        if (!granted) {
            alert = AlertSpec(
                title = "Permesso Fotocamera Richiesto",
                message = "Per scansionare i codici QR, è necessario consentire l'accesso alla fotocamera nelle impostazioni dell'app.",
                buttons = listOf(
                    AlertButton("Annulla", style = AlertButtonStyle.Cancel),
                    AlertButton("Apri Impostazioni") { openAppSettings(context) },
                ),
            )
        }
    }

    Scaffold(
        topBar = {
            Car2TopBar(
                title = "Attiva dispositivo",
                actions = { IconButton(onClick = onClose) { Icon(Icons.Filled.Close, contentDescription = "Chiudi") } },
            )
        },
        containerColor = Car2Colors.background,
    ) { padding ->
        Box(
            Modifier
                .fillMaxSize()
                .padding(padding)
                .consumeWindowInsets(padding),
            contentAlignment = Alignment.TopStart,
        ) {
            // Copied into a local val so the when branches can compare and pass a stable value
            // instead of the delegated state property.
            val current = permission
            when {
                // Primo controllo del permesso non ancora arrivato: spinner.
                current == null ->
                    LoadingSpinner(Modifier.fillMaxSize().padding(24.dp), "Verifica permessi...")
                // Branch order matters: permission is tested before camera presence, so a device
                // with no back camera still sees the permission prompt first. For example,
                // permission Granted with backCamera false gives the not-found message.
                current != CameraPermission.Granted -> PermissionDeniedContent(
                    permission = current,
                    onRequest = {
                        markCameraPermissionRequested()
                        launcher.launch(Manifest.permission.CAMERA)
                    },
                    onOpenSettings = { openAppSettings(context) },
                )
                // Nessuna camera posteriore: messaggio al posto della preview.
                !backCamera -> Box(
                    Modifier.fillMaxSize().padding(24.dp),
                    contentAlignment = Alignment.Center,
                ) {
                    Text(
                        "Fotocamera non trovata sul dispositivo.",
                        color = Car2Colors.danger,
                        fontSize = 16.sp,
                        textAlign = TextAlign.Center,
                    )
                }
                else -> Box(
                    Modifier.fillMaxSize().clipToBounds().background(Color.Black),
                    contentAlignment = Alignment.Center,
                ) {
                    // With active tied to !delivered, the preview stops analysing frames once a
                    // code has been delivered.
                    QrCameraPreview(
                        active = !delivered,
                        onCode = { text ->
                            if (!delivered) {
                                // Set before the callback runs so frames already in flight are
                                // dropped; together with active = !delivered, onScanned fires
                                // at most once per screen instance.
                                delivered = true
                                // Calls through the updated-state holder, so a lambda captured
                                // earlier by the preview still reaches the latest onScanned.
                                currentOnScanned(text)
                            }
                        },
                        modifier = Modifier.fillMaxSize().clipToBounds(),
                    )
                    // Placed after the preview inside the same Box, so the frame and hint are
                    // drawn on top of the camera image and centred by the Box alignment.
                    Column(horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.Top) {
                        ScanFrame()
                        Text(
                            text = "Inquadra il QR di attivazione",
                            style = TextStyle(
                                color = Color.White,
                                fontSize = 16.sp,
                                shadow = Shadow(Color.Black.copy(alpha = 0.8f), Offset(1f, 1f), 2f),
                                textAlign = TextAlign.Center,
                            ),
                            modifier = Modifier.padding(top = 24.dp),
                        )
                    }
                }
            }
        }
    }

    // Placed after the Scaffold so the dialog can appear over any of the branches. Its dismiss
    // callback clears the spec, and that removes the dialog.
    alert?.let { spec -> AppAlertDialog(spec) { alert = null } }
}

/**
 * Renders the explanation for any non-granted permission and offers exactly one action, chosen by
 * the permission state. The caller supplies both callbacks: onRequest marks the permission as
 * requested and launches the system dialog, and onOpenSettings opens the app's system settings
 * page.
 */
@Composable
private fun PermissionDeniedContent(
    permission: CameraPermission,
    onRequest: () -> Unit,
    onOpenSettings: () -> Unit,
) {
    Column(
        Modifier.fillMaxSize().padding(24.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text(
            "Fotocamera Non Disponibile",
            color = Car2Colors.text,
            fontSize = 20.sp,
            fontWeight = FontWeight.SemiBold,
            textAlign = TextAlign.Center,
            modifier = Modifier.padding(bottom = 12.dp),
        )
        Text(
            "Per attivare il dispositivo con il QR è necessario consentire l'accesso alla fotocamera.",
            color = Car2Colors.textSecondary,
            fontSize = 14.sp,
            textAlign = TextAlign.Center,
            lineHeight = 20.sp,
            modifier = Modifier.padding(bottom = 24.dp),
        )
        // Only NotDetermined offers the in-app request. Every other non-granted value sends the
        // user to the system settings instead, and the resume effect picks up whatever they change
        // there.
        if (permission == CameraPermission.NotDetermined) {
            AppButton("Consenti Fotocamera", onClick = onRequest)
        } else {
            AppButton("Apri Impostazioni", onClick = onOpenSettings)
        }
    }
}

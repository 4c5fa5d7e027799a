/*
 * Runs the job QR scan screen: a code comes either from the camera preview or from the typed
 * manual field and goes to QRScannerViewModel, whose navigation events are turned into the
 * caller's two callbacks. Camera permission is read on entry, on every resume and after each
 * system request result, and stored in the view model. The view model's loading flag, the
 * permission value and the presence of a back camera then choose one of four bodies, in that
 * priority. The work-type sheet and the alert host are composed after the body whenever the view
 * model asks for them. extractJobCode turns a raw payload into a job code.
 */
package it.draroza.car2.feature.lavoro

import android.Manifest
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shadow
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LifecycleEventEffect
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import it.draroza.car2.app.LocalAppContainer
import it.draroza.car2.ui.components.AlertButton
import it.draroza.car2.ui.components.AlertButtonStyle
import it.draroza.car2.ui.components.AlertHost
import it.draroza.car2.ui.components.AppButton
import it.draroza.car2.ui.components.CameraPermission
import it.draroza.car2.ui.components.LoadingSpinner
import it.draroza.car2.ui.components.QrCameraPreview
import it.draroza.car2.ui.components.ScanFrame
import it.draroza.car2.ui.components.hasBackCamera
import it.draroza.car2.ui.components.markCameraPermissionRequested
import it.draroza.car2.ui.components.openAppSettings
import it.draroza.car2.ui.components.readCameraPermission
import it.draroza.car2.ui.theme.Car2Colors

// Job code from a scanned payload: the /job/<code> path segment, else the last
// non-empty URL segment if it starts with JOB-, else the trimmed text itself.
fun extractJobCode(qrContent: String): String {
    // Every branch works on the trimmed text, so surrounding spaces or newlines from a scanner
    // never reach the result.
    val content = qrContent.trim()
    if ("/job/" in content) {
        val match = Regex("/job/([A-Za-z0-9\\-_]+)").find(content)
        if (match != null) return match.groupValues[1]
    }
    if (content.startsWith("http://") || content.startsWith("https://")) {
        val parts = content.split('/').filter { it.isNotEmpty() }
        // let is inline, so this return leaves extractJobCode itself. A last segment such as "abc"
        // fails the "JOB-" prefix test, and the whole URL is returned unchanged.
        parts.lastOrNull()?.let { if (it.startsWith("JOB-")) return it }
        return content
    }
    // Plain text is not changed apart from trimming: "  job-abc " becomes "job-abc", with its case
    // kept.
    return content
}

@Composable
fun QRScannerScreen(
    onOpenTimeTracking: (jobId: Int, jobTitle: String) -> Unit,
    onOpenJobDetail: (jobId: Int) -> Unit,
) {
    val context = LocalContext.current
    val container = LocalAppContainer.current

    // The initializer runs only when the owner has no view model of this type yet. The
    // repositories are captured once and the same instance survives recomposition.
    val model: QRScannerViewModel = viewModel {
        QRScannerViewModel(container.jobRepository, container.timeRepository, container.activeSessionStore)
    }

    // The hardware check runs once while the screen stays in composition and is not repeated on
    // resume.
    val hasCamera = remember { hasBackCamera(context) }

    // The navigation collector below is started only once, so it reads these holders to call the
    // newest lambdas the caller passed.
    val latestOnOpenTimeTracking = rememberUpdatedState(onOpenTimeTracking)
    val latestOnOpenJobDetail = rememberUpdatedState(onOpenJobDetail)

    // On enter: read the camera permission and notify the view model of focus.
    LaunchedEffect(Unit) {
        model.updatePermission(readCameraPermission(context))
        model.onFocus()
    }
    // Pairs with onFocus above: onBlur runs once, when the screen leaves composition.
    DisposableEffect(Unit) {
        onDispose { model.onBlur() }
    }
    // Re-read the camera permission on every resume.
    LifecycleEventEffect(Lifecycle.Event.ON_RESUME) {
        // After openAppSettings, returning to the app resumes it, so a permission changed in
        // system settings shows up here.
        model.updatePermission(readCameraPermission(context))
    }

    // Keyed on the model, so collection restarts only if a different view model instance appears.
    // Each emitted event calls exactly one callback.
    LaunchedEffect(model) {
        model.navigation.collect { nav ->
            when (nav) {
                is QrNavigation.TimeTracking ->
                    latestOnOpenTimeTracking.value(nav.jobId, nav.jobTitle)
                is QrNavigation.JobDetail ->
                    latestOnOpenJobDetail.value(nav.jobId)
            }
        }
    }

    // Debug hook: a pending QR payload is consumed and handled as if it had been scanned.
    val debugQr by DebugQrScan.pending.collectAsStateWithLifecycle()
    // Keyed on the payload value, so the effect runs again whenever the pending value changes. A
    // null value does nothing. consume is called before the payload is handed to the same
    // onCodeScanned path the camera uses.
    LaunchedEffect(debugQr) {
        debugQr?.let { qr ->
            DebugQrScan.consume()
            model.onCodeScanned(qr)
        }
    }

    // The stored permission is re-read from the system rather than taken from the boolean result,
    // so the view model holds the full permission value. The alert is shown only when the request
    // was refused.
    val permissionLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission(),
    ) { granted ->
        model.updatePermission(readCameraPermission(context))
        if (!granted) {
            model.alerts.show(
                title = "Permesso Fotocamera Richiesto",
                message = "Per scansionare i codici QR, è necessario consentire l'accesso alla fotocamera nelle impostazioni dell'app.",
                 buttons = listOf(
                     AlertButton("Annulla", AlertButtonStyle.Cancel),
                     AlertButton("Apri Impostazioni", onClick = { openAppSettings(context) }),
                 ),
            )
        }
    }

    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Car2Colors.background),
        contentAlignment = Alignment.TopStart,
    ) {
        val permission = model.permission
        // Order matters here. A lookup in progress hides everything. A null permission shows a
        // spinner. Any non-granted permission comes before the camera check, so a device without a
        // camera and without permission still sees the permission prompt.
        when {
            model.isLoading -> {
                LoadingSpinner(message = "Ricerca commessa...", showBackground = true)
            }
            permission == null -> {
                LoadingSpinner(
                    message = "Verifica permessi...",
                    modifier = Modifier.fillMaxSize().padding(24.dp),
                )
            }
            // Covers every non-granted value. PermissionDeniedContent picks its button from the
            // exact value.
            permission != CameraPermission.Granted -> {
                // Manual entry stays available while the camera is blocked, and it shares
                // manualCode with the other bodies.
                PermissionDeniedContent(
                    permission = permission,
                    manualCode = model.manualCode,
                    onManualCodeChange = { model.manualCode = it },
                    onSearch = model::onManualSearch,
                    onRequestPermission = {
                        markCameraPermissionRequested()
                        permissionLauncher.launch(Manifest.permission.CAMERA)
                    },
                    onOpenSettings = { openAppSettings(context) },
                )
            }
            !hasCamera -> {
                // Fotocamera assente sul dispositivo: solo input manuale,
                // con messaggio esplicito.
                Column(
                    modifier = Modifier
                        .fillMaxSize()
                        .imePadding()
                        .verticalScroll(rememberScrollState())
                        .padding(24.dp),
                    verticalArrangement = Arrangement.Center,
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    Text(
                        text = "Fotocamera non trovata sul dispositivo.",
                        fontSize = 16.sp,
                        color = Car2Colors.danger,
                        textAlign = TextAlign.Center,
                        modifier = Modifier.padding(bottom = 24.dp),
                    )
                    Column(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(24.dp),
                        verticalArrangement = Arrangement.Top,
                        horizontalAlignment = Alignment.Start,
                    ) {
                        ManualLabel("Inserisci il codice manualmente")
                        ManualInputRow(
                            value = model.manualCode,
                            onValueChange = { model.manualCode = it },
                            onSearch = model::onManualSearch,
                        )
                    }
                }
            }
            else -> {
                // isScanning drives the preview's active flag. Each decoded string goes straight
                // to onCodeScanned with no extractJobCode step in this file.
                ScannerContent(
                    isScanning = model.isScanning,
                    onCode = model::onCodeScanned,
                    manualCode = model.manualCode,
                    onManualCodeChange = { model.manualCode = it },
                    onSearch = model::onManualSearch,
                )
            }
        }
    }

    // The sheet is composed on top of whichever body is showing. jobTitle is null when there is no
    // pendingJob. The second value from onSelect is dropped, and only the work-type id reaches the
    // model.
    if (model.showWorkTypeSheet) {
        WorkTypeSheet(
            jobTitle = model.pendingJob?.title,
            onClose = model::onWorkTypeSheetClosed,
            onSelect = { workTypeId, _ -> model.onWorkTypeSelected(workTypeId) },
        )
    }

    // Renders the alerts queued through model.alerts.show, including the permission-refused alert
    // from the launcher callback.
    AlertHost(controller = model.alerts)
}

/**
 * Shows a permission prompt in the upper part and the manual code entry below it. The prompt's
 * button depends on whether the permission can still be requested.
 */
@Composable
private fun PermissionDeniedContent(
    permission: CameraPermission,
    manualCode: String,
    onManualCodeChange: (String) -> Unit,
    onSearch: () -> Unit,
    onRequestPermission: () -> Unit,
    onOpenSettings: () -> Unit,
) {
    BoxWithConstraints(modifier = Modifier.fillMaxSize()) {
        // For example, 800.dp of available height gives a 400.dp cap for the upper section.
        val halfHeight = maxHeight * 0.5f
        // Parte superiore con peso 1 (senza riempimento forzato) e al massimo
        // metà dell'altezza; la sezione di input manuale resta a contenuto.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .imePadding(),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // With fill = false, the weight offers only the height left after the manual section
            // is measured. heightIn then caps that at halfHeight, and fillMaxHeight takes the
            // capped value. With 800.dp and a 200.dp manual section, 600.dp is offered and the
            // section becomes 400.dp. When the keyboard shrinks the space, clipToBounds cuts off
            // the overflowing content.
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .weight(1f, fill = false)
                    .heightIn(max = halfHeight)
                    .fillMaxHeight()
                    .clipToBounds()
                    .padding(24.dp),
                verticalArrangement = Arrangement.Center,
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                Text(
                    text = "Fotocamera Non Disponibile",
                    fontSize = 20.sp,
                    fontWeight = FontWeight.SemiBold,
                    color = Car2Colors.text,
                    textAlign = TextAlign.Center,
                    modifier = Modifier.padding(bottom = 12.dp),
                )
                Text(
                    text = "Per scansionare i codici QR, è necessario consentire l'accesso alla fotocamera.",
                    fontSize = 14.sp,
                    color = Car2Colors.textSecondary,
                    textAlign = TextAlign.Center,
                    lineHeight = 20.sp,
                    modifier = Modifier.padding(bottom = 24.dp),
                )
                // Only NotDetermined offers the system dialog. Every other non-granted value sends
                // the user to the app settings instead.
                if (permission == CameraPermission.NotDetermined) {
                    AppButton(text = "Consenti Fotocamera", onClick = onRequestPermission)
                } else {
                    AppButton(text = "Apri Impostazioni", onClick = onOpenSettings)
                }
            }
            Column(
                modifier = Modifier.padding(24.dp),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                ManualLabel("Oppure inserisci il codice manualmente")
                ManualInputRow(
                    value = manualCode,
                    onValueChange = onManualCodeChange,
                    onSearch = onSearch,
                )
            }
        }
    }
}

/**
 * Stacks the camera preview with its aiming overlay above the manual entry card.
 */
@Composable
private fun ScannerContent(
    isScanning: Boolean,
    onCode: (String) -> Unit,
    manualCode: String,
    onManualCodeChange: (String) -> Unit,
    onSearch: () -> Unit,
) {
    BoxWithConstraints(modifier = Modifier.fillMaxSize()) {
        // La parte scanner occupa al massimo il 55% dell'altezza.
        val scannerMax = maxHeight * 0.55f
        Column(
            modifier = Modifier
                .fillMaxSize()
                .imePadding(),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // Parte scanner: anteprima fotocamera ritagliata ai bordi, con il
            // riquadro di mira e l'istruzione sovrapposti al centro.
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .weight(1f, fill = false)
                    .heightIn(max = scannerMax)
                    .fillMaxHeight()
                    .clipToBounds()
                    .background(Color.Black),
                contentAlignment = Alignment.Center,
            ) {
                // Composed first in the Box, so the frame and the instruction below are drawn over
                // the camera image.
                QrCameraPreview(
                    active = isScanning,
                    onCode = onCode,
                    modifier = Modifier.fillMaxSize().clipToBounds(),
                )
                // The Box's center alignment places the frame and the text in the middle of the
                // preview, whatever size the preview gets.
                Column(horizontalAlignment = Alignment.CenterHorizontally) {
                    ScanFrame()
                    Text(
                        text = "Inquadra il codice QR della commessa",
                        style = TextStyle(
                            color = Color.White,
                            fontSize = 16.sp,
                            textAlign = TextAlign.Center,
                            shadow = Shadow(
                                color = Color.Black.copy(alpha = 0.8f),
                                offset = Offset(1f, 1f),
                                blurRadius = 2f,
                            ),
                        ),
                        modifier = Modifier.padding(top = 24.dp),
                    )
                }
            }
            // Manual half
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(24.dp),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                // This separator is full width, so the center text alignment takes effect within
                // it.
                Text(
                    text = "oppure",
                    fontSize = 14.sp,
                    color = Car2Colors.textSecondary,
                    textAlign = TextAlign.Center,
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(bottom = 16.dp),
                )
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .clip(RoundedCornerShape(12.dp))
                        .background(Car2Colors.card)
                        .padding(16.dp),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start,
                ) {
                    ManualLabel("Inserisci codice manualmente")
                    ManualInputRow(
                        value = manualCode,
                        onValueChange = onManualCodeChange,
                        onSearch = onSearch,
                    )
                }
            }
        }
    }
}

/**
 * Shared caption style for the manual-entry sections in all three bodies.
 */
@Composable
private fun ManualLabel(text: String) {
    Text(
        text = text,
        fontSize = 14.sp,
        fontWeight = FontWeight.Medium,
        color = Car2Colors.text,
        modifier = Modifier.padding(bottom = 12.dp),
    )
}

/**
 * Shows the code field with a search button. The button does not read value, so onSearch has to
 * get the code from the same state that onValueChange updates.
 */
@Composable
private fun ManualInputRow(
    value: String,
    onValueChange: (String) -> Unit,
    onSearch: () -> Unit,
) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        // weight(1f) gives the field all the width the button leaves free. Characters
        // capitalization only changes the keyboard, so typed lowercase letters are kept as they
        // are.
        LavoroTextField(
            value = value,
            onValueChange = onValueChange,
            placeholder = "es. JOB-ABC123",
            modifier = Modifier
                .weight(1f)
                .padding(end = 12.dp),
            textStyle = TextStyle(fontSize = 16.sp),
            keyboardOptions = KeyboardOptions(
                capitalization = KeyboardCapitalization.Characters,
            ),
            contentPadding = PaddingValues(12.dp),
        )
        // The search button stays enabled whatever the field holds, so an empty code is still
        // passed to onSearch.
        AppButton(text = "Cerca", onClick = onSearch)
    }
}

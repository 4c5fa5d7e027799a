/*
 * Shows a bottom sheet for attaching one photo, with optional notes, to the job given by jobId.
 * The photo can come from the camera or the gallery. Both sources go through process(), which runs
 * preparePhoto off the main thread and stores the resulting PreparedPhoto in selectedImage.
 * handleUpload then sends those bytes through photoRepository. The camera path checks the CAMERA
 * permission, may show a rationale dialog, then creates a temp file whose path is kept in
 * cameraPath until the take-picture result reads it back. The flags isProcessing and isUploading
 * drive what AddPhotoSheetContent shows and which controls are enabled, and every dialog goes
 * through the single alertController hosted at the end.
 */
package it.draroza.car2.feature.commesse

import android.Manifest
import android.content.ActivityNotFoundException
import android.content.pm.PackageManager
import android.graphics.BitmapFactory
import android.net.Uri
import android.util.Log
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.outlined.PhotoCamera
import androidx.compose.material.icons.outlined.PhotoLibrary
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import androidx.core.net.toUri
import it.draroza.car2.app.LocalAppContainer
import it.draroza.car2.core.network.userMessage
import it.draroza.car2.ui.components.AlertButton
import it.draroza.car2.ui.components.AlertButtonStyle
import it.draroza.car2.ui.components.AlertController
import it.draroza.car2.ui.components.AlertHost
import it.draroza.car2.ui.components.AppBottomSheet
import it.draroza.car2.ui.components.AppButton
import it.draroza.car2.ui.components.ButtonVariant
import it.draroza.car2.ui.components.LoadingSpinner
import it.draroza.car2.ui.components.rememberAlertController
import it.draroza.car2.ui.theme.Car2Colors
import java.io.File
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Log tag used by the processing, camera-opening and gallery-opening error logs.
 */
private const val TAG = "AddPhotoSheet"

/**
 * Owns all state and side effects of the sheet. onPhotoAdded fires only after a successful upload,
 * once the user taps OK on the success alert; onClose fires on any close and also after that
 * confirmation.
 */
@Composable
fun AddPhotoSheet(
    jobId: Int,
    onClose: () -> Unit,
    onPhotoAdded: () -> Unit
) {
    // Supplies photoRepository, which handleUpload uses.
    val appContainer = LocalAppContainer.current
    val context = LocalContext.current
    // One controller serves every error, success and permission dialog here; AlertHost at the
    // bottom renders it.
    val alertController = rememberAlertController()
    // This scope is tied to the composition, so leaving it cancels running processing and upload
    // coroutines; that is why CancellationException is rethrown below.
    val scope = rememberCoroutineScope()

    // Held with remember, not rememberSaveable, so a prepared photo is lost on recreation while
    // the notes survive; null means the camera and gallery buttons are shown.
    var selectedImage by remember { mutableStateOf<PreparedPhoto?>(null) }
    // Saved so that typed notes survive recreation.
    var notes by rememberSaveable { mutableStateOf("") }
    // While true, sheet dismissal is ignored and the notes, remove-photo and action buttons are
    // disabled.
    var isUploading by remember { mutableStateOf(false) }
    // True while preparePhoto runs; it replaces the picker buttons with a spinner and disables the
    // upload button.
    var isProcessing by remember { mutableStateOf(false) }
    // The temp-file path is saved (not just a boolean), so across
    // activity/process death the result handler can still tell whether a temp
    // photo was pending AND which exact file to open — a bare "is camera
    // launched" flag couldn't recover the path.
    var cameraPath by rememberSaveable { mutableStateOf<String?>(null) }

    // Clears selection, notes and the upload flag; isProcessing and cameraPath are left to their
    // own flows.
    fun resetState() {
        selectedImage = null
        notes = ""
        isUploading = false
    }

    // Shared by the header close, the Annulla button and sheet dismissal, the last only when no
    // upload is running.
    fun handleClose() {
        resetState()
        onClose()
    }

    /**
     * Prepara la foto su [Dispatchers.Default] senza bloccare la UI,
     * rimuovendo il file temporaneo della fotocamera al termine (anche in
     * caso di errore). Condivisa tra galleria e fotocamera.
     */
    fun process(
        uri: Uri,
        fileName: String,
        errorMessage: String,
        cleanup: () -> Unit = {}
    ) {
        // Set synchronously, before the coroutine is dispatched, so the spinner appears at once.
        isProcessing = true
        scope.launch {
            try {
                // Assigned back on the composition's thread after withContext returns; if
                // preparePhoto throws, selectedImage keeps its previous value.
                selectedImage = withContext(Dispatchers.Default) {
                    preparePhoto(context, uri, fileName)
                }
            } catch (e: CancellationException) {
                // Cancellation is not shown as an error alert; the finally block still runs, so a
                // camera temp file is still deleted.
                throw e
            } catch (e: Exception) {
                Log.e(TAG, "Errore elaborazione foto: ${e.message}")
                alertController.show(title = "Errore", message = errorMessage)
            } finally {
                isProcessing = false
                // Runs on success, failure and cancellation alike; for the gallery it is the
                // default no-op, because the picked URI is not a file this code created.
                cleanup()
            }
        }
    }

    // Builds a JPEG file under cacheDir/photos named IMG_ plus an 8-digit date, an underscore and
    // a 6-digit time, then hands the camera a FileProvider content URI for it. The authority
    // packageName + ".fileprovider" must match a provider declared for the app, or getUriForFile
    // throws and the generic error branch runs.
    fun launchCamera(launcher: ManagedActivityResultLauncher<Uri, Boolean>) {
        try {
            val cameraDir = File(context.cacheDir, "photos").apply { mkdirs() }
            val timestamp = LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyyMMdd_HHmmss"))
            val photoFile = File(cameraDir, "IMG_$timestamp.jpg")
            val photoUri = FileProvider.getUriForFile(
                context,
                "${context.packageName}.fileprovider",
                photoFile
            )
            // Saved before launching so the result callback can find the file even if the activity
            // or process was recreated while the camera app was open.
            cameraPath = photoFile.absolutePath
            launcher.launch(photoUri)
        } catch (e: ActivityNotFoundException) {
            // Cleared on failure so a later stray result is not treated as a pending photo.
            cameraPath = null
            alertController.show(title = "Errore", message = "La fotocamera non è disponibile su questo dispositivo")
        } catch (e: Exception) {
            cameraPath = null
            Log.e(TAG, "Errore apertura fotocamera: ${e.message}")
            alertController.show(title = "Errore", message = "Impossibile scattare la foto")
        }
    }

    val takePictureLauncher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.TakePicture()
    ) { success ->
        val path = cameraPath ?: return@rememberLauncherForActivityResult
        // Cleared first so the same file is not handled twice.
        cameraPath = null
        val tempFile = File(path)
        // Success alone is not trusted: a missing or zero-length file goes to the delete branch
        // and never reaches preparePhoto.
        if (success && tempFile.exists() && tempFile.length() != 0L) {
            process(
                uri = tempFile.toUri(),
                fileName = tempFile.name,
                errorMessage = "Impossibile scattare la foto",
                cleanup = { tempFile.delete() }
            )
        } else {
            tempFile.delete()
        }
    }

    val permissionLauncher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.RequestPermission()
    ) { isGranted ->
        if (isGranted) {
            launchCamera(takePictureLauncher)
        } else {
            // After a denial, a false rationale flag means the system will not ask again, so only
            // then is the settings dialog offered. With no Activity found the result is false, and
            // a plain denial shows nothing.
            val activity = context.findActivity()
            val isPermanentlyDenied = activity?.let {
                !ActivityCompat.shouldShowRequestPermissionRationale(it, Manifest.permission.CAMERA)
            } ?: false
            if (isPermanentlyDenied) {
                alertController.show(
                    title = "Permesso Negato",
                    message = "L'accesso alla fotocamera è stato negato permanentemente. Vai nelle impostazioni dell'app per abilitarlo.",
                    buttons = listOf(
                        AlertButton(text = "Annulla", style = AlertButtonStyle.Cancel),
                        AlertButton(text = "Impostazioni", onClick = { context.openAppSettings() })
                    )
                )
            }
        }
    }

    val pickLauncher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.PickVisualMedia()
    ) { uri ->
        uri ?: return@rememberLauncherForActivityResult
        // "photo.jpg" is used whenever displayName gives no name for the URI.
        val fileName = PhotoProcessing.displayName(context.contentResolver, uri) ?: "photo.jpg"
        process(
            uri = uri,
            fileName = fileName,
            errorMessage = "Impossibile selezionare la foto"
        )
    }

    // Three cases: already granted opens the camera directly; a rationale case shows the custom
    // dialog first; otherwise the system request goes out straight away. In the permanently denied
    // case that request returns denied at once and the permission callback offers the settings
    // dialog.
    fun handleTakePhoto() {
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA) ==
            PackageManager.PERMISSION_GRANTED
        ) {
            launchCamera(takePictureLauncher)
            return
        }

        // findActivity may return null; the rationale check then defaults to false and the system
        // request is used.
        val activity = context.findActivity()
        val shouldShowRationale = activity?.let {
            ActivityCompat.shouldShowRequestPermissionRationale(it, Manifest.permission.CAMERA)
        } ?: false

        if (shouldShowRationale) {
            // Every button of the rationale dialog goes on to the system permission request.
            val requestCamera = {
                permissionLauncher.launch(Manifest.permission.CAMERA)
            }
            alertController.show(
                title = "Permesso Fotocamera",
                message = "L'app necessita l'accesso alla fotocamera per scattare foto.",
                buttons = listOf(
                    AlertButton(text = "Chiedi dopo", onClick = requestCamera),
                    AlertButton(text = "Annulla", style = AlertButtonStyle.Cancel, onClick = requestCamera),
                    AlertButton(text = "OK", onClick = requestCamera)
                )
            )
        } else {
            permissionLauncher.launch(Manifest.permission.CAMERA)
        }
    }

    fun handleChooseFromGallery() {
        try {
            // launch throws when no activity can handle the picker request; the catch below
            // handles that.
            pickLauncher.launch(
                PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly)
            )
        } catch (e: Exception) {
            // Il picker di sistema non è disponibile/non si apre: segnala l'errore
            // invece di lasciare l'utente davanti a un pulsante che non fa nulla.
            Log.e(TAG, "Errore apertura galleria: ${e.message}")
            alertController.show(title = "Errore", message = "Impossibile selezionare la foto")
        }
    }

    /**
     * La foto è già stata preparata in fase di selezione (vedi [process]),
     * quindi qui si inviano direttamente i byte già pronti.
     */
    fun handleUpload() {
        // The upload button's enabled state depends only on isProcessing, so this alert is what a
        // user sees when tapping it with no photo chosen.
        val preparedPhoto = selectedImage ?: run {
            alertController.show(title = "Errore", message = "Seleziona una foto prima di caricare")
            return
        }

        // Set before the coroutine starts, so dismissal and the other controls are blocked from
        // the first frame.
        isUploading = true

        scope.launch {
            try {
                appContainer.photoRepository.uploadPhoto(
                    jobId = jobId,
                    imageBytes = preparedPhoto.bytes,
                    fileName = preparedPhoto.fileName,
                    notes = notes.trim().ifEmpty { null }
                )

                // Cleared before the success alert so the sheet is interactive again while the
                // dialog waits; the sheet stays open until OK is tapped.
                isUploading = false
                alertController.show(
                    title = "Successo",
                    message = "Foto caricata con successo",
                    buttons = listOf(
                        AlertButton(text = "OK", onClick = {
                            resetState()
                            onPhotoAdded()
                            onClose()
                        })
                    )
                )
            } catch (e: CancellationException) {
                // Rethrown so a cancelled upload is not reported as a failure.
                throw e
            } catch (e: Exception) {
                alertController.show(
                    title = "Errore",
                    message = e.userMessage("Impossibile caricare la foto")
                )
            } finally {
                // Resets the flag on failure too, so the user can retry.
                isUploading = false
            }
        }
    }

    // maxHeightFraction limits the sheet to 0.9 of the available height; outside dismissal is
    // ignored during an upload.
    AppBottomSheet(
        onClose = { if (!isUploading) handleClose() },
        maxHeightFraction = 0.9f
    ) {
        AddPhotoSheetContent(
            notes = notes,
            onNotesChange = { notes = it },
            isUploading = isUploading,
            onClose = ::handleClose,
            selectedImage = selectedImage,
            isProcessing = isProcessing,
            alertController = alertController,
            onTakePhoto = { handleTakePhoto() },
            onChooseFromGallery = { handleChooseFromGallery() },
            onUpload = { handleUpload() },
            onRemovePhoto = { selectedImage = null }
        )
    }

    // Renders whatever the shared alertController currently holds, for every flow in this sheet.
    AlertHost(controller = alertController)
}

/** Contenuto dello sheet: anteprima o scelta della foto, note e pulsanti. */
@Composable
private fun ColumnScope.AddPhotoSheetContent(
    notes: String,
    onNotesChange: (String) -> Unit,
    isUploading: Boolean,
    onClose: () -> Unit,
    selectedImage: PreparedPhoto?,
    isProcessing: Boolean,
    // Gli alert sono già mostrati da AddPhotoSheet (AlertHost).
    alertController: AlertController,
    onTakePhoto: () -> Unit,
    onChooseFromGallery: () -> Unit,
    onUpload: () -> Unit,
    onRemovePhoto: () -> Unit
) {
    SheetHeader(title = "Aggiungi Foto", onClose = onClose)
    // weight(1f, fill = false) lets the scrolling column shrink to its content but never take more
    // than the space left. This keeps SheetActions visible below it within the sheet's height
    // limit.
    Column(
        modifier = Modifier
            .weight(1f, fill = false)
            .verticalScroll(rememberScrollState())
            .padding(20.dp)
    ) {
        // A selected image takes priority over the spinner, and the spinner takes priority over
        // the picker buttons.
        if (selectedImage != null) {
            // Keyed on selectedImage, so the full-size decode runs only when the photo changes,
            // not on every recomposition. decodeByteArray returns null for bytes it cannot decode;
            // then only the remove icon is drawn.
            val preview = remember(selectedImage) {
                BitmapFactory.decodeByteArray(selectedImage.bytes, 0, selectedImage.bytes.size)?.asImageBitmap()
            }
            Box(Modifier.fillMaxWidth().padding(bottom = 20.dp)) {
                if (preview != null) {
                    Image(
                        bitmap = preview,
                        contentDescription = "Foto selezionata",
                        contentScale = ContentScale.Crop,
                        modifier = Modifier.fillMaxWidth().height(250.dp).clip(RoundedCornerShape(12.dp))
                    )
                }
                // clip and background come before clickable and size, so the touch target and dark
                // circle include the 6 dp inner padding around the 20 dp icon.
                Icon(
                    imageVector = Icons.Filled.Close,
                    contentDescription = "Rimuovi foto",
                    tint = Color.White,
                    modifier = Modifier
                        .align(Alignment.TopEnd)
                        .padding(8.dp)
                        .clip(CircleShape)
                        .background(Color.Black.copy(alpha = 0.6f))
                        .clickable(enabled = !isUploading, onClick = onRemovePhoto)
                        .padding(6.dp)
                        .size(20.dp)
                )
            }
        } else if (isProcessing) {
            // Fills the area where the picker buttons would be while preparePhoto runs.
            LoadingSpinner(message = "Elaborazione foto...", modifier = Modifier.fillMaxWidth().padding(bottom = 20.dp))
        } else {
            Row(
                modifier = Modifier.fillMaxWidth().padding(bottom = 20.dp),
                horizontalArrangement = Arrangement.SpaceEvenly
            ) {
                // Both sources are disabled while uploading.
                PhotoActionButton("Scatta foto", Icons.Outlined.PhotoCamera, Car2Colors.Primary, !isUploading, onTakePhoto)
                PhotoActionButton("Galleria", Icons.Outlined.PhotoLibrary, Car2Colors.Success, !isUploading, onChooseFromGallery)
            }
        }
        FieldLabel("Note (opzionale)")
        NotesField(
            value = notes,
            onValueChange = onNotesChange,
            placeholder = "Aggiungi una descrizione...",
            enabled = !isUploading
        )
    }
    SheetActions {
        AppButton(
            text = "Annulla",
            onClick = onClose,
            modifier = Modifier.weight(1f),
            variant = ButtonVariant.Outline,
            enabled = !isUploading
        )
        // Enabled even with no photo selected; handleUpload rejects that case with an alert.
        // loading reflects isUploading.
        AppButton(
            text = "Carica Foto",
            onClick = onUpload,
            modifier = Modifier.weight(1f),
            enabled = !isProcessing,
            loading = isUploading
        )
    }
}

/**
 * Draws an 80 dp circular badge filled with color.tint15(), holding the icon in full color, with
 * the label underneath. The whole column is the click target, and clipping it before clickable
 * keeps the ripple inside the rounded corners. The icon has no content description because the
 * label text already names the action.
 */
@Composable
private fun PhotoActionButton(
    label: String,
    icon: ImageVector,
    color: Color,
    enabled: Boolean,
    onClick: () -> Unit
) {
    Column(
        modifier = Modifier
            .clip(RoundedCornerShape(12.dp))
            .clickable(enabled = enabled, onClick = onClick),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Box(
            modifier = Modifier
                .padding(bottom = 8.dp)
                .size(80.dp)
                .clip(CircleShape)
                .background(color.tint15()),
            contentAlignment = Alignment.Center
        ) {
            Icon(
                imageVector = icon,
                contentDescription = null,
                modifier = Modifier.size(32.dp),
                tint = color
            )
        }
        Text(
            text = label,
            color = Car2Colors.Text,
            fontSize = 14.sp,
            fontWeight = FontWeight.Medium
        )
    }
}

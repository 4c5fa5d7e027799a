/*
 * Runs an in-app QR scanner along with the camera-permission helpers it needs.
 * `readCameraPermission` combines three inputs: the system grant, the rationale flag of the host
 * Activity found by `hostActivity`, and a process-wide flag set by
 * `markCameraPermissionRequested`. Callers should therefore mark the request before asking the
 * system. `QrCameraPreview` builds one camera controller, keeps an ML Kit analyzer on it for as
 * long as the composable lives, and binds or unbinds the camera as `active` toggles. `ScanFrame`
 * only draws the corner overlay and holds no state.
 */
package it.draroza.car2.ui.components

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.content.Intent
import android.content.pm.PackageManager
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.net.Uri
import android.provider.Settings
import android.util.Log
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageAnalysis
import androidx.camera.mlkit.vision.MlKitAnalyzer
import androidx.camera.view.CameraController
import androidx.camera.view.LifecycleCameraController
import androidx.camera.view.PreviewView
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.lifecycle.compose.LocalLifecycleOwner
import com.google.mlkit.vision.barcode.BarcodeScanning
import com.google.mlkit.vision.barcode.BarcodeScannerOptions
import com.google.mlkit.vision.barcode.common.Barcode
import it.draroza.car2.ui.theme.Car2Colors

// Scanner QR eseguito in-process tramite CameraX + ML Kit on-device.
//
// Ruoli: `ScanFrame` = cornice con i quattro angoli evidenziati;
// `QrCameraPreview` = superficie camera con scansione on-device, attiva solo
// quando `active` è vero (la Camera viene liberata via DisposableEffect).

private var cameraPermissionRequested = false

/**
 * The flag lives only in memory and is never reset. After the process restarts, a user who denied
 * the permission reads as NotDetermined again.
 */
fun markCameraPermissionRequested() {
    cameraPermissionRequested = true
}

/**
 * Examples: refused once with the rationale shown gives NotDetermined; refused again without a
 * rationale after marking gives Denied; never marked and no rationale gives NotDetermined.
 */
fun readCameraPermission(context: Context): CameraPermission {
    if (ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA) ==
        PackageManager.PERMISSION_GRANTED) return CameraPermission.Granted
    val activity = hostActivity(context)
    if (activity != null &&
        ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.CAMERA)
    ) return CameraPermission.NotDetermined
    return if (cameraPermissionRequested) CameraPermission.Denied else CameraPermission.NotDetermined
}

/**
 * Any failure returns false, including a missing CameraManager hitting `!!` or a camera access
 * error. A device with no back-facing lens also returns false.
 */
fun hasBackCamera(context: Context): Boolean = try {
    val manager = context.getSystemService(CameraManager::class.java)!!
    manager.cameraIdList.any { id ->
        manager.getCameraCharacteristics(id).get(CameraCharacteristics.LENS_FACING) ==
            CameraCharacteristics.LENS_FACING_BACK
    }
} catch (_: Exception) {
    false
}

fun openAppSettings(context: Context) {
    // NEW_TASK lets a non-Activity context start the settings screen.
    context.startActivity(
        Intent(
            Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
            Uri.fromParts("package", context.packageName, null)
        ).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
    )
}

/**
 * Walks the ContextWrapper chain inward until it reaches an Activity. It returns null when the
 * chain ends without one, and the rationale check is then skipped.
 */
private fun hostActivity(context: Context): Activity? {
    var ctx: Context? = context
    while (ctx is ContextWrapper) {
        if (ctx is Activity) return ctx
        ctx = ctx.baseContext
    }
    return null
}

@Composable
fun ScanFrame() {
    Box(
        modifier = Modifier
            .size(250.dp)
            .drawBehind {
                // Each corner is two bars: a horizontal one of arm×t and a vertical one of t×arm.
                // At density 1 in the 250-pixel box, the top-right horizontal bar starts at x=210
                // and its vertical bar at x=246, so both sit flush with the edge.
                val arm = 40.dp.toPx()
                val t = 4.dp.toPx()
                val c = Car2Colors.primary
                val w = size.width
                val h = size.height
                // angolo superiore-sinistro
                drawRect(c, Offset(0f, 0f), Size(arm, t))
                drawRect(c, Offset(0f, 0f), Size(t, arm))
                // angolo superiore-destro
                drawRect(c, Offset(w - arm, 0f), Size(arm, t))
                drawRect(c, Offset(w - t, 0f), Size(t, arm))
                // angolo inferiore-sinistro
                drawRect(c, Offset(0f, h - t), Size(arm, t))
                drawRect(c, Offset(0f, h - arm), Size(t, arm))
                // angolo inferiore-destro
                drawRect(c, Offset(w - arm, h - t), Size(arm, t))
                drawRect(c, Offset(w - t, h - arm), Size(t, arm))
            }
    )
}

@Composable
fun QrCameraPreview(
    active: Boolean,
    onCode: (String) -> Unit,
    modifier: Modifier
) {
    val context = LocalContext.current
    val lifecycleOwner = LocalLifecycleOwner.current
    // Lets the analyzer call the latest onCode without being reinstalled when the caller passes a
    // new lambda.
    val onCodeState = rememberUpdatedState(onCode)

    // Created once and kept across recompositions, using the back camera with image analysis
    // enabled.
    val controller = remember {
        LifecycleCameraController(context).apply {
            cameraSelector = CameraSelector.DEFAULT_BACK_CAMERA
            setEnabledUseCases(CameraController.IMAGE_ANALYSIS)
        }
    }

    // Analisi QR on-device con ML Kit; vengono segnalati solo codici non vuoti.
    DisposableEffect(controller) {
        val scanner = BarcodeScanning.getClient(
            BarcodeScannerOptions.Builder().setBarcodeFormats(Barcode.FORMAT_QR_CODE).build()
        )
        // The main executor runs both the analyzer and the result callback. So onCode runs on the
        // main thread, possibly once per analyzed frame while a code stays in view.
        val executor = ContextCompat.getMainExecutor(context)
        controller.setImageAnalysisAnalyzer(
            executor,
            MlKitAnalyzer(listOf(scanner), ImageAnalysis.COORDINATE_SYSTEM_ORIGINAL, executor) { result ->
                val codes = result.getValue(scanner)
                val raw = codes?.firstOrNull { it.format == Barcode.FORMAT_QR_CODE }?.rawValue
                if (!raw.isNullOrEmpty()) onCodeState.value.invoke(raw)
            }
        )
        // The analyzer is cleared before unbinding, and the scanner is closed last.
        onDispose {
            controller.clearImageAnalysisAnalyzer()
            controller.unbind()
            scanner.close()
        }
    }

    // La Camera si collega al lifecycle solo se `active`, altrimenti viene scollegata.
    LaunchedEffect(active, lifecycleOwner) {
        try {
            // Runs again whenever active or the lifecycle owner changes. Binding failures are
            // logged, not rethrown.
            if (active) controller.bindToLifecycle(lifecycleOwner) else controller.unbind()
        } catch (e: Exception) {
            Log.e("QRScanner", "Fotocamera non disponibile: ${e.message}")
        }
    }

    AndroidView(
        factory = { ctx ->
            PreviewView(ctx).apply {
                // COMPATIBLE mode uses a TextureView, and FILL_CENTER scales the feed to fill the
                // box, cropping what overflows.
                implementationMode = PreviewView.ImplementationMode.COMPATIBLE
                scaleType = PreviewView.ScaleType.FILL_CENTER
                this.controller = controller
            }
        },
        modifier = modifier
    )
}

/*
 * Shows a commessa's photos one at a time in a full-screen dialog. The dialog has a near-black
 * backdrop, side arrows, an "N / M" counter, a close button and optional notes. PhotoViewer keeps
 * no selection state of its own: the caller passes the list and the current index, and the arrows
 * only report the new index through onIndexChange. The shown photo therefore changes only when the
 * caller recomposes with that index. ViewerRoundButton draws each circular translucent control in
 * the overlay.
 */
package it.draroza.car2.feature.commesse

import android.os.Build
import android.view.WindowManager
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.MutableTransitionState
import androidx.compose.animation.fadeIn
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.systemBars
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowLeft
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.compose.ui.window.DialogWindowProvider
import androidx.core.view.WindowCompat
import coil.compose.AsyncImage
import it.draroza.car2.app.LocalAppContainer
import it.draroza.car2.core.model.JobImage

/**
 * Visualizzatore a tutto schermo delle foto della commessa.
 *
 * - Si chiude con la X o con il tasto back; il click esterno non chiude il dialog
 *   (`dismissOnClickOutside = false`).
 * - L'indice della foto mostrata e` gestito dal chiamante tramite `onIndexChange`.
 * - Frecce di navigazione laterali + indicatore "N / M" + note sotto se presenti.
 */
@Composable
fun PhotoViewer(
    images: List<JobImage>,
    index: Int,
    onIndexChange: (Int) -> Unit,
    onClose: () -> Unit,
) {
    // The app container is used below to turn each image path into the model that AsyncImage
    // loads.
    val container = LocalAppContainer.current
    // index must lie in 0..images.lastIndex; an empty list or an out-of-range index throws here,
    // before the dialog is shown.
    val image = images[index]

    // Back press reaches onClose through onDismissRequest. usePlatformDefaultWidth = false lets
    // the content span the whole window instead of the platform dialog width.
    Dialog(
        onDismissRequest = onClose,
        properties = DialogProperties(
            usePlatformDefaultWidth = false,
            decorFitsSystemWindows = false,
            dismissOnBackPress = true,
            dismissOnClickOutside = false,
        ),
    ) {
        // Finestra del dialog senza oscuramento, estesa sotto le barre di sistema e il notch,
        // con icone di sistema chiare.
        val view = LocalView.current
        // SideEffect runs after every successful recomposition, so this window setup is reapplied
        // on each photo change. Only the attribute rewrite below is guarded so that it happens
        // once.
        SideEffect {
            (view.parent as? DialogWindowProvider)?.window?.let {
                it.setDimAmount(0f)
                // On API 30 and later, fitInsetsTypes is cleared so the window is not inset away
                // from the system bars. After the first pass the value is already 0, so the check
                // skips the rewrite. Reassigning attributes is what pushes the modified params
                // back to the window.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && it.attributes.fitInsetsTypes != 0) {
                    it.attributes = it.attributes.apply {
                        fitInsetsTypes = 0
                        layoutInDisplayCutoutMode =
                            WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_ALWAYS
                    }
                }
                // false selects light system bar icons, which stay readable over the black
                // background.
                WindowCompat.getInsetsController(it, view).isAppearanceLightStatusBars = false
                WindowCompat.getInsetsController(it, view).isAppearanceLightNavigationBars = false
            }
        }
        // Fade-in del contenuto all'apertura.
        val visibleState = remember { MutableTransitionState(false).apply { targetState = true } }
        // The transition state is remembered, so the fade runs once when the dialog opens.
        // Switching photos recomposes with a new index but does not restart the animation.
        AnimatedVisibility(visibleState = visibleState, enter = fadeIn()) {
            // maxHeight sizes the photo: with 800.dp available the image gets 560.dp, and
            // ContentScale.Fit scales it to fit both that height and the full width. The photo is
            // centred on the whole window, while only the overlay Box below applies system bar
            // insets to keep the controls clear of the bars.
            BoxWithConstraints(
                modifier = Modifier
                    .fillMaxSize()
                    .background(Color.Black.copy(alpha = 0.95f))
                    // Assorbe i tap sullo sfondo.
                    .blockTouches()
            ) {
                // Foto centrata, alta il 70% dello spazio disponibile e scalata
                // mantenendo le proporzioni.
                AsyncImage(
                    model = container.imageUrl(image.imagePath),
                    contentDescription = "Foto ${index + 1} di ${images.size}",
                    contentScale = ContentScale.Fit,
                    modifier = Modifier
                        .align(Alignment.Center)
                        .fillMaxWidth()
                        .height(maxHeight * 0.70f)
                )

                // Overlay: contatore + X in alto, frecce laterali, note sotto.
                Box(
                    modifier = Modifier
                        .fillMaxSize()
                        .windowInsetsPadding(WindowInsets.systemBars)
                ) {
                    // Contatore in alto a sinistra
                    Text(
                        text = "${index + 1} / ${images.size}",
                        color = Color.White,
                        fontSize = 16.sp,
                        fontWeight = FontWeight.SemiBold,
                        modifier = Modifier
                            .align(Alignment.TopStart)
                            .padding(start = 20.dp, top = 56.dp)
                    )
                    // X in alto a destra
                    ViewerRoundButton(
                        icon = Icons.Filled.Close,
                        description = "Chiudi",
                        buttonSize = 40,
                        iconSize = 28,
                        onClick = onClose,
                        modifier = Modifier
                            .align(Alignment.TopEnd)
                            .padding(end = 20.dp, top = 50.dp)
                    )

                    // Frecce navigazione (solo se ha senso)
                    if (images.size > 1) {
                        // Each arrow appears only when a photo exists in its direction, so the
                        // index passed to onIndexChange never leaves 0..lastIndex. With 3 photos,
                        // index 0 shows only the right arrow, index 1 shows both and index 2 only
                        // the left.
                        if (index > 0) {
                            ViewerRoundButton(
                                icon = Icons.AutoMirrored.Filled.KeyboardArrowLeft,
                                description = "Foto precedente",
                                buttonSize = 48,
                                iconSize = 32,
                                onClick = { onIndexChange(index - 1) },
                                modifier = Modifier
                                    .align(Alignment.CenterStart)
                                    .padding(start = 12.dp)
                            )
                        }
                        if (index < images.lastIndex) {
                            ViewerRoundButton(
                                icon = Icons.AutoMirrored.Filled.KeyboardArrowRight,
                                description = "Foto successiva",
                                buttonSize = 48,
                                iconSize = 32,
                                onClick = { onIndexChange(index + 1) },
                                modifier = Modifier
                                    .align(Alignment.CenterEnd)
                                    .padding(end = 12.dp)
                            )
                        }
                    }

                    // Note (se presenti) in basso
                    if (!image.notes.isNullOrEmpty()) {
                        // The modifier order matters. The first padding acts as an outer margin,
                        // including the 60.dp gap from the bottom. clip and background then paint
                        // the rounded dark panel, and the final 12.dp padding spaces the text
                        // inside it.
                        Text(
                            text = image.notes,
                            color = Color.White,
                            fontSize = 14.sp,
                            textAlign = TextAlign.Center,
                            modifier = Modifier
                                .align(Alignment.BottomCenter)
                                .fillMaxWidth()
                                .padding(bottom = 60.dp, start = 20.dp, end = 20.dp)
                                .clip(RoundedCornerShape(8.dp))
                                .background(Color.Black.copy(alpha = 0.6f))
                                .padding(12.dp)
                        )
                    }
                }
            }
        }
    }
}

/**
 * Sizes arrive as plain Int values and are converted to dp; for example, 48 and 32 give a 48.dp
 * circle with a 32.dp icon centred in it.
 */
@Composable
private fun ViewerRoundButton(
    icon: ImageVector,
    description: String,
    buttonSize: Int,
    iconSize: Int,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // clip comes before background and clickable, so both the fill and the pressed indication are
    // confined to the circle rather than the square bounds.
    Box(
        modifier = modifier
            .size(buttonSize.dp)
            .clip(CircleShape)
            .background(Color.White.copy(alpha = 0.2f))
            .clickable(onClick = onClick),
        contentAlignment = Alignment.Center
    ) {
        // The description is set on the Icon, so accessibility services announce the button by it,
        // for example "Chiudi" for the X.
        Icon(
            imageVector = icon,
            contentDescription = description,
            tint = Color.White,
            modifier = Modifier.size(iconSize.dp)
        )
    }
}

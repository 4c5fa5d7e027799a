/*
 * Shows caller content as a modal sheet that slides up from the bottom of a full-screen dialog,
 * over a half-transparent black backdrop. After each composition the dialog window is adjusted so
 * that the composable's own imePadding and navigationBarsPadding handle the insets. Only a back
 * press reaches onClose, and taps on the backdrop are swallowed. The sheet's height is capped at a
 * fraction of the space left above the keyboard.
 */
package it.draroza.car2.ui.components

import android.os.Build
import android.view.WindowManager
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.MutableTransitionState
import androidx.compose.animation.slideInVertically
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogWindowProvider
import androidx.compose.ui.window.DialogProperties
import it.draroza.car2.ui.theme.Car2Colors

// Bottom sheet custom.
// Usa Dialog fullscreen + AnimatedVisibility(slideInVertically). DialogProperties:
//   - usePlatformDefaultWidth = false  → la finestra del Dialog prende tutta la larghezza schermo
//   - decorFitsSystemWindows = false   → il nostro contenuto gestisce gli inset manualmente
// Insetti gestiti esplicitamente:
//   - imePadding() al BoxWithConstraints → lo sheet sale sopra la tastiera quando appare.
//   - navigationBarsPadding() al Column interno → padding sotto per la nav bar.
//   - heightIn(max = maxHeightFraction dell'altezza disponibile) ancorato a BottomCenter.
@Composable
fun AppBottomSheet(
    onClose: () -> Unit,
    maxHeightFraction: Float = 0.9f,
    content: @Composable ColumnScope.() -> Unit,
) {
    // Click-outside is disabled, so onDismissRequest fires only on back press. The transition is
    // never set back to false here, so the sheet leaves without a slide-out when the caller
    // removes it from composition in onClose.
    Dialog(
        onDismissRequest = onClose,
        properties = DialogProperties(
            dismissOnBackPress = true,
            dismissOnClickOutside = false,
            usePlatformDefaultWidth = false,
            decorFitsSystemWindows = false,
        ),
    ) {
        // Configurazione della finestra del Dialog, dopo la composizione:
        //   - niente oscuramento di sistema (lo sfondo semitrasparente lo disegna il Box).
        //   - su Android 11+ disattiva il fitting degli inset della finestra e consente il
        //     disegno sotto il cutout, così gli inset li gestisce il contenuto.
        //   - forza SOFT_INPUT_ADJUST_RESIZE se non già impostato.
        val view = LocalView.current
        // SideEffect runs after every successful recomposition, so the checks below write to the
        // window only when a value differs. If the view's parent is not a DialogWindowProvider,
        // the whole block is skipped.
        SideEffect {
            (view.parent as? DialogWindowProvider)?.window?.let { w ->
                w.setDimAmount(0f)
                // The fitInsetsTypes check stops attributes from being reassigned on every
                // recomposition once they are zeroed.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R &&
                    w.attributes.fitInsetsTypes != 0) {
                    // The modified LayoutParams are assigned back because setting the window's
                    // attributes is what applies them to the window.
                    w.attributes = w.attributes.apply {
                        fitInsetsTypes = 0
                        layoutInDisplayCutoutMode =
                            WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_ALWAYS
                    }
                }
                // Only the adjust bits are compared and replaced, so the state bits are kept. For
                // example, STATE_HIDDEN | ADJUST_PAN masks to ADJUST_PAN, which differs from
                // ADJUST_RESIZE, so the new mode is STATE_HIDDEN | ADJUST_RESIZE.
                if ((w.attributes.softInputMode and
                        WindowManager.LayoutParams.SOFT_INPUT_MASK_ADJUST) !=
                    WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE) {
                    // SOFT_INPUT_ADJUST_RESIZE is deprecated from Android 11, hence the
                    // suppression.
                    @Suppress("DEPRECATION")
                    w.setSoftInputMode(
                        (w.attributes.softInputMode and
                                WindowManager.LayoutParams.SOFT_INPUT_MASK_ADJUST.inv()) or
                            WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE)
                }
            }
        }

        // Starting at false with the target set to true makes AnimatedVisibility play the slide on
        // first composition. Because the state is remembered, later recompositions do not replay
        // it.
        val transition = remember { MutableTransitionState(false).apply { targetState = true } }
        val backdropInteraction = remember { MutableInteractionSource() }

        // Lo sfondo assorbe i tocchi senza indicazione visiva.
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(Color.Black.copy(alpha = 0.5f))
                .clickable(
                    interactionSource = backdropInteraction,
                    indication = null,
                    onClick = {},
                ),
            contentAlignment = Alignment.TopStart,
        ) {
            // imePadding shrinks these constraints by the keyboard height, so maxHeight is the
            // space above the keyboard.
            BoxWithConstraints(
                modifier = Modifier
                    .fillMaxSize()
                    .imePadding(),
                contentAlignment = Alignment.BottomCenter,
            ) {
                // With 800dp of height and a 300dp keyboard, maxHeight is 500dp, and the default
                // 0.9 caps the sheet at 450dp.
                val sheetMaxHeight = maxHeight * maxHeightFraction
                // A lambda returning the full height starts the sheet exactly one sheet-height
                // lower, just below the bottom edge.
                AnimatedVisibility(
                    visibleState = transition,
                    enter = slideInVertically { it },
                ) {
                    // The sheet's own no-op clickable consumes taps on its empty area, so they
                    // stop there instead of reaching the backdrop's clickable.
                    val sheetInteraction = remember { MutableInteractionSource() }
                    // navigationBarsPadding comes after background, so the card colour extends
                    // under the navigation bar while the content sits above it. The heightIn cap
                    // includes that padding.
                    Column(
                        modifier = Modifier
                            .fillMaxWidth()
                            .heightIn(max = sheetMaxHeight)
                            .clip(
                                RoundedCornerShape(
                                    topStart = 20.dp,
                                    topEnd = 20.dp,
                                    bottomStart = 0.dp,
                                    bottomEnd = 0.dp,
                                ),
                            )
                            .background(Car2Colors.card)
                            .clickable(
                                interactionSource = sheetInteraction,
                                indication = null,
                                onClick = {},
                            )
                            .navigationBarsPadding(),
                        verticalArrangement = Arrangement.Top,
                        horizontalAlignment = Alignment.Start,
                        content = content,
                    )
                }
            }
        }
    }
}

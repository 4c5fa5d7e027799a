package it.draroza.car2.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import it.draroza.car2.ui.theme.Car2Colors

/** Stile del pulsante: colore pieno, oppure solo bordo ([Outline]). */
enum class ButtonVariant { Primary, Success, Warning, Danger, Outline }

/**
 * Pulsante dell'app. Disabilitato (e attenuato a [disabledAlpha]) se ![enabled]; durante
 * [loading] mostra uno spinner al posto del testo e non accetta tocchi.
 */
@Composable
fun AppButton(
    text: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    variant: ButtonVariant = ButtonVariant.Primary,
    enabled: Boolean = true,
    loading: Boolean = false,
    icon: ImageVector? = null,
    disabledAlpha: Float = 0.5f,
) {
    val color = when (variant) {
        ButtonVariant.Primary, ButtonVariant.Outline -> Car2Colors.Primary
        ButtonVariant.Success -> Car2Colors.Success
        ButtonVariant.Warning -> Car2Colors.Warning
        ButtonVariant.Danger -> Car2Colors.Danger
    }
    val outline = variant == ButtonVariant.Outline
    val contentColor = if (outline) color else Color.White
    val shape = RoundedCornerShape(10.dp)
    Box(
        modifier = modifier
            .alpha(if (enabled) 1f else disabledAlpha)
            .heightIn(min = 48.dp)
            .clip(shape)
            .background(if (outline) Car2Colors.Card else color)
            .then(if (outline) Modifier.border(1.dp, color, shape) else Modifier)
            .clickable(enabled = enabled && !loading, role = Role.Button, onClick = onClick)
            .padding(horizontal = 16.dp, vertical = 12.dp),
        contentAlignment = Alignment.Center,
    ) {
        if (loading) {
            CircularProgressIndicator(Modifier.size(20.dp), color = contentColor, strokeWidth = 2.dp)
        } else {
            Row(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                if (icon != null) Icon(icon, contentDescription = null, tint = contentColor, modifier = Modifier.size(20.dp))
                Text(text, color = contentColor, fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
            }
        }
    }
}

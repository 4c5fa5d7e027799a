/*
 * Shared Compose building blocks for the job sheets: a header with a close button, labels and
 * section titles, text inputs, an hours and minutes pair, work-type chips, a job info box, an
 * action row and a status badge, plus a few Context and Modifier helpers. Every input is
 * stateless: the caller passes the current value and gets edits back through a callback, so it
 * must store the new value for anything to change on screen. NotesField and the duration inputs
 * are thin presets of CommesseTextField, which holds the shared look, so a style change there
 * reaches all of them.
 */
package it.draroza.car2.feature.commesse

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.content.Intent
import android.net.Uri
import android.provider.Settings
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import it.draroza.car2.core.model.JobStatus
import it.draroza.car2.core.model.WorkType
import it.draroza.car2.ui.theme.Car2Colors

internal val ImputazioneColor = Color(0xFF8B5CF6)

/**
 * Keeps the color's RGB and replaces its alpha with a fixed small value, giving a faint wash of
 * the same hue.
 */
internal fun Color.tint15(): Color = copy(alpha = 0.08235294f)

@Composable
internal fun SheetHeader(title: String, onClose: () -> Unit) {
    Column(Modifier.fillMaxWidth()) {
        // The title takes all leftover width through weight(1f), so a long title wraps instead of
        // pushing the close button off the right edge.
        Row(
            modifier = Modifier.fillMaxWidth().padding(20.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                text = title,
                modifier = Modifier.weight(1f),
                fontSize = 20.sp,
                fontWeight = FontWeight.Bold,
                color = Car2Colors.text,
            )
            // clip comes before clickable so the ripple is rounded, and padding comes after it so
            // the 4dp ring around the icon is also tappable.
            Box(
                modifier = Modifier
                    .clip(RoundedCornerShape(16.dp))
                    .clickable(onClick = onClose)
                    .padding(4.dp),
            ) {
                Icon(Icons.Filled.Close, contentDescription = "Chiudi", tint = Car2Colors.text, modifier = Modifier.size(24.dp))
            }
        }
        HorizontalDivider(color = Car2Colors.border, thickness = 1.dp)
    }
}

@Composable
internal fun FieldLabel(text: String, modifier: Modifier = Modifier) {
    // The caller's modifier is applied first and the bottom padding is appended, so it always sits
    // between the label and the field below it.
    Text(
        text = text,
        modifier = modifier.padding(bottom = 8.dp),
        fontSize = 14.sp,
        fontWeight = FontWeight.Medium,
        color = Car2Colors.text,
    )
}

/**
 * Campo di testo: riquadro con bordo e angoli arrotondati, sfondo
 * [backgroundColor].
 */
@Composable
internal fun CommesseTextField(
    value: String,
    onValueChange: (String) -> Unit,
    modifier: Modifier = Modifier,
    placeholder: String = "",
    keyboardType: KeyboardType = KeyboardType.Text,
    singleLine: Boolean = true,
    fontSize: TextUnit = 16.sp,
    fontWeight: FontWeight = FontWeight.Normal,
    textAlign: TextAlign = TextAlign.Start,
    horizontalPadding: Dp = 14.dp,
    minHeight: Dp = Dp.Unspecified,
    backgroundColor: Color = Car2Colors.background,
    enabled: Boolean = true,
    cornerRadius: Dp = 8.dp,
) {
    // One shape is used for clip and border so the background and the outline follow the same
    // rounded corners.
    val shape = RoundedCornerShape(cornerRadius)
    val textStyle = TextStyle(
        fontSize = fontSize,
        fontWeight = fontWeight,
        color = Car2Colors.text,
        textAlign = textAlign,
    )
    BasicTextField(
        value = value,
        onValueChange = onValueChange,
        enabled = enabled,
        singleLine = singleLine,
        textStyle = textStyle,
        keyboardOptions = KeyboardOptions(keyboardType = keyboardType),
        cursorBrush = SolidColor(Car2Colors.primary),
        modifier = modifier
            .heightIn(min = minHeight)
            .clip(shape)
            .background(backgroundColor)
            .border(1.dp, Car2Colors.border, shape),
        decorationBox = { inner ->
            Box(
                modifier = Modifier.padding(
                    horizontal = horizontalPadding,
                    vertical = if (singleLine) 12.dp else 10.dp,
                ),
                contentAlignment = if (singleLine) Alignment.CenterStart else Alignment.TopStart,
            ) {
                // The placeholder is drawn in the same Box just under the inner field, so it
                // shares the alignment and padding and disappears once the first character is
                // typed.
                if (value.isEmpty() && placeholder.isNotEmpty()) {
                    Text(placeholder, style = textStyle.copy(color = Car2Colors.textSecondary, textAlign = textAlign))
                }
                // inner() must be called exactly once, since it places the editable text itself;
                // omitting it leaves the field blank and unusable.
                inner()
            }
        },
    )
}

@Composable
internal fun NotesField(
    value: String,
    onValueChange: (String) -> Unit,
    placeholder: String,
    modifier: Modifier = Modifier,
    fontSize: TextUnit = 16.sp,
    enabled: Boolean = true,
) {
    // Multi-line mode switches the decoration to top-start alignment with 10dp vertical padding,
    // and the 80dp minimum keeps an empty note a visible box.
    CommesseTextField(
        value = value,
        onValueChange = onValueChange,
        placeholder = placeholder,
        singleLine = false,
        fontSize = fontSize,
        horizontalPadding = 12.dp,
        minHeight = 80.dp,
        enabled = enabled,
        modifier = modifier.fillMaxWidth(),
    )
}

/** Campi ore : minuti affiancati con label sotto (pill grandi, centrati). */
@Composable
internal fun DurationFields(
    hours: String,
    onHoursChange: (String) -> Unit,
    minutes: String,
    onMinutesChange: (String) -> Unit,
) {
    // The row aligns children to the top, so the colon needs its own 12dp top padding to sit level
    // with the text inside the fields.
    Row(
        modifier = Modifier.fillMaxWidth(),
        verticalAlignment = Alignment.Top,
        horizontalArrangement = Arrangement.spacedBy(8.dp, Alignment.CenterHorizontally),
    ) {
        DurationField(hours, onHoursChange, "0", "ore")
        Text(":", fontSize = 24.sp, fontWeight = FontWeight.SemiBold, color = Car2Colors.text, modifier = Modifier.padding(top = 12.dp))
        DurationField(minutes, onMinutesChange, "00", "min")
    }
}

@Composable
private fun DurationField(value: String, onValueChange: (String) -> Unit, placeholder: String, label: String) {
    Column(horizontalAlignment = Alignment.CenterHorizontally) {
        // Width is held between 80dp and 96dp so both fields stay the same size whether they show
        // the placeholder or two large digits.
        CommesseTextField(
            value = value,
            onValueChange = { onValueChange(it.take(2)) },
            placeholder = placeholder,
            keyboardType = KeyboardType.Number,
            fontSize = 24.sp,
            fontWeight = FontWeight.SemiBold,
            textAlign = TextAlign.Center,
            horizontalPadding = 12.dp,
            modifier = Modifier.widthIn(min = 80.dp, max = 96.dp),
        )
        Text(label, fontSize = 12.sp, color = Car2Colors.textSecondary, modifier = Modifier.padding(top = 4.dp))
    }
}

/** Selettore pillole tipologia lavoro (wrap). */
@Composable
internal fun WorkTypeChips(
    workTypes: List<WorkType>,
    selectedId: Int?,
    onSelect: (Int) -> Unit,
) {
    // FlowRow wraps chips onto new lines when the row is full, with 8dp gaps both across and
    // between lines.
    FlowRow(
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        for (type in workTypes) {
            // A null selectedId matches no id, so no chip is highlighted; the highlight follows
            // only the id the caller passes back in.
            val selected = selectedId == type.id
            val shape = RoundedCornerShape(20.dp)
            // Modifier order matters: background and border are drawn inside the clip, and padding
            // comes after clickable so the whole pill, not just the text, responds to taps.
            Text(
                text = type.name,
                fontSize = 14.sp,
                fontWeight = if (selected) FontWeight.Medium else FontWeight.Normal,
                color = if (selected) Color.White else Car2Colors.text,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                modifier = Modifier
                    .clip(shape)
                    .background(if (selected) Car2Colors.primary else Car2Colors.background)
                    .border(1.dp, if (selected) Car2Colors.primary else Car2Colors.border, shape)
                    .clickable { onSelect(type.id) }
                    .padding(horizontal = 16.dp, vertical = 10.dp),
            )
        }
    }
}

/** Riquadro con l'etichetta "Commessa" e il titolo. */
@Composable
internal fun JobInfoBox(title: String) {
    // The first padding is an outer margin outside the rounded background; the second, applied
    // after background, is the inner spacing around the two texts.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(top = 16.dp, bottom = 16.dp)
            .clip(RoundedCornerShape(8.dp))
            .background(Car2Colors.background)
            .padding(12.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        Text(
            text = "Commessa",
            fontSize = 12.sp,
            color = Car2Colors.textSecondary,
            modifier = Modifier.padding(bottom = 4.dp),
        )
        Text(
            text = title,
            fontSize = 16.sp,
            fontWeight = FontWeight.SemiBold,
            color = Car2Colors.text,
        )
    }
}

/** Fila di bottoni azione. */
@Composable
internal fun SheetActions(content: @Composable RowScope.() -> Unit) {
    // Content runs in RowScope so callers can give buttons weight to share the width; there is no
    // top padding, so spacing above comes from the preceding content.
    Row(
        modifier = Modifier.fillMaxWidth().padding(start = 20.dp, end = 20.dp, bottom = 20.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(12.dp),
    ) { content() }
}

@Composable
internal fun StatusBadge(status: String, fontSize: TextUnit = 11.sp, horizontalPadding: Dp = 10.dp) {
    // Text and background color are both looked up from the same raw status string, keeping the
    // label and its color in step.
    Text(
        text = JobStatus.label(status),
        fontSize = fontSize,
        fontWeight = FontWeight.SemiBold,
        color = Color.White,
        maxLines = 1,
        modifier = Modifier
            .clip(RoundedCornerShape(12.dp))
            .background(Car2Colors.statusColor(status))
            .padding(horizontal = horizontalPadding, vertical = 4.dp),
    )
}

@Composable
internal fun SectionTitle(text: String) {
    Text(
        text = text.uppercase(),
        modifier = Modifier.padding(bottom = 8.dp),
        fontSize = 12.sp,
        fontWeight = FontWeight.SemiBold,
        color = Car2Colors.textSecondary,
    )
}

@Composable
internal fun OperatorLabel(name: String) {
    Text(
        text = name,
        fontSize = 11.sp,
        fontWeight = FontWeight.Medium,
        color = Car2Colors.operatorHighlight,
        modifier = Modifier.padding(top = 1.dp),
    )
}

/**
 * A clickable with no indication and a no-op handler consumes taps without a ripple, so touches on
 * this area never reach composables underneath.
 */
internal fun Modifier.blockTouches(): Modifier =
    this.clickable(interactionSource = null, indication = null, onClick = {})

/** Primo valore non nullo e non vuoto, altrimenti [fallback]. */
internal fun firstNonEmpty(vararg values: String?, fallback: String): String =
    values.firstOrNull { !it.isNullOrEmpty() } ?: fallback

/** Activity proprietaria del contesto (risale la catena dei ContextWrapper). */
internal fun Context.findActivity(): Activity? {
    // The loop follows baseContext through each wrapper; an Application context stops at a base
    // that is not a ContextWrapper and yields null, so callers must handle the null case.
    var current = this
    while (current is ContextWrapper) {
        if (current is Activity) return current
        current = current.baseContext
    }
    return null
}

internal fun Context.openAppSettings() {
    // Builds a "package:" URI for this app so the system opens this app's own details page in
    // Settings.
    val intent = Intent(
        Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
        Uri.fromParts("package", packageName, null),
    ).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
    // runCatching swallows any exception from startActivity, so if no screen can handle the intent
    // the call silently does nothing.
    runCatching { startActivity(intent) }
}

/*
 * Shared Jetpack Compose building blocks for the lavoro screens: a themed card, a colored badge, a
 * text field with a placeholder, header, search and action rows for sheets, a lifecycle hook and
 * an Activity lookup. The composables hold no state of their own; callers own the text values and
 * callbacks and pass them in. SheetSearchField is built on LavoroTextField, and all pieces take
 * their colors from Car2Colors.
 */
package it.draroza.car2.feature.lavoro

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LifecycleEventEffect
import it.draroza.car2.ui.theme.Car2Colors

// Alpha given on a 0..255 scale
fun Color.hexAlpha(alpha: Int): Color = copy(alpha = alpha / 255f)

@Composable
fun LavoroCard(
    modifier: Modifier = Modifier,
    color: Color = Car2Colors.card,
    stroke: BorderStroke? = null,
    contentPadding: PaddingValues = PaddingValues(16.dp),
    horizontalAlignment: Alignment.Horizontal = Alignment.Start,
    onClick: (() -> Unit)? = null,
    content: @Composable ColumnScope.() -> Unit
) {
    // Shape, colors and elevation are built once so both Card branches below get identical
    // styling.
    val shape = RoundedCornerShape(12.dp)
    val colors = CardDefaults.cardColors(containerColor = color)
    val elevation = CardDefaults.cardElevation(defaultElevation = 3.dp)
    // The body is held in a lambda so the same padded, full-width Column is used whichever Card
    // overload is picked.
    val inner: @Composable () -> Unit = {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(contentPadding),
            horizontalAlignment = horizontalAlignment,
            content = content
        )
    }
    // The clickable Card overload is used only when onClick is given, so cards without a handler
    // get no click behaviour or ripple.
    if (onClick != null) {
        Card(onClick = onClick, modifier = modifier, shape = shape, colors = colors, elevation = elevation, border = stroke) { inner() }
    } else {
        Card(modifier = modifier, shape = shape, colors = colors, elevation = elevation, border = stroke) { inner() }
    }
}

@Composable
fun ColorBadge(
    text: String,
    color: Color,
    modifier: Modifier = Modifier,
    textSize: Int = 12,
    paddingHorizontal: Dp = 12.dp,
    paddingVertical: Dp = 4.dp,
    cornerRadius: Dp = 12.dp
) {
    // Modifier order matters: clip comes before background so the color fills only the rounded
    // shape, and padding comes after so the color also spreads under the padding.
    Box(
        modifier = modifier
            .clip(RoundedCornerShape(cornerRadius))
            .background(color)
            .padding(horizontal = paddingHorizontal, vertical = paddingVertical),
        contentAlignment = Alignment.TopStart
    ) {
        // The text is always white, whatever badge color is passed.
        Text(text = text, color = Color.White, fontSize = textSize.sp, fontWeight = FontWeight.SemiBold)
    }
}

@Composable
fun LavoroTextField(
    value: String,
    onValueChange: (String) -> Unit,
    placeholder: String,
    modifier: Modifier = Modifier,
    textStyle: TextStyle = TextStyle(fontSize = 14.sp),
    singleLine: Boolean = true,
    height: Dp = 0.dp,
    keyboardOptions: KeyboardOptions = KeyboardOptions.Default,
    contentPadding: PaddingValues = PaddingValues(12.dp),
    background: Color = Car2Colors.background,
    enabled: Boolean = true,
    showPlaceholder: Boolean = true
) {
    // merge takes specified values from its argument, so the text color is always Car2Colors.text
    // even if the caller's textStyle sets another color.
    val style = textStyle.merge(TextStyle(color = Car2Colors.text))
    BasicTextField(
        value = value,
        onValueChange = onValueChange,
        modifier = modifier,
        enabled = enabled,
        textStyle = style,
        keyboardOptions = keyboardOptions,
        singleLine = singleLine,
        cursorBrush = SolidColor(Car2Colors.primary),
        decorationBox = { inner: @Composable () -> Unit ->
            val boxModifier = Modifier
                .fillMaxWidth()
                .then(if (height > 0.dp) Modifier.height(height) else Modifier)
                .clip(RoundedCornerShape(8.dp))
                .background(background)
                .padding(contentPadding)
            Box(
                modifier = boxModifier,
                contentAlignment = if (singleLine && height <= 0.dp) Alignment.CenterStart else Alignment.TopStart
            ) {
                // The placeholder reuses the field style with the secondary color, and shows only
                // while the value is empty; it is drawn first, so the editable text sits on top of
                // it.
                if (value.isEmpty() && showPlaceholder) {
                    Text(text = placeholder, color = Car2Colors.textSecondary, style = style)
                }
                // inner is the actual editable text and cursor, so the decoration box must call
                // it, once.
                inner()
            }
        }
    )
}

@Composable
fun SheetHeader(title: String, onBack: (() -> Unit)?) {
    Column(modifier = Modifier.fillMaxWidth(), horizontalAlignment = Alignment.Start) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(start = 20.dp, top = 12.dp, end = 12.dp, bottom = 12.dp)
                .heightIn(min = 40.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // weight(1f) gives the title all remaining width, keeping the close button pinned at
            // the end.
            Text(
                text = title,
                modifier = Modifier.weight(1f),
                color = Car2Colors.text,
                fontSize = 20.sp,
                fontWeight = FontWeight.Bold
            )
            // With a null onBack no close button is shown; the divider below is still drawn.
            if (onBack != null) {
                IconButton(onClick = onBack) {
                    Icon(imageVector = Icons.Filled.Close, contentDescription = "Chiudi")
                }
            }
        }
        HorizontalDivider(thickness = 1.dp, color = Car2Colors.border)
    }
}

@Composable
fun SheetSearchField(value: String, onValueChange: (String) -> Unit, placeholder: String) {
    // The first padding acts as an outer margin; clip, background and border then apply inside it,
    // and the last padding spaces the icon and field from the rounded edge.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(start = 16.dp, top = 16.dp, end = 16.dp, bottom = 8.dp)
            .clip(RoundedCornerShape(8.dp))
            .background(Car2Colors.background)
            .border(1.dp, Car2Colors.border, RoundedCornerShape(8.dp))
            .padding(horizontal = 12.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Icon(
            imageVector = Icons.Filled.Search,
            contentDescription = null,
            modifier = Modifier.size(20.dp),
            tint = Car2Colors.textSecondary
        )
        // The field's own background is transparent so only the row's rounded, bordered background
        // shows, and weight(1f) lets it fill the width left after the 20dp icon.
        LavoroTextField(
            value = value,
            onValueChange = onValueChange,
            placeholder = placeholder,
            modifier = Modifier.weight(1f),
            textStyle = TextStyle(fontSize = 16.sp),
            contentPadding = PaddingValues(horizontal = 8.dp, vertical = 12.dp),
            background = Color.Transparent,
            showPlaceholder = true
        )
    }
}

@Composable
fun SheetActions(
    showDivider: Boolean = true,
    contentPadding: PaddingValues = PaddingValues(16.dp),
    content: @Composable RowScope.() -> Unit
) {
    Column(modifier = Modifier.fillMaxWidth(), horizontalAlignment = Alignment.Start) {
        if (showDivider) HorizontalDivider(thickness = 1.dp, color = Car2Colors.border)
        // Children passed in content are laid out in a row, spaced 12dp apart.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(contentPadding),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.CenterVertically,
            content = content
        )
    }
}

@Composable
fun OnScreenVisible(action: () -> Unit) {
    // The action runs on every ON_START of the current lifecycle owner, so it fires again each
    // time the screen returns to the foreground, not just on first composition.
    LifecycleEventEffect(Lifecycle.Event.ON_START) {
        action()
    }
}

/**
 * Walks the baseContext chain to find the Activity behind a wrapped context; for example, a
 * ContextThemeWrapper around an Activity is unwrapped once and the Activity is returned.
 */
fun Context.findActivity(): Activity? {
    var context = this
    // Activity is itself a ContextWrapper, so the check inside the loop catches it; the loop ends
    // with null once it reaches a context that is not a wrapper.
    while (context is ContextWrapper) {
        if (context is Activity) return context
        context = context.baseContext
    }
    return null
}

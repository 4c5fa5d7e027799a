/*
 * Builds the content wrapped around a text field: the caller passes the inner field as `inner`,
 * and the returned lambda puts it in a padded Box. The Box aligns centre-start for single-line
 * fields and top-start for multi-line ones, and shows a placeholder behind the field while it is
 * empty.
 */
package it.draroza.car2.feature.commesse

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import it.draroza.car2.ui.theme.Car2Colors

/** Contenuto del campo: mostra il segnaposto quando il valore è vuoto, poi il campo interno. */
private fun CommesseTextFieldContent(
    contentPadding: Dp,
    singleLine: Boolean,
    value: String,
    placeholder: String,
    style: TextStyle,
    textAlign: TextAlign,
): @Composable (inner: @Composable () -> Unit) -> Unit = { inner ->
    Box(
        modifier = Modifier.padding(contentPadding),
        contentAlignment = if (singleLine) Alignment.CenterStart else Alignment.TopStart,
    ) {
        // The placeholder appears only when the value is empty and there is placeholder text, so
        // an empty placeholder draws nothing.
        if (value.isEmpty() && placeholder.isNotEmpty()) {
            // Copying the field's style keeps its font and size, and only the colour changes to
            // secondary text.
            val placeholderStyle = style.copy(color = Car2Colors.textSecondary)
            // When the text is centred, fillMaxWidth gives it the whole width to centre in, since
            // a wrap-content Text would stay at the start.
            Text(
                text = placeholder,
                style = placeholderStyle,
                modifier = if (textAlign == TextAlign.Center) Modifier.fillMaxWidth() else Modifier
            )
        }
        // The field is drawn last so it sits above the placeholder, and it is always drawn so it
        // stays editable.
        inner()
    }
}

/*
 * Shows a centered circular progress indicator in the theme's primary color, with an optional
 * caption below it in the secondary text color. The caller picks the spinner size and can ask for
 * a full-screen background, so the same composable works as an inline indicator or as a
 * whole-screen loading state.
 */
package it.draroza.car2.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import it.draroza.car2.ui.theme.Car2Colors

@Composable
fun LoadingSpinner(
    modifier: Modifier = Modifier,
    message: String? = null,
    size: SpinnerSize = SpinnerSize.Large,
    showBackground: Boolean = false,
) {
    Box(
        modifier = if (showBackground) {
            // With showBackground on, the caller's modifier is extended to fill all available
            // space and painted with the theme background; otherwise it passes through unchanged.
            modifier.fillMaxSize().background(Car2Colors.background)
        } else {
            modifier
        },
        contentAlignment = Alignment.Center,
    ) {
        Column(
            modifier = Modifier.padding(20.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.Center,
        ) {
            CircularProgressIndicator(
                modifier = Modifier.size(if (size == SpinnerSize.Large) 36.dp else 20.dp),
                color = Car2Colors.primary,
                strokeWidth = if (size == SpinnerSize.Large) 3.5.dp else 2.dp,
            )
            // A null message adds no caption; otherwise the text sits 12dp below the spinner.
            if (message != null) {
                Text(
                    text = message,
                    modifier = Modifier.padding(top = 12.dp),
                    color = Car2Colors.textSecondary,
                    fontSize = 14.sp,
                )
            }
        }
    }
}

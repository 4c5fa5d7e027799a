/*
 * Builds a fixed light Material 3 color scheme from the Car2Colors palette and a default
 * typography with three styles adjusted. Car2Theme passes both to MaterialTheme, so screens
 * wrapped in it read these colors and styles through MaterialTheme. No dark scheme is defined, so
 * the theme stays light whatever the system setting.
 */
package it.draroza.car2.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Typography
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

/**
 * Every surface container role maps to Card except the highest, which uses Background.
 */
private val LightColors = lightColorScheme(
    primary = Car2Colors.Primary,
    onPrimary = Color.White,
    primaryContainer = Color(0xFFD6EAEE),
    onPrimaryContainer = Car2Colors.Primary,
    secondary = Car2Colors.Success,
    onSecondary = Color.White,
    tertiary = Car2Colors.Warning,
    onTertiary = Color.White,
    background = Car2Colors.Background,
    onBackground = Car2Colors.Text,
    surface = Car2Colors.Card,
    onSurface = Car2Colors.Text,
    surfaceVariant = Car2Colors.Background,
    onSurfaceVariant = Car2Colors.TextSecondary,
    error = Car2Colors.Danger,
    onError = Color.White,
    outline = Car2Colors.Border,
    outlineVariant = Car2Colors.Border,
    surfaceContainer = Car2Colors.Card,
    surfaceContainerLow = Car2Colors.Card,
    surfaceContainerHigh = Car2Colors.Card,
    surfaceContainerHighest = Car2Colors.Background
)

/**
 * run exposes the default Typography as the receiver, so the copy below keeps every other style at
 * its default value.
 */
private val Car2Typography = Typography().run {
    copy(
        titleLarge = titleLarge.copy(fontWeight = FontWeight.SemiBold),
        titleMedium = titleMedium.copy(fontWeight = FontWeight.SemiBold),
        bodyLarge = bodyLarge.copy(color = Color.Unspecified)
    )
}

/** Title style for the top bar. */
val TopBarTitleStyle = TextStyle(fontSize = 20.sp, fontWeight = FontWeight.SemiBold)

@Composable
fun Car2Theme(content: @Composable () -> Unit) {
    // LightColors and Car2Typography are top-level values, so each recomposition reuses the same
    // objects.
    MaterialTheme(
        colorScheme = LightColors,
        typography = Car2Typography,
        content = content
    )
}

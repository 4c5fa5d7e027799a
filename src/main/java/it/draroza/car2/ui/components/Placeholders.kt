package it.draroza.car2.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import it.draroza.car2.ui.theme.Car2Colors

/** Schermata segnaposto che mostra "TODO" e il nome indicato. */
@Composable
fun TodoScreen(name: String) {
  // The Box fills all available space and paints the theme background, so the placeholder fully
  // covers whatever is behind it.
  Box(Modifier.fillMaxSize().background(Car2Colors.background), contentAlignment = Alignment.Center) {
    Column(horizontalAlignment = Alignment.CenterHorizontally) {
      Text("TODO", color = Car2Colors.text, fontSize = 24.sp, fontWeight = FontWeight.SemiBold)
      Text(name, color = Car2Colors.textSecondary, fontSize = 14.sp)
    }
  }
}

/**
 * The same onClose goes both to AppBottomSheet and to the Chiudi button, so both routes to closing
 * run one callback.
 */
@Composable
fun TodoSheet(name: String, onClose: () -> Unit) {
  AppBottomSheet(onClose = onClose) {
    Column(Modifier.fillMaxWidth().padding(24.dp), verticalArrangement = Arrangement.spacedBy(16.dp), horizontalAlignment = Alignment.CenterHorizontally) {
      Text("TODO", color = Car2Colors.text, fontSize = 20.sp, fontWeight = FontWeight.SemiBold)
      // Center alignment keeps a long name centered when it wraps within the padded sheet width.
      Text(name, color = Car2Colors.textSecondary, textAlign = TextAlign.Center)
      AppButton(text = "Chiudi", onClick = onClose, variant = ButtonVariant.Outline)
    }
  }
}

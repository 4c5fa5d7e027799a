package it.draroza.car2.app

import androidx.compose.runtime.Composable

import it.draroza.car2.feature.lavoro.DailySummaryScreen
import it.draroza.car2.feature.lavoro.NotificationSettingsScreen
import it.draroza.car2.ui.theme.Car2Theme

/** Radice dell'interfaccia: il tema dell'app attorno a [Car2App]. */
@Composable
fun App() {
    Car2Theme { Car2App() }
}

/** Tab "Riepilogo": il riepilogo giornaliero. */
@Composable
fun SummaryTabScreen() {
    DailySummaryScreen()
}

/** Contenuto della schermata "Preferenze Notifiche". */
@Composable
fun NotificationSettingsBody() {
    NotificationSettingsScreen()
}

/*
 * Shows the master notifications switch from the current preferences, passing the saving flag and
 * sending each change to setNotificationsEnabled.
 */
package it.draroza.car2.feature.lavoro

import androidx.compose.runtime.Composable

import it.draroza.car2.core.model.NotificationPreferences

@Composable
internal fun NotificationsEnabledSwitch(
  prefs: NotificationPreferences,
  saving: Boolean,
  vm: NotificationSettingsViewModel,
) {
  PrefSwitch(prefs.notificationsEnabled, saving, vm::setNotificationsEnabled)
}

/*
 * Shows the sod reminder switch as off and disabled while masterOff is true, also disabled during
 * a save, and sends changes to setSodReminder.
 */
package it.draroza.car2.feature.lavoro

import androidx.compose.runtime.Composable

import it.draroza.car2.core.model.NotificationPreferences

@Composable
internal fun SodReminderSwitch(
  prefs: NotificationPreferences,
  masterOff: Boolean,
  saving: Boolean,
  vm: NotificationSettingsViewModel,
) {
  PrefSwitch(
    value = prefs.sodReminderEnabled && !masterOff,
    onChange = vm::setSodReminder,
    disabled = saving || masterOff,
  )
}

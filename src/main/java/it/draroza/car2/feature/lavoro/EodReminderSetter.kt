package it.draroza.car2.feature.lavoro

/** Inoltra il toggle del promemoria di fine turno al view model. */
internal class EodReminderSetter(private val viewModel: NotificationSettingsViewModel) : (Boolean) -> Unit {
  override fun invoke(value: Boolean) {
    // The switch flips at once and reverts if the save fails.
    viewModel.setEodReminder(value)
  }
}

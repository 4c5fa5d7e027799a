/*
 * Wraps setOpenWorkAfterShift as a plain Boolean callback that a switch can call.
 */
package it.draroza.car2.feature.lavoro

internal class OpenWorkAfterShiftSetter(private val viewModel: NotificationSettingsViewModel) : (Boolean) -> Unit {
  override fun invoke(value: Boolean) {
    viewModel.setOpenWorkAfterShift(value)
  }
}

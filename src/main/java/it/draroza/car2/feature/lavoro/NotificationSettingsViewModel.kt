/*
 * Loads notification preferences once, when the view model is created, and saves each single-field
 * change as a patch through NotificationRepository. Every setter goes through update: it changes
 * the local copy at once, sends the patch, then keeps the copy the repository returns. On failure
 * it puts back the old copy and shows an alert. The UI reads prefs, loading, saving and loadError
 * as Compose state, and setters do nothing until prefs has loaded.
 */
package it.draroza.car2.feature.lavoro

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import it.draroza.car2.core.data.NotificationRepository
import it.draroza.car2.core.model.NotificationPreferences
import it.draroza.car2.core.model.NotificationPreferencesPatch
import it.draroza.car2.core.network.userMessage
import it.draroza.car2.ui.components.AlertController

import java.util.concurrent.CancellationException

import kotlinx.coroutines.launch

/**
 * Carica e salva le preferenze delle notifiche tramite NotificationRepository.
 */
class NotificationSettingsViewModel(
  private val notificationRepository: NotificationRepository,
) : ViewModel() {

  /**
   * Stays null until the first load succeeds, and stays null if that load fails, since only init
   * loads it.
   */
  var prefs by mutableStateOf<NotificationPreferences?>(null)
    private set
  var loading by mutableStateOf(true)
    private set
  var saving by mutableStateOf(false)
    private set
  var loadError by mutableStateOf<String?>(null)
    private set
  /**
   * Only the initial load sets loadError; clearing it lets the UI drop the message once shown.
   */
  fun consumeLoadError() { loadError = null }

  val alerts = AlertController()

  init {
    viewModelScope.launch {
      loading = true
      try {
        prefs = notificationRepository.getPreferences()
      } catch (e: CancellationException) {
        // Cancellation is rethrown rather than caught below, so clearing the view model is not
        // reported as a load error.
        throw e
      } catch (e: Exception) {
        loadError = e.userMessage("Impossibile caricare le preferenze")
      } finally {
        loading = false
      }
    }
  }

  fun setNotificationsEnabled(value: Boolean) =
    update({ it.copy(notificationsEnabled = value) }, NotificationPreferencesPatch(notificationsEnabled = value))
  /** Promemoria inizio turno. */
  fun setSodReminder(value: Boolean) =
    update({ it.copy(sodReminderEnabled = value) }, NotificationPreferencesPatch(sodReminderEnabled = value))

  /** Promemoria di fine turno. */
  fun setEodReminder(value: Boolean) =
    update({ it.copy(eodReminderEnabled = value) }, NotificationPreferencesPatch(eodReminderEnabled = value))

  fun setOpenWorkAfterShift(value: Boolean) =
    update({ it.copy(openWorkAfterShiftEnabled = value) }, NotificationPreferencesPatch(openWorkAfterShiftEnabled = value))

  fun setBreakThreshold(value: Int) =
    update({ it.copy(breakAlertThresholdMinutes = value) }, NotificationPreferencesPatch(breakAlertThresholdMinutes = value))

  fun setNoWorkThreshold(value: Int) =
    update({ it.copy(noWorkAlertThresholdMinutes = value) }, NotificationPreferencesPatch(noWorkAlertThresholdMinutes = value))

  fun setShiftStart(value: Int) =
    update({ it.copy(shiftStartReminderMinutes = value) }, NotificationPreferencesPatch(shiftStartReminderMinutes = value))

  fun setShiftEnd(value: Int) =
    update({ it.copy(shiftEndReminderMinutes = value) }, NotificationPreferencesPatch(shiftEndReminderMinutes = value))

  /** Aggiorna l'UI in modo ottimistico, invia la patch e applica le
   *  preferenze restituite dal server. Su errore ripristina. */
  private fun update(
    mutate: (NotificationPreferences) -> NotificationPreferences,
    patch: NotificationPreferencesPatch,
  ) {
    // While prefs is null, whether still loading or after a failed load, the change is dropped and
    // no patch is sent.
    val previous = prefs ?: return
    prefs = mutate(previous)
    saving = true
    viewModelScope.launch {
      try {
        // The repository's copy replaces the optimistic one, so the screen shows what was actually
        // stored.
        prefs = notificationRepository.updatePreferences(patch)
      } catch (e: CancellationException) {
        throw e
      } catch (e: Exception) {
        prefs = previous // ripristino: il toggle torna come prima
        // For example, switching a toggle from true to false fails, prefs goes back to true, and
        // the user sees this alert.
        alerts.show("Errore", e.userMessage("Impossibile salvare"))
      } finally {
        saving = false
      }
    }
  }
}

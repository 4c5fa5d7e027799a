/*
 * Wraps the Car2Api notification endpoints so callers can register or remove a device token,
 * trigger a test notification, and read or patch notification preferences, with every request
 * going through apiCall. Only token removal swallows failures; the other methods pass apiCall's
 * outcome straight to the caller.
 */
package it.draroza.car2.core.data

import android.util.Log
import it.draroza.car2.core.model.NotificationPreferences
import it.draroza.car2.core.model.NotificationPreferencesPatch
import it.draroza.car2.core.model.RegisterDeviceRequest
import it.draroza.car2.core.model.RegisterTokenResponse
import it.draroza.car2.core.network.apiCall
import it.draroza.car2.core.network.Car2Api
import java.util.concurrent.CancellationException

class NotificationRepository(private val api: Car2Api) {

    private companion object {
        const val TAG = "NotificationRepository"
    }

    /** Registra il token del dispositivo per le notifiche. */
    suspend fun registerDeviceToken(deviceToken: String): RegisterTokenResponse =
        apiCall { api.registerDevice(RegisterDeviceRequest(deviceToken)) }

    /** Rimuove un token. Best-effort: gli errori vengono solo loggati. */
    suspend fun unregisterDeviceToken(deviceToken: String) {
        try {
            apiCall { api.unregisterDevice(deviceToken) }
        } catch (e: CancellationException) {
            // Cancellation is rethrown ahead of the generic catch, so a cancelled coroutine stops
            // instead of being logged as a failed deregistration.
            throw e
        } catch (e: Exception) {
            Log.e(TAG, "Deregistrazione token fallita: ${e.message}")
        }
    }

    /** Invia una notifica di prova. */
    suspend fun sendTestNotification() {
        apiCall { api.sendTestNotification() }
    }

    suspend fun getPreferences(): NotificationPreferences =
        apiCall { api.getNotificationPreferences() }

    /**
     * Only the fields in the patch are sent, and the updated NotificationPreferences returned by
     * the API are handed back.
     */
    suspend fun updatePreferences(patch: NotificationPreferencesPatch): NotificationPreferences =
        apiCall { api.updateNotificationPreferences(patch) }
}

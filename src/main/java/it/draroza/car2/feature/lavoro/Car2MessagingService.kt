/*
 * Forwards Firebase Cloud Messaging token refreshes and incoming messages, unchanged, to the
 * notifications manager in the application container.
 */
package it.draroza.car2.feature.lavoro

import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import it.draroza.car2.app.Car2Application

/**
 * Servizio FCM. Delega al NotificationsManager del container dell'applicazione.
 */
class Car2MessagingService : FirebaseMessagingService() {
    /**
     * Resolved on each access; the cast throws if the application is not a Car2Application.
     */
    private val manager get() = (application as Car2Application).container.notificationsManager

    override fun onNewToken(token: String) {
        manager.onNewToken(token)
    }

    override fun onMessageReceived(message: RemoteMessage) {
        manager.onMessageReceived(message)
    }
}

/*
 * Tests push handling through Car2MessagingService built by Robolectric, with posted notifications
 * read from the shadow NotificationManager. It covers registering device tokens on the backend
 * across sign-in and logout. A notification message is shown as an in-app dialog in the foreground
 * and as a local notification once the activity is gone. Data messages become notifications whose
 * tap intents open a job or the main tabs. Permission to post is granted only where a test needs
 * it.
 */
package it.draroza.car2.notifiche

import android.Manifest
import android.app.Application
import android.app.NotificationManager
import android.os.Bundle
import android.os.Looper
import androidx.startup.InitializationProvider
import java.time.Duration
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.platform.app.InstrumentationRegistry
import com.google.firebase.messaging.RemoteMessage
import it.draroza.car2.AppTest
import it.draroza.car2.app.MainActivity
import it.draroza.car2.feature.lavoro.Car2MessagingService
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

class PushTest : AppTest() {
    /**
     * Getters, so each read sees the current application and the notifications posted so far.
     */
    private val app get() = ApplicationProvider.getApplicationContext<Application>()
    private val posted get() = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications

    /** FCM's part: the service as the system creates it. */
    private fun fcm() = Robolectric.buildService(Car2MessagingService::class.java).create().get()

    /**
     * Granted on the shadow application. The third test first checks that nothing is posted
     * without it.
     */
    private fun grantNotifications() = shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)

    /**
     * Builds a message with a data payload only and no notification part.
     */
    private fun dataMessage(vararg data: Pair<String, String>) = RemoteMessage.Builder("x").setData(mapOf(*data)).build()

    @Test
    fun tokenIsRegisteredWhenSignedInAndDroppedOnLogout() {
        grantNotifications()
        // Each fcm() call builds a new service instance, so a token kept while signed out is held
        // outside the service.
        fcm().onNewToken("fcm-1:APA91b_prima") // signed out: kept for the next sign-in
        launch()
        compose.waitForText("Accesso Operatore")
        // The sign-in screen is up and no token has reached the backend yet.
        assertTrue(server.registeredDeviceTokens().isEmpty())
        signIn()
        compose.waitUntil(15_000) { "fcm-1:APA91b_prima" in server.registeredDeviceTokens() }
        fcm().onNewToken("fcm-2:APA91b_nuovo") // signed in: registered at once
        compose.waitUntil(15_000) { "fcm-2:APA91b_nuovo" in server.registeredDeviceTokens() }

        compose.click("Esci")
        compose.waitForText("Sei sicuro di voler uscire?")
        // The confirmation's Esci is matched inside the dialog, since the screen's own action has
        // the same text.
        compose.onNode(hasText("Esci") and hasAnyAncestor(isDialog())).performClick()
        compose.waitForText("Accesso Operatore")
        // Logout removes the token from the backend.
        compose.waitUntil(15_000) { "fcm-2:APA91b_nuovo" !in server.registeredDeviceTokens() }
    }

    @Test
    fun foregroundNotificationShowsTheInAppDialog() {
        // As at process start on a device (Robolectric skips it): androidx.startup sets up the
        // process lifecycle that tells foreground from background.
        Robolectric.setupContentProvider(InitializationProvider::class.java)
        grantNotifications()
        signIn()
        val scenario = launch()
        compose.waitForText("Home")
        // Built from a raw bundle so the message has a notification part with a body and no title.
        val notification = RemoteMessage(Bundle().apply {
            putString("gcm.n.e", "1")
            putString("gcm.n.body", "Hai una sessione aperta")
        })
        fcm().onMessageReceived(notification)
        fcm().onMessageReceived(dataMessage("title" to "Solo dati", "body" to "Ignorato")) // data only: dropped
        compose.waitForText("Hai una sessione aperta")
        compose.waitForText("Notifica") // default title
        compose.click("OK")
        compose.waitForGone("Hai una sessione aperta")
        assertEquals(0, compose.onAllNodes(hasText("Ignorato")).fetchSemanticsNodes().size)
        // In the foreground the message is shown only inside the app and never posted.
        assertTrue(posted.isEmpty())

        // The app leaves the screen: the same message becomes a local notification.
        scenario.close()
        // ProcessLifecycleOwner reports the move to the background only after a short delay, so
        // the main looper runs for one second after the close.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        fcm().onMessageReceived(notification)
        assertEquals("Hai una sessione aperta", posted.single().extras.getCharSequence("android.text").toString())
    }

    @Test
    fun backgroundMessagePostsANotificationThatOpensTheJob() {
        signIn()
        fcm().onMessageReceived(dataMessage("title" to "Promemoria", "body" to "Senza permesso"))
        // Permission is not granted yet, so nothing is posted.
        assertTrue(posted.isEmpty()) // POST_NOTIFICATIONS not granted
        grantNotifications()
        // A job_id without a title and body posts nothing.
        fcm().onMessageReceived(dataMessage("job_id" to "2")) // nothing to show
        fcm().onMessageReceived(dataMessage("title" to "Commessa", "body" to "Riparazione in attesa", "job_id" to "2"))
        fcm().onMessageReceived(dataMessage("title" to "Fine turno", "body" to "Chiudi la giornata"))
        // Only the two messages with both a title and a body were posted.
        assertEquals(2, posted.size)
        val toJob = posted.single { it.extras.getString("android.title") == "Commessa" }
        val toMain = posted.single { it.extras.getString("android.title") == "Fine turno" }
        // Job reminders go to the work-reminders channel.
        assertEquals("work-reminders", toJob.channelId)
        assertEquals("Riparazione in attesa", toJob.extras.getCharSequence("android.text").toString())

        // Tapping the first opens the app on the job; the second, while it is open, goes back to the tabs.
        ActivityScenario.launch<MainActivity>(shadowOf(toJob.contentIntent).savedIntent).use { scenario ->
            compose.waitForText("Dettagli Commessa")
            compose.waitForText("Riparazione paraurti")
            // Hands the second notification's intent to the open activity through onNewIntent, as
            // a tap would while the app is open.
            scenario.onActivity {
                InstrumentationRegistry.getInstrumentation().callActivityOnNewIntent(it, shadowOf(toMain.contentIntent).savedIntent)
            }
            // The main-tab intent closes the job detail and shows the tabs, Riepilogo among them.
            compose.waitForGone("Dettagli Commessa")
            compose.waitForText("Riepilogo")
        }
    }
}

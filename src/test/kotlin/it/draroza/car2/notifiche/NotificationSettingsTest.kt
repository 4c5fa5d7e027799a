/*
 * Tests the notification preferences screen against the backend's stored preferences, read back
 * through direct API calls with the test operator's token. One test checks that each switch and
 * picker patches only its own key. It does so by changing a different key on the server just
 * before each UI change. The other test stops the server to check that load and save failures are
 * reported and that a failed switch change is rolled back.
 */
package it.draroza.car2.notifiche

import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.assertIsOn
import androidx.compose.ui.test.filter
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import it.draroza.car2.AppTest
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject
import org.junit.Assert.assertEquals
import org.junit.Test

class NotificationSettingsTest : AppTest() {
    /**
     * Lazy, so it is issued once per test instance, at its first use.
     */
    private val token by lazy { server.issueToken("mario") }

    private fun serverPrefs(): JsonObject =
        Json.parseToJsonElement(server.call(token, "GET", "notifications/preferences")).jsonObject

    private fun openSettings() {
        // The preferences icon is awaited because it appears only after sign-in and launch have
        // settled.
        compose.waitUntil(15_000) { compose.onAllNodes(hasContentDescription("Preferenze notifiche")).fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithContentDescription("Preferenze notifiche").performClick()
    }

    /** The switch on the same row as [title]. */
    private fun switchFor(title: String): SemanticsNodeInteraction {
        // The row is scrolled into view first, because the match below compares on-screen bounds.
        compose.onNodeWithText(title).performScrollTo()
        val row = compose.onNodeWithText(title).fetchSemanticsNode().boundsInRoot
        // Takes the first toggle whose vertical span overlaps the title's, which is how the switch
        // on the same row is found.
        return compose.onAllNodes(isToggleable()).filter(SemanticsMatcher("on the row of $title") {
            it.boundsInRoot.top < row.bottom && it.boundsInRoot.bottom > row.top
        }).onFirst()
    }

    /**
     * Opens the setting's option list by its title, then taps the option text.
     */
    private fun pick(title: String, option: String) {
        compose.onNodeWithText(title).performScrollTo().performClick()
        compose.click(option)
    }

    @Test
    fun readsAndPatchesEachSettingAlone() {
        signIn()
        launch()
        openSettings()
        compose.waitForText("Preferenze Notifiche")
        compose.waitForText("30 min") // the server's preferences are shown
        compose.waitForText("15 min")

        // A picker closed with its labelled button sends nothing.
        pick("Pausa prolungata", "Annulla")
        compose.waitForGone("60 min")
        compose.waitForIdle()
        // toString of a JSON number gives its bare digits, so 30 compares as "30". Booleans
        // compare as true or false in the same way.
        assertEquals("30", serverPrefs()["break_alert_threshold_minutes"].toString())

        // Each change must send only its own key: a value changed meanwhile on the server
        // survives the patch, and the answer (not the optimistic copy) is what is shown.
        val steps: List<Triple<String, Any, () -> Unit>> = listOf(
            Triple("sod_reminder_enabled", false) { switchFor("Avvio giornata (09:00)").performClick() },
            Triple("eod_reminder_enabled", false) { switchFor("Chiusura giornata (20:00)").performClick() },
            Triple("open_work_after_shift_enabled", false) { switchFor("Lavoro aperto a fine turno").performClick() },
            Triple("break_alert_threshold_minutes", 60) { pick("Pausa prolungata", "60 min") },
            Triple("no_work_alert_threshold_minutes", 45) { pick("Inizio lavoro mancato", "45 min") },
            Triple("shift_start_reminder_minutes", 5) { pick("Inizio turno", "5 min prima") },
            Triple("shift_end_reminder_minutes", 20) { pick("Fine turno", "20 min prima") },
            Triple("notifications_enabled", false) { switchFor("Notifiche attive").performClick() },
        )
        steps.forEachIndexed { i, (key, value, change) ->
            val (otherKey, otherValue) =
                if (key == "no_work_alert_threshold_minutes") "break_alert_threshold_minutes" to 90
                else "no_work_alert_threshold_minutes" to 41 + i
            server.call(token, "PUT", "notifications/preferences", """{"$otherKey":$otherValue}""")
            change()
            // Waits until the backend holds the step's new value.
            compose.waitUntil(15_000) { serverPrefs()[key].toString() == value.toString() }
            // The other key kept its server-side value, so the patch did not carry a stale copy of
            // it. The key is used as the assertion message.
            assertEquals(key, otherValue.toString(), serverPrefs()[otherKey].toString())
            // The screen shows the server's answer, which already holds the other key's new value,
            // for example "41 min" at step 0.
            compose.waitForText("$otherValue min")
        }
    }

    @Test
    fun failuresAreReportedAndRolledBack() {
        signIn()
        launch()
        // Loading fails: "Errore" with the fallback message; OK leads back.
        serverDown {
            openSettings()
            compose.waitForText("Impossibile caricare le preferenze")
            compose.click("OK")
            compose.waitForGone("Preferenze Notifiche")
        }
        openSettings()
        compose.waitForText("Notifiche attive")
        // Saving fails: the switch goes back on and the message is shown.
        serverDown {
            switchFor("Chiusura giornata (20:00)").performClick()
            compose.waitForText("Impossibile salvare")
            compose.waitForText("Errore")
            switchFor("Chiusura giornata (20:00)").assertIsOn()
            compose.click("OK")
        }
    }

    /**
     * The server is restarted even when the block throws, so later steps find it running.
     */
    private fun serverDown(block: () -> Unit) {
        server.stop()
        try { block() } finally { server.start() }
    }
}

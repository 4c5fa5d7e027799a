/*
 * Tests the full timer screen against a session started on the backend before sign-in, reached
 * through the home screen's link. openTimer returns the activity scenario, so a test can move the
 * activity through lifecycle states. One test takes a session from start through pause and resume
 * to an end with notes. The other opens and closes each quick-action sheet.
 */
package it.draroza.car2.lavoro

import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.lifecycle.Lifecycle
import androidx.test.core.app.ActivityScenario
import it.draroza.car2.app.MainActivity
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class TimeTrackingTest : LavoroTest() {
    private fun openTimer(): ActivityScenario<MainActivity> {
        // Started before launch, so home shows the running session and its link to the timer.
        api("POST", "time/start-work", """{"job_id":1,"work_type_id":1}""")
        signIn()
        val scenario = launch()
        tap("Apri timer completo →")
        compose.waitForText("Tracciamento Tempo")
        compose.waitForText("In Lavoro")
        return scenario
    }

    @Test
    fun startsWithWorkTypePausesResumesEndsWithNotes() {
        val scenario = openTimer()
        // Ended from elsewhere; back in the foreground the screen is idle and can start anew.
        api("POST", "time/end-work", "{}")
        // Dropping to CREATED and back to RESUMED is what the test relies on for the screen to
        // reload and find no session.
        scenario.moveToState(Lifecycle.State.CREATED).moveToState(Lifecycle.State.RESUMED)
        compose.waitForText("Non Attivo")
        tap("Inizia Lavoro")
        tap("Carrozzeria", inDialog = true)
        tap("Inizia Lavoro", inDialog = true)
        compose.waitForText("In Lavoro")
        // Carrozzeria is work type 2.
        assertEquals("2", activeSession()?.str("work_type_id"))

        tap("Inizia Pausa")
        compose.waitForText("In Pausa")
        assertEquals("on_break", activeSession()?.str("status"))
        tap("Riprendi Lavoro")
        compose.waitForText("In Lavoro")
        assertEquals("working", activeSession()?.str("status"))

        // The first text field on the timer screen takes the notes saved when work ends.
        field().performTextInput("Olio sostituito")
        tap("Termina Lavoro")
        tap("Termina", inDialog = true)
        compose.waitForText("Il lavoro è stato registrato.")
        tap("OK", inDialog = true)
        compose.waitForText("Nessuna sessione attiva")
        assertNull(activeSession())
        // Job 1 holds both the session ended from elsewhere and this one. The test takes the last
        // element of the list as this one.
        val last = api("GET", "time/job/1").second.jsonArray.last().jsonObject
        assertEquals("Olio sostituito", last.str("notes"))
    }

    @Test
    fun quickActionsOpenMaterialsServicesWorkTypesAndPhotoSheets() {
        openTimer()
        for ((action, title) in listOf("Materiali" to "Aggiungi Materiale", "Servizi" to "Aggiungi Servizio",
            "Foto" to "Aggiungi Foto")) {
            tap(action)
            compose.waitForText(title)
            // Each sheet is closed by its close icon, and the test waits for it to be gone before
            // tapping the next action.
            compose.onNode(hasContentDescription("Chiudi")).performClick()
            compose.waitForGone(title)
        }
        tap("Lavoraz.")
        compose.waitForText("Tipi di Lavorazione")
        compose.waitForText("Carrozzeria")
        // Only active work types are listed, and Elettrauto is the inactive one.
        compose.onNodeWithText("Elettrauto").assertDoesNotExist() // inactive
        tap("Chiudi", inDialog = true)
        compose.waitForGone("Tipi di Lavorazione")
    }
}

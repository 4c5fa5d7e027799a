/*
 * Tests the home screen in two states. With an active session, the card shows its timer with
 * breaks left out and offers pause, resume and stop. With no session, the screen lists the jobs in
 * progress and offers its links. The session history is seeded through the API inside ago blocks
 * placed in the past, so the timer shows a known value.
 */
package it.draroza.car2.lavoro

import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class HomeTest : LavoroTest() {
    @Test
    fun activeSessionCardShowsTimerLessBreaksAndPausesResumesStops() {
        // Worked 3 h ago, a 30-minute break, then on a break since 1 h ago: 1:30:00, frozen.
        ago(Duration.ofHours(3)) { api("POST", "time/start-work", """{"job_id":1,"work_type_id":1}""") }
        ago(Duration.ofMinutes(120)) { api("POST", "time/start-break") }
        ago(Duration.ofMinutes(90)) { api("POST", "time/end-break") }
        ago(Duration.ofMinutes(60)) { api("POST", "time/start-break") }
        signIn()
        launch()
        compose.waitForText("SESSIONE ATTIVA")
        compose.waitForText("01:30:00")

        // Resuming ends the break and the backend reports working again.
        tap("Riprendi")
        compose.waitForText("Lavoro")
        assertEquals("working", activeSession()?.str("status"))
        compose.waitForText("01:30:", substring = true) // 3 h less 30 + 60 min of breaks, running

        tap("Pausa")
        compose.waitForGone("Lavoro")
        assertEquals("on_break", activeSession()?.str("status"))

        // Termina appears both on the card and in the confirm dialog, so the second tap is limited
        // to the dialog.
        tap("Termina")
        compose.waitForText("Termina sessione")
        tap("Termina", inDialog = true)
        compose.waitForText("Nessuna sessione attiva")
        assertNull(activeSession())
    }

    @Test
    fun withoutSessionListsNewestJobsInProgressAndLinks() {
        signIn()
        launch()
        compose.waitForText("Nessuna sessione attiva")
        compose.waitForText("Commesse In Corso")
        // The order is checked by vertical position: the newer job must sit higher than the older
        // one.
        val newer = compose.waitForText("Diagnosi impianto elettrico").fetchSemanticsNode().positionInRoot.y
        val older = compose.waitForText("Tagliando furgone").fetchSemanticsNode().positionInRoot.y
        assertTrue("newest first", newer < older)
        compose.onNodeWithText("Riparazione paraurti").assertDoesNotExist() // open, not in progress

        compose.onNodeWithContentDescription("Preferenze notifiche").performClick()
        compose.waitForText("Preferenze Notifiche")
        back()
        // The QR screen offers a manual code field. Home then returns to the list, so that a job
        // can be opened from it.
        tap("Scansiona QR")
        compose.waitForText("es. JOB-ABC123")
        tap("Home")
        tap("Diagnosi impianto elettrico")
        compose.waitForText("Dettagli Commessa")
        compose.waitForText("Spia motore accesa")
    }
}

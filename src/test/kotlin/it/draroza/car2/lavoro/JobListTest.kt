/*
 * Tests the Commesse list in three ways. It searches by client, title or code. It enrolls and
 * removes an enrollment, then shows a pull to refresh picking up a change made elsewhere. It
 * checks what Inizia Lavoro does with and without an active session. openJobs signs in, launches
 * the app and opens the tab, then waits for the search hint, so that search can type straight
 * away.
 */
package it.draroza.car2.lavoro

import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeDown
import kotlinx.serialization.json.jsonObject
import org.junit.Assert.assertEquals
import org.junit.Test

class JobListTest : LavoroTest() {
    private fun openJobs() {
        signIn()
        launch()
        tap("Commesse")
        compose.waitForText("Cerca commesse...")
    }

    /**
     * The text is replaced, not appended, so each search starts from an empty query.
     */
    private fun search(text: String) = field().performTextReplacement(text)

    /**
     * Reads is_enrolled from the backend as text, either true or false.
     */
    private fun enrolled(jobId: Int) = api("GET", "jobs/$jobId").second.jsonObject.str("is_enrolled")

    @Test
    fun searchesByTitleCodeOrClientEnrolsUnenrolsAndRefreshes() {
        openJobs()
        search("gialli") // client Trasporti Gialli
        compose.waitForText("Verniciatura portiera")
        compose.waitForGone("Tagliando furgone")
        search("paraurti") // title
        compose.waitForGone("Verniciatura portiera")
        // Codes match regardless of case.
        search("job-0002") // code
        compose.waitForText("Riparazione paraurti")

        // Each enrollment change ends in an alert, and its OK must be tapped before the button
        // flips.
        tap("Iscriviti")
        compose.waitForText("Iscrizione alla commessa completata")
        assertEquals("true", enrolled(2))
        tap("OK", inDialog = true)
        tap("Rimuovi")
        compose.waitForText("Rimuovi Iscrizione")
        tap("Rimuovi", inDialog = true)
        compose.waitForText("Iscrizione rimossa")
        assertEquals("false", enrolled(2))
        tap("OK", inDialog = true)
        compose.waitForText("Iscriviti")

        // Enrolled from elsewhere: a pull to refresh shows it.
        api("POST", "jobs/2/enroll")
        compose.onNode(hasScrollAction()).performTouchInput { swipeDown() }
        compose.waitForText("Rimuovi")
    }

    @Test
    fun startWorkWithoutSessionPicksActiveWorkTypeThenTimer() {
        openJobs()
        search("JOB-0001")
        tap("Inizia Lavoro")
        compose.waitForText("Seleziona Lavorazione")
        compose.waitForText("Carrozzeria")
        compose.onNodeWithText("Elettrauto").assertDoesNotExist() // inactive
        // The dialog's start button stays disabled until a work type is picked.
        compose.onNode(hasText("Inizia Lavoro") and hasAnyAncestor(isDialog())).assertIsNotEnabled()
        tap("Meccanica", inDialog = true)
        tap("Inizia Lavoro", inDialog = true)
        compose.waitForText("Tracciamento Tempo")
        compose.waitForText("In Lavoro")
        val session = activeSession()!!
        assertEquals("1" to "1", session.str("job_id") to session.str("work_type_id"))

        back()
        tap("Vai al Timer")
        compose.waitForText("Tracciamento Tempo")
    }

    @Test
    fun startWorkWithSessionOpensItsTimerOrWarnsOfTheOtherJob() {
        api("POST", "jobs/4/enroll")
        openJobs()
        search("JOB-0001")
        compose.waitForText("Inizia Lavoro")
        // Started elsewhere, not yet known to the list: the same job opens the timer, no picker.
        api("POST", "time/start-work", """{"job_id":1,"work_type_id":2}""")
        // The list still thinks there is no session. For the same job, tapping start must find the
        // running session and open its timer.
        tap("Inizia Lavoro")
        compose.waitForText("Tracciamento Tempo")
        compose.waitForText("In Lavoro")
        compose.onNodeWithText("Seleziona Lavorazione").assertDoesNotExist()

        back()
        search("JOB-0004")
        // With the session running on job 1, starting job 4 raises a warning that names the
        // running job, and the session stays on job 1.
        tap("Inizia Lavoro")
        compose.waitForText("Sessione Attiva")
        compose.waitForText("Tagliando furgone", substring = true)
        assertEquals("1", activeSession()?.str("job_id"))
    }
}

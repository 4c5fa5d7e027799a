/*
 * Drives the job detail screen through the UI and checks each step against the backend, using
 * direct API calls and the server's request log. Each test reaches the detail through openDetail,
 * which signs in, launches MainActivity, opens the Commesse tab and picks a card from the searched
 * list. The tests cover three cases. The first starts a work session that enrolls the user first,
 * then ends it. The second shows an admin every operator's records, refreshes the detail and opens
 * and closes each sheet. The third covers an enrollment made behind the app's back and a refused
 * second session.
 */
package it.draroza.car2.commesse

import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeDown
import java.time.LocalDate
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class JobDetailTest : CommesseTest() {
    @Test
    fun showsJobStartsWorkEnrollingFirstAndEndsIt() {
        // Job 2 starts with no time, material, service or photo records, which the empty-state
        // labels confirm.
        openDetail("Riparazione paraurti", "paraurti")
        compose.waitForText("JOB-0002")
        compose.waitForText("Aperta")
        compose.waitForText("Carrozzeria Verdi")
        compose.waitForText("Nessuna registrazione")
        compose.waitForText("Nessun materiale")
        compose.waitForText("Nessun servizio")
        compose.waitForText("FOTO (0)")

        // The user is not enrolled in job 2, so starting work enrolls first; the two asserts after
        // the timer opens check both the enrollment and the active session.
        clickButton("Inizia Lavoro")
        compose.waitForText("Seleziona Lavorazione")
        compose.click("Meccanica")
        clickInDialog("Inizia Lavoro")
        compose.waitForText("Tracciamento Tempo")
        assertEquals("true", api("GET", "jobs/2").second.str("is_enrolled"))
        assertEquals("2", api("GET", "time/active").second.str("job_id"))

        // Back from the timer, the detail must list the user among its operators and show the
        // running entry, so it has reloaded since the session started.
        compose.onNodeWithContentDescription("Indietro").performClick()
        compose.waitForText("Operatori: Mario Rossi")
        compose.waitForText("In corso") // the session's time entry
        clickButton("Vai al Timer")
        compose.waitForText("Tracciamento Tempo")
        compose.onNodeWithContentDescription("Indietro").performClick()
        clickButton("Termina Lavoro")
        compose.waitForText("Vuoi terminare la sessione di lavoro attiva?")
        clickInDialog("Termina")
        acknowledge("Sessione di lavoro terminata")
        compose.waitForText("Inizia Lavoro")
        compose.waitForGone("In corso")
        // Once the session has ended, the backend has no active session and answers 404.
        assertEquals(404, api("GET", "time/active").first)
        // A plain operator's detail never asks for every operator's records; the admin test below
        // expects all=true.
        assertTrue(server.requestLog.none { it.contains("all=true") })
    }

    @Test
    fun adminSeesEveryOperatorsRecordsRefreshesAndEverySheetClosesBack() {
        // Seeds one time entry, one material and one service on job 1 as the default operator, so
        // that the admin sees another operator's records; the wait for exactly three matches of
        // that operator's name covers them.
        api("POST", "time/manual-entry", """{"job_id":1,"work_type_id":1,"date":"${LocalDate.now()}","hours":1,"minutes":0}""")
        api("POST", "materials/usage", """{"job_id":1,"material_id":1,"quantity":2}""")
        api("POST", "services/usage", """{"job_id":1,"service_id":1,"quantity":1}""")
        openDetail("Tagliando furgone", "furgone", "admin", "admin123")
        compose.waitForText("Olio motore 5W30")
        compose.waitForText("Smaltimento rifiuti")
        compose.waitUntil(15_000) { compose.onAllNodes(hasText("Mario Rossi")).fetchSemanticsNodes().size == 3 }
        // The admin's detail must request each of the three lists with all=true.
        for (path in listOf("time/job/1", "materials/usage/job/1", "services/usage/job/1")) {
            assertTrue(path, "GET /api/$path?all=true" in server.requestLog)
        }

        // A material added behind the app's back shows up only after a pull to refresh on the
        // detail column.
        api("POST", "materials/usage", """{"job_id":1,"material_id":3,"quantity":1}""")
        detail().performTouchInput { swipeDown() }
        compose.waitForText("Vernice base")

        // Each pair maps a label tapped in the detail to the header of the sheet it opens; the
        // last three are existing records, so they open edit sheets.
        val sheets = listOf(
            "Servizi" to "Aggiungi Servizio", "Materiali" to "Aggiungi Materiale", "Foto" to "Aggiungi Foto",
            "Imputaz." to "Imputazione Manuale", "Lavoraz." to "Tipi di Lavorazione", "Meccanica" to "Modifica Imputazione",
            "Olio motore 5W30" to "Modifica Materiale", "Smaltimento rifiuti" to "Modifica Servizio",
        )
        for ((action, header) in sheets) {
            scrollClick(action)
            compose.waitForText(header)
            // The work types sheet closes with Chiudi and every other sheet with Annulla; each
            // must be gone before the next label is tapped.
            clickInDialog(if (header == "Tipi di Lavorazione") "Chiudi" else "Annulla")
            compose.waitForGone(header)
        }
    }

    @Test
    fun startToleratesAnEnrollmentMadeMeanwhileAndRefusesASecondSession() {
        // Enrolling through the API after the detail has loaded leaves the screen thinking the
        // user is not enrolled, so the app's own enroll call fails, and the start must still go
        // through.
        val scenario = openDetail("Riparazione paraurti", "paraurti")
        api("POST", "jobs/2/enroll")
        clickButton("Inizia Lavoro")
        compose.click("Meccanica")
        clickInDialog("Inizia Lavoro")
        compose.waitForText("Tracciamento Tempo")
        assertEquals(2, server.requestLog.count { it == "POST /api/jobs/2/enroll" }) // ours, then the app's (400)
        assertEquals("2", api("GET", "time/active").second.str("job_id"))

        // The first back press goes from the timer to the detail, the second from the detail to
        // the list, where another job is picked.
        scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
        compose.waitForText("Vai al Timer")
        scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
        pickFromList("Tagliando furgone", "furgone")
        clickButton("Inizia Lavoro")
        // With a session already running on job 2, starting on job 1 is refused without a request:
        // start-work was posted only once, by the first start.
        compose.waitForText("Hai già una sessione attiva. Terminala prima di iniziarne una nuova.")
        assertEquals(1, server.requestLog.count { it == "POST /api/time/start-work" })
    }
}

/*
 * Exercises the scan screen by typing codes into its search field. A found job is confirmed,
 * enrolled and started with a chosen work type. An unknown code is refused. A scan made while a
 * session runs offers the job's detail instead. Results are checked in the UI, then against the
 * backend's request log, job record and active session.
 */
package it.draroza.car2.lavoro

import androidx.compose.ui.test.performTextReplacement
import kotlinx.serialization.json.jsonObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class ScanTest : LavoroTest() {
    private fun scan(code: String) {
        field().performTextReplacement(code)
        tap("Cerca")
    }

    private fun openScan() {
        signIn()
        launch()
        tap("Scansiona")
        compose.waitForText("es. JOB-ABC123")
    }

    @Test
    fun foundJobIsConfirmedEnrolledAndStarted() {
        openScan()
        // A full URL is accepted: the request log below shows that only the trailing job code was
        // looked up.
        scan("https://qr.workshop.example/job/JOB-0002")
        compose.waitForText("Commessa Trovata")
        tap("Inizia Lavoro", inDialog = true)
        compose.waitForText("Commessa: Riparazione paraurti")
        tap("Carrozzeria", inDialog = true)
        tap("Inizia Lavoro", inDialog = true)
        compose.waitForText("Tracciamento Tempo")
        compose.waitForText("In Lavoro")

        assertTrue(server.requestLog.contains("GET /api/jobs/qr/JOB-0002"))
        assertEquals("true", api("GET", "jobs/2").second.jsonObject.str("is_enrolled"))
        val session = activeSession()!!
        // The session must be on job 2 with Carrozzeria, work type 2.
        assertEquals("2" to "2", session.str("job_id") to session.str("work_type_id"))
    }

    @Test
    fun unknownCodeNotFoundEnrolledJobStartsSessionElsewhereOffersDetail() {
        openScan()
        scan("JOB-9999")
        compose.waitForText("Commessa non trovata.", substring = true)
        tap("OK", inDialog = true)

        scan("JOB-0001") // already enrolled: the enrol call's 400 is no obstacle
        tap("Inizia Lavoro", inDialog = true)
        tap("Meccanica", inDialog = true)
        tap("Inizia Lavoro", inDialog = true)
        compose.waitForText("In Lavoro")
        assertEquals("1", activeSession()?.str("job_id"))

        // Goes back to the scan screen while the session on job 1 is still open, so job 3 meets
        // the active-session dialog.
        back()
        scan("JOB-0003")
        compose.waitForText("Sessione Attiva")
        tap("Vedi Dettagli", inDialog = true)
        compose.waitForText("Dettagli Commessa")
        compose.waitForText("Verniciatura portiera")
    }
}

/*
 * Drives the manual time entry from a job's detail, and the edit dialog of a stored entry, through
 * the UI. Each test then reads the job's entries straight from the backend to check what was
 * stored. openDetail signs in, launches, searches the jobs tab by code and opens the matching
 * card. refused waits for a validation message and closes its dialog. Each test first provokes the
 * refusals, then fills the fields and checks both the shown duration and the stored record.
 */
package it.draroza.car2.lavoro

import android.app.DatePickerDialog
import androidx.compose.ui.test.performTextReplacement
import it.draroza.car2.core.util.Formatters
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.shadows.ShadowDialog

class ManualEntryTest : LavoroTest() {
    private fun openDetail(code: String, title: String) {
        signIn()
        launch()
        tap("Commesse")
        compose.waitForText("Cerca commesse...")
        // The code goes into the first text field on screen, the search box whose placeholder was
        // just awaited.
        field().performTextReplacement(code)
        tap(title)
        compose.waitForText("Dettagli Commessa")
    }

    private fun refused(message: String) {
        compose.waitForText(message)
        tap("OK", inDialog = true)
    }

    /**
     * Reads the job's entries from the backend and ignores the status code held in the pair's
     * first element.
     */
    private fun entries(jobId: Int) = api("GET", "time/job/$jobId").second.jsonArray.map { it.jsonObject }

    @Test
    fun manualEntryRefusesNoTypeOrZeroDurationThenRegisters() {
        openDetail("JOB-0002", "Riparazione paraurti")
        tap("Imputaz.")
        compose.waitForText("Imputazione Manuale")
        // The date row shows today's long date. Tapping it opens the platform date picker, whose
        // max date must not lie after now.
        tap(Formatters.formatLongDate(Formatters.today()), inDialog = true)
        val picker = ShadowDialog.getLatestDialog() as DatePickerDialog
        assertTrue("no future dates", picker.datePicker.maxDate <= System.currentTimeMillis())
        picker.dismiss()

        // With nothing chosen, the work type is refused first. With a type but no duration, the
        // duration is refused next, so the order of the checks is fixed by these two refusals.
        tap("Registra", inDialog = true)
        refused("Seleziona un tipo di lavorazione")
        tap("Carrozzeria", inDialog = true)
        tap("Registra", inDialog = true)
        refused("Inserisci una durata valida")

        // Fields 0, 1 and 2 of the dialog are hours, minutes and notes. 1 h and 30 min give 90
        // stored minutes, shown as "1h 30m".
        field(0, inDialog = true).performTextReplacement("1")
        field(1, inDialog = true).performTextReplacement("30")
        field(2, inDialog = true).performTextReplacement("Lucidatura")
        tap("Registra", inDialog = true)
        compose.waitForText("Lavorazione registrata")
        tap("OK", inDialog = true)
        compose.waitForText("1h 30m")
        // single() also proves the refused attempts above stored nothing.
        val e = entries(2).single()
        val day = Formatters.toLocal(e.str("start_work"))?.toLocalDate()
        // Carrozzeria must be stored as work type 2, and the entry's start must fall on today in
        // local time.
        assertEquals(listOf("90", "2", "Lucidatura", Formatters.today()),
            listOf(e.str("total_work_minutes"), e.str("work_type_id"), e.str("notes"), day))
    }

    @Test
    fun editEntryRefusesZeroTimeThenSaves() {
        val today = Formatters.apiDate(Formatters.today())
        // Seeds a 1 h entry with work type 1 on job 1, so the detail has an entry whose edit
        // dialog the test can open.
        api("POST", "time/manual-entry", """{"job_id":1,"work_type_id":1,"date":"$today","hours":1,"minutes":0}""")
        openDetail("JOB-0001", "Tagliando furgone")
        // Tapping the entry's work type label opens its edit dialog.
        tap("Meccanica")
        compose.waitForText("Modifica Imputazione")
        // Zero hours with the seeded zero minutes make a zero total, which is refused.
        field(0, inDialog = true).performTextReplacement("0")
        tap("Salva", inDialog = true)
        refused("Inserisci un tempo valido")

        // 2 h and 15 min give 135 minutes, and the type changes from 1 to 2.
        field(0, inDialog = true).performTextReplacement("2")
        field(1, inDialog = true).performTextReplacement("15")
        field(2, inDialog = true).performTextReplacement("Rifinitura")
        tap("Carrozzeria", inDialog = true)
        tap("Salva", inDialog = true)
        compose.waitForText("Imputazione aggiornata")
        tap("OK", inDialog = true)
        compose.waitForText("2h 15m")
        val e = entries(1).single()
        assertEquals(listOf("135", "2", "Rifinitura"),
            listOf(e.str("total_work_minutes"), e.str("work_type_id"), e.str("notes")))
    }
}

/*
 * Tests the daily summary of time entries, materials and services. The first two tests seed a day
 * on the backend through direct API calls, sign in and open the summary tab. They then check what
 * is shown and which requests the app sent: an operator sees their own day, moves between days and
 * edits an entry, while an admin's requests carry all=true. The third builds the view model over a
 * proxy API whose entry loads finish only when the test completes them. It checks that an older
 * day's late answer is discarded.
 */
package it.draroza.car2.notifiche

import android.app.DatePickerDialog
import android.content.DialogInterface
import android.os.Looper
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import it.draroza.car2.AppTest
import it.draroza.car2.core.data.MaterialRepository
import it.draroza.car2.core.data.ServicesRepository
import it.draroza.car2.core.data.TimeRepository
import it.draroza.car2.core.model.TimeEntry
import it.draroza.car2.core.network.Car2Api
import it.draroza.car2.core.util.Formatters
import it.draroza.car2.feature.lavoro.DailySummaryViewModel
import java.lang.reflect.Proxy
import java.time.LocalDate
import java.time.ZoneId
import kotlin.coroutines.Continuation
import kotlin.coroutines.intrinsics.startCoroutineUninterceptedOrReturn
import kotlinx.coroutines.CompletableDeferred
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

class DailySummaryTest : AppTest() {
    /**
     * The local date used both by the seeds and by the expected request paths.
     */
    private val today = LocalDate.now()

    /** Mario's day: 1h30 on JOB-0001, 2 l of oil (19,00), one roadside service (80,00); 45 min on JOB-0002 two days ago. */
    private fun seedMarioDay() {
        // Token of the seeded operator. All four seed calls use it, so every record belongs to
        // that account.
        val t = server.issueToken("mario")
        server.call(t, "POST", "time/manual-entry", """{"job_id":1,"work_type_id":1,"date":"$today","hours":1,"minutes":30}""")
        // Two days back, so the day in between stays empty for the navigation checks.
        server.call(t, "POST", "time/manual-entry", """{"job_id":2,"work_type_id":2,"date":"${today.minusDays(2)}","hours":0,"minutes":45}""")
        server.call(t, "POST", "materials/usage", """{"job_id":1,"material_id":1,"quantity":2}""")
        server.call(t, "POST", "services/usage", """{"job_id":1,"service_id":2,"quantity":1}""")
    }

    private fun openSummary() {
        launch()
        compose.click("Riepilogo")
        // The material's name shows the summary has loaded its materials section.
        compose.waitForText("Olio motore 5W30")
    }

    @Test
    fun showsTheDayNavigatesAndEditsAnEntry() {
        seedMarioDay()
        signIn()
        openSummary()
        compose.waitForText(Formatters.formatLongDate(today))
        compose.waitForText("Tagliando furgone")
        compose.waitForText("Soccorso stradale")
        // Each figure appears twice because, with one record per section, the row and the section
        // total are equal.
        compose.onAllNodesWithText("1h 30m").assertCountEquals(2) // entry + "Ore" total
        compose.onAllNodesWithText("19,00").assertCountEquals(2) // row + "Materiali" total
        compose.onAllNodesWithText("80,00").assertCountEquals(2) // row + "Servizi" total
        assertTrue(server.requestLog.containsAll(listOf("GET /api/time/daily?date=$today",
            "GET /api/materials/usage?date=$today", "GET /api/services/usage?date=$today")))
        // Today is the last day that can be chosen, so the forward arrow starts disabled.
        compose.onNodeWithContentDescription("Giorno successivo").assertIsNotEnabled()

        // Previous day: nothing recorded.
        compose.onNodeWithContentDescription("Giorno precedente").performClick()
        // Each of the three sections shows its own empty message for a day with no records.
        compose.waitForText("Nessuna imputazione per questa data")
        compose.waitForText(Formatters.formatLongDate(today.minusDays(1)))
        compose.waitForText("Nessun materiale registrato")
        compose.waitForText("Nessun servizio registrato")
        // The date label opens the platform date picker.
        compose.waitForText("Tocca per cambiare data").performClick()
        // The calendar: limited to today, picking a date loads that day.
        compose.waitForIdle()
        // The picker is looked up only after waitForIdle, so the dialog created by the click
        // exists.
        val picker = ShadowDialog.getLatestDialog() as DatePickerDialog
        // The limit is the last millisecond of today in the device zone, computed as tomorrow's
        // midnight minus 1 ms.
        val endOfToday = today.plusDays(1).atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli() - 1
        assertTrue(picker.datePicker.maxDate == endOfToday)
        val twoDaysAgo = today.minusDays(2)
        // DatePicker months are 0-based, hence monthValue - 1.
        picker.updateDate(twoDaysAgo.year, twoDaysAgo.monthValue - 1, twoDaysAgo.dayOfMonth)
        // onClick with the positive button acts as the dialog's confirm, which hands the set date
        // to the screen's listener.
        picker.onClick(picker, DialogInterface.BUTTON_POSITIVE)
        compose.waitForText("Riparazione paraurti")
        compose.waitForText("45m")
        // Two forward steps pass through the empty day and land back on today.
        compose.onNodeWithContentDescription("Giorno successivo").performClick()
        compose.waitForText("Nessuna imputazione per questa data")
        compose.onNodeWithContentDescription("Giorno successivo").performClick()
        compose.waitForText("Tagliando furgone")

        // Edit today's entry: 1h30 -> 2h30.
        compose.onNodeWithContentDescription("Modifica").performClick()
        compose.waitForText("Modifica Imputazione")
        // Both the hours and minutes fields must exist before the first one is replaced.
        compose.waitUntil { compose.onAllNodes(hasSetTextAction()).fetchSemanticsNodes().size >= 2 }
        // Hours go from 1 to 2 with the minutes left at 30, which gives 150 minutes.
        compose.onAllNodes(hasSetTextAction())[0].performTextReplacement("2")
        compose.click("Salva")
        compose.waitForText("Imputazione aggiornata")
        compose.click("OK")
        // Two matches again: the entry and the hours total.
        compose.waitUntil(15_000) { compose.onAllNodesWithText("2h 30m").fetchSemanticsNodes().size == 2 }
        // The stored total is checked as raw JSON text of the backend's daily answer.
        assertTrue(server.call(server.issueToken("mario"), "GET", "time/daily?date=$today").contains("\"total_work_minutes\":150"))
    }

    @Test
    fun adminSeesEveryOperatorsDay() {
        seedMarioDay()
        signIn("admin", "admin123")
        openSummary()
        compose.waitForText("Tagliando furgone")
        // The operator's display name appears three times, once for each of today's seeded
        // records: one entry, one material and one service.
        compose.waitUntil { compose.onAllNodesWithText("Mario Rossi").fetchSemanticsNodes().size == 3 }
        assertTrue(server.requestLog.containsAll(listOf("GET /api/time/daily?date=$today&all=true",
            "GET /api/materials/usage?date=$today&all=true", "GET /api/services/usage?date=$today&all=true")))
        // The plain, unscoped daily request must never be sent for an admin.
        assertFalse(server.requestLog.contains("GET /api/time/daily?date=$today"))
    }

    @Test
    fun anOlderDaysLateAnswerNeitherOverwritesTheNewerDayNorEndsItsSpinner() {
        // Each day's entries answer only when the test completes that day's answer.
        val answers = mutableMapOf<LocalDate, CompletableDeferred<List<TimeEntry>>>()
        // getOrPut creates a day's deferred for whichever side asks first, the proxy or the test.
        fun answer(day: LocalDate) = answers.getOrPut(day) { CompletableDeferred() }
        // Only getDailyEntries is intercepted. Every other call answers an empty list, so
        // materials and services stay empty.
        val api = Proxy.newProxyInstance(Car2Api::class.java.classLoader, arrayOf(Car2Api::class.java)) { _, method, args ->
            @Suppress("UNCHECKED_CAST")
            if (method.name == "getDailyEntries") {
                // The proxy receives the suspend call's continuation as its last argument.
                // Starting the lambda on it returns COROUTINE_SUSPENDED while the day's deferred
                // is open, and resumes the caller once the deferred completes.
                suspend { answer(LocalDate.parse(args[0] as String)).await() }
                    .startCoroutineUninterceptedOrReturn(args.last() as Continuation<List<TimeEntry>>)
            } else emptyList<Any>()
        } as Car2Api
        // The view model runs over the proxy through all three data repositories, with the auth
        // repository taken from the app container.
        val vm = DailySummaryViewModel(TimeRepository(api), MaterialRepository(api), ServicesRepository(api), container.authRepository)
        // Two steps back make two days ago the selected day while the earlier loads are still
        // waiting.
        vm.changeDate(-1)
        vm.changeDate(-1)
        // Today's answer arrives first and must leave the spinner on, because the selected day has
        // not answered yet.
        answer(today).complete(listOf(TimeEntry(id = 1)))
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(vm.isLoading)
        // The selected day answers before yesterday. Yesterday's later answer must not replace it,
        // so only entry 3 remains.
        answer(today.minusDays(2)).complete(listOf(TimeEntry(id = 3)))
        answer(today.minusDays(1)).complete(listOf(TimeEntry(id = 2)))
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(listOf(3), vm.timeEntries.map { it.id })
        assertFalse(vm.isLoading)
    }
}

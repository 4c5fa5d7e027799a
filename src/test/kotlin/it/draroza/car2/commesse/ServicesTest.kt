/*
 * Takes one service usage on job 1 through adding, editing and deleting, and checks each saved
 * quantity through the backend list.
 */
package it.draroza.car2.commesse

import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class ServicesTest : CommesseTest() {
    @Test
    fun addsEditsAndDeletesAServiceUsageInWholeUnits() {
        openDetail("Tagliando furgone", "furgone")
        scrollClick("Servizi")
        compose.waitForText("Soccorso stradale")
        // Services marked inactive are not offered in the add sheet.
        assertTrue(compose.onAllNodesWithText("Lavaggio").fetchSemanticsNodes().isEmpty()) // inactive
        compose.click("Soccorso stradale")
        // Once a service is picked, the quantity field shows 1.
        compose.waitForText("1")
        // Services count whole units: 2.5 is stored as 2.0 and shown as x2.
        type(1, "2.5") // whole units: the integer part
        type(2, "Autostrada")
        clickInDialog("Aggiungi")
        acknowledge("Servizio aggiunto")
        compose.waitForText("x2")
        list("services/usage/job/1").single().let {
            assertEquals("2", it.str("service_id"))
            assertEquals("2.0", it.str("quantity"))
            assertEquals("Autostrada", it.str("notes"))
        }

        scrollClick("Soccorso stradale")
        compose.waitForText("Modifica Servizio")
        // In the edit sheet the quantity is field 0. A zero raises an alert and leaves the sheet
        // open, and the retry with 1 is saved as 1.0.
        type(0, "0")
        clickInDialog("Salva")
        acknowledge("Inserisci una quantità valida")
        type(0, "1")
        clickInDialog("Salva")
        acknowledge("Servizio aggiornato")
        compose.waitForText("x1")
        assertEquals("1.0", list("services/usage/job/1").single().str("quantity"))

        scrollClick("Soccorso stradale")
        compose.onNodeWithContentDescription("Elimina").performClick()
        compose.waitForText("Vuoi eliminare questo servizio?")
        clickInDialog("Elimina")
        acknowledge("Servizio eliminato")
        compose.waitForText("Nessun servizio")
        assertTrue(list("services/usage/job/1").isEmpty())
    }
}

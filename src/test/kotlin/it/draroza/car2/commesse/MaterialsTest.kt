/*
 * Takes one material usage on job 1 through adding, editing and deleting in the detail's sheets,
 * and checks each saved state through the backend list.
 */
package it.draroza.car2.commesse

import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class MaterialsTest : CommesseTest() {
    @Test
    fun addsEditsAndDeletesAMaterialUsage() {
        openDetail("Tagliando furgone", "furgone")
        scrollClick("Materiali")
        compose.waitForText("Vernice base")
        // Adding with no material picked, then with a non-numeric or zero quantity, each raises
        // its own alert and leaves the sheet open for another try.
        clickInDialog("Aggiungi")
        acknowledge("Seleziona un materiale")
        // In the add sheet, field 0 is the search box that filters the materials; once a material
        // is picked, field 1 is the quantity and field 2 the notes.
        type(0, "filtro")
        compose.waitForGone("Vernice base")
        compose.click("Filtro olio")
        compose.waitForText("Selezionato:")
        for (bad in listOf("abc", "0")) {
            type(1, bad)
            clickInDialog("Aggiungi")
            acknowledge("Inserisci una quantità valida")
        }
        // A comma decimal is accepted: 2,5 is stored as 2.5 and shown as 2,5 pz.
        type(1, "2,5")
        type(2, "Cambio filtro")
        clickInDialog("Aggiungi")
        acknowledge("Materiale aggiunto")
        compose.waitForText("2,5 pz")
        list("materials/usage/job/1").single().let {
            assertEquals("2", it.str("material_id"))
            assertEquals("2.5", it.str("quantity"))
            assertEquals("Cambio filtro", it.str("notes"))
        }

        scrollClick("Filtro olio")
        compose.waitForText("Modifica Materiale")
        // In the edit sheet the fields shift: 0 is the quantity and 1 the notes, and once notes
        // are emptied the row comes back without them.
        type(0, "3.5")
        type(1, "")
        clickInDialog("Salva")
        acknowledge("Materiale aggiornato")
        compose.waitForText("3,5 pz")
        list("materials/usage/job/1").single().let {
            assertEquals("3.5", it.str("quantity"))
            assertNull(it.str("notes"))
        }

        scrollClick("Filtro olio")
        compose.onNodeWithContentDescription("Elimina").performClick()
        compose.waitForText("Vuoi eliminare questo materiale?")
        clickInDialog("Elimina")
        acknowledge("Materiale eliminato")
        compose.waitForText("Nessun materiale")
        assertTrue(list("materials/usage/job/1").isEmpty())
    }
}

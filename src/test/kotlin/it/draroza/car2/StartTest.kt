/*
 * Launching with no stored session must land on the operator login screen.
 */
package it.draroza.car2

import org.junit.Test

class StartTest : AppTest() {
    @Test
    fun withoutStoredSessionShowsLogin() {
        launch()
        compose.waitForText("Accesso Operatore")
        compose.waitForText("Codice azienda")
    }
}

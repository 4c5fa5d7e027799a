/*
 * Drives QR activation through the app's own screens. Each test either backs out of the scanner or
 * feeds a decoded URL straight to the login view model. It then checks what is shown, the requests
 * the test server logged, and the company left in the container's store. scan relies on
 * openScanner having already shown "Attiva dispositivo", so the callback runs while the scanner
 * screen is up.
 */
package it.draroza.car2.signin

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/**
 * Job 3: device activation by QR. There is no camera here, so the decoded text is handed to the
 * callback the scanner screen was given (LoginViewModel.onActivationQrScanned).
 */
class ActivationTest : SignInTest() {
    private fun openScanner() = launch().also {
        compose.click("Scansiona QR di attivazione")
        compose.waitForText("Attiva dispositivo")
    }

    private fun scan(text: String) {
        val scenario = openScanner()
        val vm = scenario.loginViewModel()
        // onActivity runs the block on the main thread, with the activity in a resumed state.
        scenario.onActivity { vm.onActivationQrScanned(text) }
    }

    @Test
    fun activationQrResolvesCompanyActivatesDeviceAndSavesCompany() {
        scan("https://qr.workshop.example/attiva?azienda=Officina-Demo&codice=ATT-1234")
        compose.waitForText("Dispositivo attivato")
        compose.waitForText("Officina Demo", substring = true)
        // The mixed-case code in the QR is expected to reach the registry lowercased, and to be
        // resolved before the activation POST is sent.
        assertEquals(listOf("GET /aziende/officina-demo.json", "POST /api/devices/activate"), server.requestLog)
        assertEquals(demo, container.aziendaStore.current)
        compose.click("OK")
        compose.waitForText("Cambia")
    }

    @Test
    fun systemBackClosesTheScannerAndStaysOnTheForm() {
        val scenario = openScanner()
        scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
        compose.waitForText("Scansiona QR di attivazione")
        // Back closes only the scanner. The activity must not finish, or the app would exit from
        // the login form.
        scenario.onActivity { assertFalse(it.isFinishing) }
    }

    @Test
    fun foreignQrIsRejectedWithoutAnyRequest() {
        // The test expects this URL to be refused by the app itself, so the request log stays
        // empty.
        scan("https://evil.example/attiva?azienda=officina-demo&codice=ATT-1234")
        compose.waitForText("QR non valido")
        assertTrue(server.requestLog.isEmpty())
    }

    @Test
    fun refusedActivationCodeShowsServerMessageAndSavesNothing() {
        scan("https://counter.example/attiva?azienda=officina-demo&codice=ATT-0000")
        compose.waitForText("Attivazione non riuscita")
        compose.waitForText("Codice di attivazione non valido")
        // This code is expected to reach the server and be refused there. The dialog then shows
        // the server's own message.
        assertTrue("POST /api/devices/activate" in server.requestLog)
        assertNull(container.aziendaStore.current)
    }
}

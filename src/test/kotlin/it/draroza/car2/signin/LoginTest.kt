/*
 * Covers company code entry, login and logout through the form. Each test starts the app, types
 * with fill and taps with tap, then checks the text on screen, the test server's request log and
 * the stored token and user. Dialogs are closed with dismiss before the next attempt, because a
 * dialog left open hides the form.
 */
package it.draroza.car2.signin

import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.onAllNodesWithText
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** Jobs 2 and 4: company code, login and logout. */
class LoginTest : SignInTest() {
    private fun dismiss() = compose.click("OK")

    @Test
    fun typedCodeIsNormalisedResolvedAndLoginOpensTabs() {
        launch()
        // Fields go code, username, password. The spaces and upper case are expected to become
        // officina-demo, as checked below.
        fill("  Officina-DEMO ", "mario", "mario123")
        tap("Accedi")
        compose.waitForText("Mario Rossi")
        assertTrue("GET /aziende/officina-demo.json" in server.requestLog)
        assertEquals("Officina Demo", container.aziendaStore.current?.nome)
        val (token, user) = storedAuth()
        assertNotNull(token)
        assertEquals(1, user?.id)
    }

    @Test
    fun formErrorsAndWrongPasswordKeepTheUserOut() {
        launch()
        // The password is left empty, so the app rejects the form before any request.
        fill("officina-demo", "mario")
        tap("Accedi")
        compose.waitForText("Inserisci codice azienda, username e password")
        dismiss()
        // Empty strings skip the code and username fields, which keep their text. Only the wrong
        // password is typed, and the server refuses it.
        fill("", "", "sbagliata")
        tap("Accedi")
        compose.waitForText("Credenziali non valide")
        dismiss()
        // performTextInput inserts at the cursor, so the code field now holds officina-demo
        // followed by /x, which the app rejects as an invalid code.
        fill("/x")
        tap("Accedi")
        compose.waitForText("Codice azienda non valido")
        // Of the three attempts, only the wrong-password one is expected to reach the login
        // endpoint.
        assertEquals(1, server.requestLog.count { it == "POST /api/auth/login" })
        assertEquals(null to null, storedAuth())
    }

    @Test
    fun savedCompanyIsShownAndCanBeChangedOrKept() {
        saveCompany()
        launch()
        compose.waitForText("Officina Demo")
        // With a saved company, the code field is not shown at all.
        assertTrue(compose.onAllNodesWithText("Codice azienda").fetchSemanticsNodes().isEmpty())
        tap("Cambia")
        fill("sconosciuta", "mario", "mario123")
        tap("Accedi")
        compose.waitForText("Codice azienda non trovato")
        dismiss()
        // This returns to the saved company while keeping the typed username and password.
        tap("Usa un altro codice")
        compose.waitForText("Officina Demo")
        tap("Accedi") // the saved company is used again, with the typed credentials
        compose.waitForText("CIAO")
    }

    @Test
    fun logoutAfterConfirmationUnregistersPushTokenAndClearsStore() {
        signIn()
        container.notificationsManager.onNewToken("fcm-1")
        launch()
        // The app registers the token with the server on its own after start. The wait allows up
        // to 15 seconds for that.
        compose.waitUntil(15_000) { "fcm-1" in server.registeredDeviceTokens() }
        compose.click("Esci")
        // Cancelling must close the dialog and keep the user signed in.
        compose.click("Annulla")
        compose.waitForGone("Logout")
        compose.onNodeWithText("CIAO").assertExists()
        compose.click("Esci")
        compose.waitForText("Logout")
        // The dialog's confirm button is also labelled Esci. It is the last node with that text;
        // the first is the one that opened the dialog.
        compose.onAllNodesWithText("Esci").onLast().performClick()
        compose.waitForText("Accesso Operatore")
        assertFalse("fcm-1" in server.registeredDeviceTokens())
        assertTrue("DELETE /api/notifications/device/fcm-1" in server.requestLog)
        assertEquals(null to null, storedAuth())
    }
}

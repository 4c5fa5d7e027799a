/*
 * Covers what happens at start with a stored session, and when a token stops working mid-session.
 * Each test plants a company and token via saveSession, sometimes pointing the API at a
 * fixed-answer or closed server. It then checks the screen reached, the request log and the stored
 * auth.
 */
package it.draroza.car2.signin

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test

/** Jobs 1 and 5: session restore at start, silent token refresh and forced logout. */
class SessionTest : SignInTest() {
    private fun count(entry: String) = server.requestLog.count { it == entry }

    @Test
    fun storedSessionIsCheckedWithProfileAndOpensTabs() {
        saveSession()
        launch()
        compose.waitForText("Mario Rossi")
        compose.waitForText("Commesse")
        // Exactly one profile call checks the stored token at start.
        assertEquals(1, count("GET /api/auth/profile"))
    }

    @Test
    fun rejectedStoredTokenClearsStoreAndShowsLogin() {
        // The server does not know this token. Profile and both refresh calls are expected to
        // fail, so the stored session is dropped.
        saveSession(token = "not-a-token")
        launch()
        compose.waitForText("Accesso Operatore")
        assertEquals(null to null, storedAuth())
    }

    @Test
    fun forbiddenWithTokenMessageClearsStoreAndShowsLogin() {
        // Every request to this server answers 403 with a message. The app is expected to treat
        // this as an ended session.
        saveSession(api = answerEverything(403, """{"message":"Sessione scaduta"}"""))
        launch()
        compose.waitForText("Accesso Operatore")
        assertEquals(null to null, storedAuth())
    }

    @Test
    fun unreachableProfileKeepsStoredUserOffline() {
        // Nothing answers, so the app cannot check the token. It keeps the stored user and shows
        // it offline.
        val token = saveSession(api = CLOSED_API)
        launch()
        compose.waitForText("Mario Rossi")
        assertEquals(token to mario, storedAuth())
    }

    @Test
    fun expiredTokenIsRefreshedAndRequestRetriedOnce() {
        val old = saveSession()
        server.expireAllTokens()
        launch()
        compose.waitForText("Mario Rossi")
        // Profile gets 401 for the expired token, and refresh-token refuses it too.
        // refresh-token-expired then issues a new one, and profile is retried only once.
        assertEquals(listOf("GET /api/auth/profile", "POST /api/auth/refresh-token", "POST /api/auth/refresh-token-expired",
            "GET /api/auth/profile"), server.requestLog.take(4))
        val (token, user) = storedAuth()
        assertNotEquals(old, token)
        assertEquals(mario, user)
    }

    @Test
    fun failedRefreshMidSessionEndsSessionAndShowsLogin() {
        saveSession()
        launch()
        compose.waitForText("Mario Rossi")
        // After revoking, both refresh calls fail, so the next request that needs a token ends the
        // session.
        server.revokeAllTokens()
        compose.click("Commesse")
        compose.waitForText("Accesso Operatore")
        assertEquals(null to null, storedAuth())
        // The check allows at least one call, because more than one request may try to refresh.
        assertTrue(count("POST /api/auth/refresh-token-expired") >= 1)
    }
}

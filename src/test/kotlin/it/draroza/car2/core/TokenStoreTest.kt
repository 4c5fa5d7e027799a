/*
 * Checks that a fresh TokenStore reads the token and user an earlier instance saved, and that
 * after clear, new instances find neither. Robolectric supplies the application context the store
 * needs.
 */
package it.draroza.car2.core

import androidx.test.core.app.ApplicationProvider
import it.draroza.car2.core.auth.TokenStore
import it.draroza.car2.core.model.User
import it.draroza.car2.core.network.NetworkModule
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class TokenStoreTest {
    private fun newStore() = TokenStore(ApplicationProvider.getApplicationContext(), NetworkModule.json)

    @Test
    fun tokenAndUserOutliveTheInstanceUntilCleared() = runBlocking {
        val user = User(id = 7, username = "mario", fullName = "Mario Rossi", role = "admin")
        newStore().save("tok-1", user)

        val reopened = newStore()
        assertEquals("tok-1" to user, reopened.getStoredAuth())
        assertEquals("tok-1", reopened.currentTokenBlocking())

        reopened.clear()
        assertEquals(null to null, newStore().getStoredAuth())
        assertNull(newStore().currentTokenBlocking())
    }
}

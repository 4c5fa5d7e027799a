/*
 * Checks how AziendaRegistry.resolve reports failures, using a throwaway local HttpServer whose
 * answers are fixed per path. Every call is expected to throw AziendaException. The kind and the
 * user message are compared, so that bad content and an unreachable server stay apart.
 */
package it.draroza.car2.signin

import com.sun.net.httpserver.HttpServer
import it.draroza.car2.core.azienda.AziendaException
import it.draroza.car2.core.azienda.AziendaException.Kind
import it.draroza.car2.core.azienda.AziendaRegistry
import it.draroza.car2.core.network.NetworkModule
import java.net.InetSocketAddress
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.fail
import org.junit.Test

/** Job 2's error paths: a malformed registry answer and an unreachable registry give their own messages. */
class AziendaRegistryTest {
    /**
     * fail throws AssertionError, which this catch does not take, so a resolved value ends the
     * test. The null after it is never returned, which is why the !! always holds.
     */
    private fun failure(baseUrl: String, codice: String = "x"): AziendaException = runBlocking {
        try {
            fail("resolved: " + AziendaRegistry(baseUrl, NetworkModule.createRegistryClient(), NetworkModule.json).resolve(codice))
            null
        } catch (e: AziendaException) {
            e
        }
    }!!

    @Test
    fun malformedAndUnreachableRegistryAreToldApart() {
        val answers = mapOf("/r/nojson.json" to "<html>", "/r/noapi.json" to """{"nome":"X"}""",
            "/r/ftp.json" to """{"api":"ftp://h/api"}""")
        val http = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        http.createContext("/") { ex ->
            val body = (answers[ex.requestURI.path] ?: "{}").toByteArray()
            // Only the three mapped paths answer 200. Any other path gets 500 with an empty JSON
            // object.
            ex.sendResponseHeaders(if (ex.requestURI.path in answers) 200 else 500, body.size.toLong())
            ex.responseBody.use { it.write(body) }
        }
        http.start()
        try {
            // The answer keys assume resolve requests base plus "/" plus the code plus ".json";
            // for example, "nojson" becomes /r/nojson.json.
            val base = "http://127.0.0.1:${http.address.port}/r"
            for (codice in listOf("nojson", "noapi", "ftp")) {
                // The three answers cover a body that is not JSON, JSON without "api", and an
                // "api" with an ftp scheme. Each must count as INVALID, not NETWORK.
                assertEquals(codice, Kind.INVALID, failure(base, codice).kind)
            }
            assertEquals("Configurazione azienda non valida", failure(base, "noapi").userMessage)
            // "boom" has no mapping, so the 500 answer is expected to be reported as NETWORK.
            assertEquals(Kind.NETWORK, failure(base, "boom").kind)
            // Nothing listens on port 1, so the connection is refused before any answer arrives.
            val unreachable = failure("http://127.0.0.1:1/r")
            assertEquals("Impossibile verificare il codice azienda. Controlla la connessione e riprova.", unreachable.userMessage)
        } finally {
            http.stop(0)
        }
    }
}

package it.draroza.car2.signin

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import com.sun.net.httpserver.HttpServer
import it.draroza.car2.AppTest
import it.draroza.car2.app.MainActivity
import it.draroza.car2.core.azienda.Azienda
import it.draroza.car2.core.model.User
import it.draroza.car2.feature.login.LoginViewModel
import java.net.InetSocketAddress
import kotlinx.coroutines.runBlocking

/** Sign-in tests: a company and session stored as a previous run of the app would leave them. */
abstract class SignInTest : AppTest() {
    val mario = User(id = 1, username = "mario", fullName = "Mario Rossi", role = "operator")
    val demo get() = Azienda(COMPANY, "Officina Demo", server.apiUrl)

    fun saveCompany(api: String = server.apiUrl) = runBlocking { container.aziendaStore.save(demo.copy(api = api)) }

    fun saveSession(api: String = server.apiUrl, token: String = server.issueToken("mario")) = runBlocking {
        saveCompany(api)
        container.tokenStore.save(token, mario)
        token
    }

    fun storedAuth() = runBlocking { container.tokenStore.getStoredAuth() }

    /** Types into the form's text fields, top to bottom ("" skips one). */
    fun fill(vararg values: String) {
        compose.waitForText("Accedi")
        val fields = compose.onAllNodes(hasSetTextAction())
        values.forEachIndexed { i, v -> if (v.isNotEmpty()) fields[i].performTextInput(v) }
    }

    /** Scrolls to a text (the login form is taller than the screen) and taps it. */
    fun tap(text: String) {
        val node = compose.waitForText(text)
        runCatching { node.performScrollTo() }
        node.performClick()
    }

    /** The login screen's view model, as LoginScreen obtains it from the activity. */
    fun ActivityScenario<MainActivity>.loginViewModel(): LoginViewModel {
        var vm: LoginViewModel? = null
        onActivity { vm = ViewModelProvider(it)[LoginViewModel::class.java] }
        return vm!!
    }

    /** A one-answer HTTP server on a free port; returns its api base. */
    fun answerEverything(status: Int, body: String): String {
        val http = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        http.createContext("/") { ex ->
            val bytes = body.toByteArray()
            ex.responseHeaders.set("Content-Type", "application/json")
            ex.sendResponseHeaders(status, bytes.size.toLong())
            ex.responseBody.use { it.write(bytes) }
        }
        http.start()
        opened += http
        return "http://127.0.0.1:${http.address.port}/api"
    }

    private val opened = mutableListOf<HttpServer>()

    @org.junit.After
    fun stopLocalServers() = opened.forEach { it.stop(0) }

    companion object {
        /** Nothing listens here. */
        const val CLOSED_API = "http://127.0.0.1:1/api"
    }
}

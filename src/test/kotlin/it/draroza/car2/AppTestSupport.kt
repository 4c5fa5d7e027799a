package it.draroza.car2

import android.os.Handler
import android.os.Looper
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.espresso.IdlingRegistry
import androidx.test.espresso.IdlingResource
import it.draroza.car2.app.AppContainer
import it.draroza.car2.app.Car2Application
import it.draroza.car2.app.MainActivity
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.cancel
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.test.StandardTestDispatcher
import kotlinx.coroutines.test.TestCoroutineScheduler
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import okhttp3.OkHttpClient
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.LooperMode
import stubs.backend.Car2StubServer

/** The replacement backend on this machine, shared by every test of the run. */
object Backend {
    val server: Car2StubServer by lazy { Car2StubServer().also { it.start() } }
}

/**
 * Base of the app's tests: the app as MainActivity starts it, against a fresh replacement backend
 * and an empty session.
 */
@RunWith(RobolectricTestRunner::class)
@LooperMode(LooperMode.Mode.PAUSED)
abstract class AppTest {
    /**
     * Queues the composition's coroutines (LaunchedEffect, rememberCoroutineScope) for [appIdle] and
     * the test clock to run on the main thread, as the app's main thread does; the rule's default
     * would go on running them on whatever thread resumes them, such as OkHttp's.
     */
    private val effects = TestCoroutineScheduler()

    @OptIn(ExperimentalTestApi::class)
    @get:Rule
    val compose = createEmptyComposeRule(StandardTestDispatcher(effects))

    val server: Car2StubServer get() = Backend.server
    val container: AppContainer
        get() = ApplicationProvider.getApplicationContext<Car2Application>().container

    private var scenario: ActivityScenario<MainActivity>? = null

    /**
     * Idle once none of the app's calls is under way and the coroutines they resumed have run, so
     * that every step waits for what has been answered before it acts.
     */
    private val appIdle = object : IdlingResource {
        // The app keeps its client to itself; the test reads it rather than change the app.
        private val calls by lazy {
            (AppContainer::class.java.getDeclaredField("okHttpClient").apply { isAccessible = true }
                .get(container) as OkHttpClient).dispatcher
        }

        override fun getName() = "app calls"

        override fun isIdleNow(): Boolean {
            effects.runCurrent()
            return calls.runningCallsCount() + calls.queuedCallsCount() == 0
        }

        override fun registerIdleTransitionCallback(callback: IdlingResource.ResourceCallback) {
            val main = Handler(Looper.getMainLooper())
            calls.idleCallback = Runnable { main.post { effects.runCurrent(); callback.onTransitionToIdle() } }
        }
    }

    @Before
    fun resetState() {
        server.reset()
        // DataStore instances outlive a test: start each one signed out.
        runBlocking { container.tokenStore.clear() }
        IdlingRegistry.getInstance().register(appIdle)
    }

    @After
    fun closeActivity() {
        scenario?.close()
        // Runs now what the closing cancelled: once this test's main thread is gone, what it
        // changes would never be applied, and later tests would never see the app idle.
        compose.waitForIdle()
        IdlingRegistry.getInstance().unregister(appIdle)
        // This test's app would otherwise keep polling with its old token in later tests, and its
        // forced logout would clear the DataStore that they share.
        container.appScope.cancel()
    }

    /** Signs in as the login screen does, so the app starts on the tabs. */
    fun signIn(username: String = "mario", password: String = "mario123") = runBlocking {
        val azienda = container.aziendaRegistry.resolve(COMPANY)
        container.authRepository.login(azienda, username, password)
    }

    /** [method] [path] on the backend's API as [user]; the status and the parsed answer. */
    fun api(method: String, path: String, body: String? = null, user: String = "mario"): Pair<Int, JsonElement> {
        val c = URL("${server.apiUrl}/$path").openConnection() as HttpURLConnection
        c.requestMethod = method
        c.setRequestProperty("Authorization", "Bearer ${server.issueToken(user)}")
        if (body != null) {
            c.doOutput = true
            c.setRequestProperty("Content-Type", "application/json")
            c.outputStream.use { it.write(body.toByteArray()) }
        }
        val stream = if (c.responseCode < 400) c.inputStream else c.errorStream
        return c.responseCode to Json.parseToJsonElement(stream.bufferedReader().readText())
    }

    fun launch(): ActivityScenario<MainActivity> =
        ActivityScenario.launch(MainActivity::class.java).also { scenario = it }

    fun ComposeTestRule.waitForText(text: String, substring: Boolean = false, timeout: Long = 15_000): SemanticsNodeInteraction {
        waitUntil(timeout) { onAllNodes(hasText(text, substring = substring)).fetchSemanticsNodes().isNotEmpty() }
        return onAllNodes(hasText(text, substring = substring))[0]
    }

    fun ComposeTestRule.waitForGone(text: String, timeout: Long = 15_000) =
        waitUntil(timeout) { onAllNodesWithText(text).fetchSemanticsNodes().isEmpty() }

    fun ComposeTestRule.click(text: String) {
        waitForText(text)
        onAllNodesWithText(text)[0].performClick()
    }

    companion object {
        const val COMPANY = "officina-demo"
    }
}

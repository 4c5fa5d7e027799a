package it.draroza.car2.lavoro

import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import it.draroza.car2.AppTest
import java.net.HttpURLConnection
import java.net.URL
import java.time.Clock
import java.time.Duration
import java.time.Instant
import java.time.ZoneOffset
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.robolectric.annotation.Config

/**
 * The working-time tests' base: a phone-sized screen (Robolectric's default 320x470dp hides the
 * sheets' rows under their headers), direct calls to the replacement backend and a few UI shortcuts.
 */
@Config(qualifiers = "w411dp-h891dp")
abstract class LavoroTest : AppTest() {
    /** Runs [block] with the backend's clock fixed [ago] in the past. */
    fun ago(ago: Duration, block: () -> Unit) {
        server.clock = Clock.fixed(Instant.now().minus(ago), ZoneOffset.UTC)
        try { block() } finally { server.clock = Clock.systemUTC() }
    }

    /** The backend's open session of mario, or null. */
    fun activeSession(): JsonObject? =
        api("GET", "time/active").let { (status, body) -> if (status == 200) body.jsonObject else null }

    fun JsonObject.str(key: String) = this[key]?.jsonPrimitive?.content

    /**
     * Waits for an enabled clickable node showing [text] (a button, a tab, a card), inside a dialog
     * or sheet when [inDialog], brings it into view and clicks it.
     */
    fun tap(text: String, inDialog: Boolean = false) {
        var m = hasText(text) and hasClickAction() and isEnabled()
        if (inDialog) m = m and hasAnyAncestor(isDialog())
        compose.waitUntil(15_000) { compose.onAllNodes(m).fetchSemanticsNodes().isNotEmpty() }
        val node = compose.onAllNodes(m)[0]
        try { node.performScrollTo() } catch (_: AssertionError) { /* nothing to scroll */ }
        node.performClick()
    }

    /** The [index]-th text field of the open sheet, or of the screen. */
    fun field(index: Int = 0, inDialog: Boolean = false) =
        compose.onAllNodes(if (inDialog) hasSetTextAction() and hasAnyAncestor(isDialog()) else hasSetTextAction())[index]

    fun back() = compose.onNodeWithContentDescription("Indietro").performClick()
}

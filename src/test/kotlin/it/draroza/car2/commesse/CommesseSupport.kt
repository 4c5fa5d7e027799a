package it.draroza.car2.commesse

import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasAnyDescendant
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import it.draroza.car2.AppTest
import it.draroza.car2.app.MainActivity
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/** Job-detail tests: the detail reached as the user reaches it, plus direct calls to the backend. */
abstract class CommesseTest : AppTest() {
    /** The backend's answer to GET [path] (as mario), a list. */
    fun list(path: String): JsonArray = api("GET", path).second.jsonArray

    fun JsonElement.str(key: String) = jsonObject[key]?.jsonPrimitive?.content

    /** Signs in as [user], opens the "Commesse" tab, searches for [search] and taps the card of [title]. */
    fun openDetail(title: String, search: String, user: String = "mario", password: String = "mario123"): ActivityScenario<MainActivity> {
        signIn(user, password)
        val scenario = launch()
        clickButton("Commesse")
        pickFromList(title, search)
        return scenario
    }

    /** On the "Commesse" tab: searches for [search] and taps the card of [title]. */
    fun pickFromList(title: String, search: String) {
        compose.waitUntil(15_000) { compose.onAllNodes(hasSetTextAction()).fetchSemanticsNodes().isNotEmpty() }
        compose.onAllNodes(hasSetTextAction())[0].performTextReplacement(search)
        compose.click(title)
        compose.waitForText("Dettagli Commessa")
        compose.waitForText("AGGIUNGI")
    }

    /** The job detail's scrolling column. */
    fun detail() = compose.onAllNodes(hasScrollAction() and hasAnyDescendant(hasText("AGGIUNGI")))[0]

    /** Clicks [text] inside the topmost open dialog (the screen below may hold the same label). */
    fun clickInDialog(text: String) {
        val m = hasText(text) and hasAnyAncestor(isDialog()) and hasClickAction()
        compose.waitUntil(15_000) { compose.onAllNodes(m).fetchSemanticsNodes().isNotEmpty() }
        compose.onAllNodes(m).let { it[it.fetchSemanticsNodes().size - 1] }.performClick()
    }

    /** Clicks the clickable node showing [text] (e.g. a tab or a button, not a title). */
    fun clickButton(text: String) {
        val m = hasText(text) and hasClickAction()
        compose.waitUntil(15_000) { compose.onAllNodes(m).fetchSemanticsNodes().isNotEmpty() }
        compose.onAllNodes(m)[0].performClick()
    }

    /** Scrolls to the first node showing [text] and clicks it. */
    fun scrollClick(text: String) = compose.waitForText(text).performScrollTo().performClick()

    /** Replaces the text of the [index]-th editable field of the open sheet. */
    fun type(index: Int, text: String) {
        val m = hasSetTextAction() and hasAnyAncestor(isDialog())
        compose.waitUntil(15_000) { compose.onAllNodes(m).fetchSemanticsNodes().size > index }
        compose.onAllNodes(m)[index].performTextReplacement(text)
    }

    /** Acknowledges the alert showing [message] with its only button. */
    fun acknowledge(message: String) {
        compose.waitForText(message)
        clickInDialog("OK")
        compose.waitForGone(message)
    }
}

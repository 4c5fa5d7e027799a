package it.draroza.car2

import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.onRoot
import org.junit.Test

/**
 * The start command (README): MainActivity under Robolectric, against the replacement backend,
 * printing the texts of the first screen it shows. Not part of the test run (no "Test" suffix).
 */
class StartApp : AppTest() {
    @Test
    fun start() {
        launch()
        compose.waitForGone("Caricamento...")
        compose.waitForIdle()
        println("First screen:")
        texts(compose.onRoot(useUnmergedTree = true).fetchSemanticsNode()).forEach { println("  $it") }
    }

    private fun texts(node: SemanticsNode): List<String> =
        (node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } +
            listOfNotNull(node.config.getOrNull(SemanticsProperties.EditableText)?.text?.ifEmpty { null })) +
            node.children.flatMap { texts(it) }
}

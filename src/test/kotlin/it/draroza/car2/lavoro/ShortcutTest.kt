package it.draroza.car2.lavoro

import android.os.Looper
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleRegistry
import androidx.lifecycle.ProcessLifecycleOwner
import java.time.Duration
import org.junit.After
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class ShortcutTest : LavoroTest() {
    /**
     * On a device androidx.startup's provider attaches ProcessLifecycleOwner when the process
     * starts; Robolectric starts no content provider, so the test brings the process to the
     * foreground itself.
     */
    private fun processState(state: Lifecycle.State) {
        (ProcessLifecycleOwner.get().lifecycle as LifecycleRegistry).currentState = state
    }

    /** Lets [d] pass on the main looper, so the polling's delayed work runs. */
    private fun idleFor(d: Duration) = shadowOf(Looper.getMainLooper()).idleFor(d)

    @After
    fun toBackground() = processState(Lifecycle.State.CREATED)

    @Test
    fun polledSessionAddsAttivaItemThatOpensTimerAndGoesWhenItEnds() {
        processState(Lifecycle.State.STARTED)
        signIn()
        launch()
        compose.waitForText("Nessuna sessione attiva")
        compose.waitForGone("Attiva")

        // Started elsewhere (another device): the bar learns it at the next 20 s poll.
        api("POST", "time/start-work", """{"job_id":4,"work_type_id":1}""")
        idleFor(Duration.ofSeconds(21))
        tap("Attiva")
        compose.waitForText("Tracciamento Tempo")
        compose.waitForText("Diagnosi impianto elettrico")
        compose.waitForText("In Lavoro")

        back()
        api("POST", "time/end-work", "{}")
        idleFor(Duration.ofSeconds(21))
        compose.waitForGone("Attiva")
    }
}

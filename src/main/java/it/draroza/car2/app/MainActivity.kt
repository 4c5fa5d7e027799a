package it.draroza.car2.app

import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.SystemBarStyle
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.runtime.CompositionLocalProvider
import it.draroza.car2.BuildConfig
import it.draroza.car2.feature.login.DebugActivationQr

class MainActivity : ComponentActivity() {

    private val container: AppContainer
        get() = (application as Car2Application).container

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge(
            statusBarStyle = SystemBarStyle.light(Color.WHITE, Color.WHITE),
            navigationBarStyle = SystemBarStyle.light(Color.WHITE, Color.WHITE),
        )

        // A null bundle means a fresh creation. After a configuration change or a restore it is
        // non-null, and the launch intent was already handled.
        val isFirstLaunch = savedInstanceState == null

        // Avvio dell'auth con l'eventuale token di sviluppo, letto solo al primo lancio.
        container.authRepository.start(
            if (isFirstLaunch) {
                debugTokenFrom(intent)
            } else {
                null
            },
        )
        // Tap sulla notifica e QR di sviluppo: all'avvio qui, con l'app già attiva in
        // onNewIntent. Solo al primo lancio: su una ricreazione dell'Activity l'intent è
        // ancora quello originale, già gestito.
        if (isFirstLaunch) {
            container.notificationsManager.handleIntent(intent)
            DebugActivationQr.handleIntent(intent)
        }

        setContent {
            CompositionLocalProvider(LocalAppContainer provides container) {
                App()
            }
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Replaces the activity's intent, so later reads of intent see this one and not the launch
        // intent.
        setIntent(intent)
        // Auth is already started here, so the token goes to the running repository. In release
        // builds debugTokenFrom returns null and nothing is applied.
        debugTokenFrom(intent)?.let { container.authRepository.applyDebugToken(it) }
        container.notificationsManager.handleIntent(intent)
        DebugActivationQr.handleIntent(intent)
    }

    /**
     * Token di sviluppo (l'extra [EXTRA_DEBUG_TOKEN]), letto solo nelle build di debug;
     * altrimenti null.
     */
    private fun debugTokenFrom(intent: Intent?): String? =
        if (BuildConfig.DEBUG) intent?.getStringExtra(EXTRA_DEBUG_TOKEN) else null

    private companion object {
        const val EXTRA_DEBUG_TOKEN = "debug_token"
    }
}

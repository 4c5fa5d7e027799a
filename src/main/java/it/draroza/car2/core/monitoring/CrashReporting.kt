package it.draroza.car2.core.monitoring

import android.content.Context
import android.util.Log
import com.google.firebase.FirebaseApp
import com.google.firebase.crashlytics.FirebaseCrashlytics
import it.draroza.car2.core.auth.AuthState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.launch

/**
 * Aggancia l'id utente loggato ai report di Firebase Crashlytics, così un crash
 * in Console si collega all'utente specifico.
 *
 * Disattivato in silenzio (nessun crash) se il build non aveva google-services.json.
 */
object CrashReporting {

    private const val TAG = "CrashReporting"

    fun trackUser(context: Context, authState: Flow<AuthState>, scope: CoroutineScope) {
        val crashlytics: FirebaseCrashlytics = try {
            // Returns before getInstance when no Firebase app exists, so no collector is started.
            if (FirebaseApp.getApps(context).isEmpty()) return // nessun google-services.json
            FirebaseCrashlytics.getInstance()
        } catch (e: Exception) {
            // Firebase non disponibile: ignora, senza propagare nulla.
            Log.w(TAG, "Crashlytics non disponibile: ${e.message}")
            return
        }
        scope.launch {
            // Repeated auth emissions for the same user are dropped, and a logged-out (null) user
            // is sent as an empty string, clearing the id on later reports.
            authState.map { it.user?.id }
                .distinctUntilChanged()
                .collect { userId ->
                    crashlytics.setUserId(userId?.toString() ?: "")
                }
        }
    }
}

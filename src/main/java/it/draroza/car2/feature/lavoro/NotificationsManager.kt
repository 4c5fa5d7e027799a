package it.draroza.car2.feature.lavoro

import android.Manifest
import android.os.Build
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import it.draroza.car2.ui.components.AlertButton
import it.draroza.car2.ui.components.AlertSpec
import it.draroza.car2.ui.components.AppAlertDialog
import kotlinx.coroutines.launch

/**
 * Composable "subscription" legato al [NotificationsManager]. Si occupa di:
 *   - richiedere il POST_NOTIFICATIONS una sola volta (flag `permissionRequested` del manager);
 *   - inoltrare al manager i cambi dello stato auth;
 *   - osservare `pendingOpen` e `foreground` e produrre l'azione corrispondente
 *     (naviga al dettaglio job, alla schermata principale, oppure mostra il dialog foreground).
 *
 * Niente UI "permanente" qui: solo un AppAlertDialog per la prima notifica foreground in coda.
 *
 * I callback di navigazione sono passati come lambda; il manager e' passato da fuori.
 */
@Composable
fun NotificationsEffect(
    manager: NotificationsManager,
    isAuthenticated: Boolean,
    onOpenJobDetail: (Int) -> Unit,
    onOpenMain: () -> Unit,
) {
    val scope = androidx.compose.runtime.rememberCoroutineScope()
    // Keeps the newest callbacks reachable from the navigation effect without restarting it when
    // the caller passes new lambdas.
    val currentOnOpenJobDetail = androidx.compose.runtime.rememberUpdatedState(onOpenJobDetail)
    val currentOnOpenMain = androidx.compose.runtime.rememberUpdatedState(onOpenMain)

    val launcher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission(),
    ) { granted ->
        scope.launch { manager.onPermissionResult(granted) }
    }

    // 1) Richiesta permesso, una sola volta per istanza del manager.
    LaunchedEffect(Unit) {
        if (manager.permissionRequested) return@LaunchedEffect
        // Set before the request is launched, so a later run of this effect returns early instead
        // of asking again.
        manager.permissionRequested = true
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            launcher.launch(Manifest.permission.POST_NOTIFICATIONS)
        } else {
            // Before Android 13 notifications need no runtime permission, so the result is
            // reported as granted.
            manager.onPermissionResult(granted = true)
        }
    }

    // 2) Reazione ai cambi di stato auth.
    LaunchedEffect(isAuthenticated) {
        manager.onAuthStateChanged(isAuthenticated)
    }

    // 3) Drain pendingOpen -> navigazione, solo se autenticati: il target viene
    //    consumato prima di invocare il callback di navigazione.
    val pendingOpen by manager.pendingOpen.collectAsStateWithLifecycle()
    LaunchedEffect(pendingOpen, isAuthenticated) {
        val target = pendingOpen ?: return@LaunchedEffect
        // While unauthenticated the target stays pending; because isAuthenticated is a key, the
        // effect runs again after login and navigates then.
        if (!isAuthenticated) return@LaunchedEffect
        manager.consumePendingOpen()
        when (target) {
            is NotificationTarget.JobDetail -> currentOnOpenJobDetail.value(target.jobId)
            is NotificationTarget.Main -> currentOnOpenMain.value()
        }
    }

    // 4) Foreground dialog: mostra il primo elemento della coda.
    val foreground by manager.foreground.collectAsStateWithLifecycle()
    // Only the head of the queue is shown; dismissal passes its id back to the manager.
    val current = foreground.firstOrNull()
    if (current != null) {
        AppAlertDialog(
            spec = AlertSpec(
                title = current.title,
                body = current.body,
                buttons = listOf(AlertButton(label = "OK")),
            ),
            onDismiss = { manager.dismissForeground(current.id) },
        )
    }
}

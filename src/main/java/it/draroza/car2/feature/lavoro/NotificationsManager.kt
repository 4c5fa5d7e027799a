/*
 * Handles FCM push notifications end to end, with NotificationsManager holding the state as
 * StateFlows and NotificationsEffect wiring it into Compose. The effect asks for
 * POST_NOTIFICATIONS once and forwards auth changes. onPermissionResult fetches the FCM token, and
 * registerToken sends it to the backend only when a token, authentication and permission are all
 * present. An incoming message is either queued as a foreground in-app notification or posted as a
 * local notification whose launch intent carries the payload as extras. handleIntent turns such an
 * intent into pendingOpen, which the effect consumes and turns into navigation once the user is
 * authenticated.
 */
package it.draroza.car2.feature.lavoro

import android.Manifest
import android.os.Build
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import it.draroza.car2.ui.components.AlertButton
import it.draroza.car2.ui.components.AlertSpec
import it.draroza.car2.ui.components.AppAlertDialog
import kotlinx.coroutines.launch
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.util.Log
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.ProcessLifecycleOwner
import com.google.firebase.FirebaseApp
import com.google.firebase.messaging.FirebaseMessaging
import com.google.firebase.messaging.RemoteMessage
import it.draroza.car2.core.data.NotificationRepository
import it.draroza.car2.core.util.JsParse
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicInteger
import kotlin.coroutines.resume
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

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
    // The permission launcher callback is not a coroutine, so this scope is needed to call the
    // suspending onPermissionResult.
    val scope = rememberCoroutineScope()
    // Wrapping the lambdas lets the pendingOpen effect call the latest callbacks without
    // restarting when the caller passes new lambda instances.
    val currentOnOpenJobDetail = rememberUpdatedState(onOpenJobDetail)
    val currentOnOpenMain = rememberUpdatedState(onOpenMain)

    // The launcher must be registered during composition, before the LaunchedEffect below calls
    // launch on it.
    val launcher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission(),
    ) { granted ->
        scope.launch { manager.onPermissionResult(granted) }
    }

    // 1) Richiesta permesso, una sola volta per istanza del manager.
    LaunchedEffect(Unit) {
        // The flag lives on the manager, not in composition, so leaving and re-entering
        // composition with the same manager instance does not ask again.
        if (manager.permissionRequested) return@LaunchedEffect
        manager.permissionRequested = true
        // Below API 33 there is no runtime permission, so the result is reported as granted
        // directly. This still triggers the token fetch and sets isInitialized.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            launcher.launch(Manifest.permission.POST_NOTIFICATIONS)
        } else {
            manager.onPermissionResult(granted = true)
        }
    }

    // 2) Reazione ai cambi di stato auth.
    LaunchedEffect(isAuthenticated) {
        // Runs on first composition and on each change of isAuthenticated. A true value starts a
        // registration attempt. A false value only clears the manager's flag and does not
        // unregister the token.
        manager.onAuthStateChanged(isAuthenticated)
    }

    // 3) Drain pendingOpen -> navigazione, solo se autenticati: il target viene
    //    consumato prima di invocare il callback di navigazione.
    val pendingOpen by manager.pendingOpen.collectAsStateWithLifecycle()
    // Keyed on both values, so a target that arrived while logged out is kept and acted on once
    // isAuthenticated becomes true. Consuming first makes the restart caused by pendingOpen
    // turning null return early instead of navigating twice.
    LaunchedEffect(pendingOpen, isAuthenticated) {
        val target = pendingOpen ?: return@LaunchedEffect
        if (!isAuthenticated) return@LaunchedEffect
        manager.consumePendingOpen()
        when (target) {
            is NotificationTarget.JobDetail -> currentOnOpenJobDetail.value(target.jobId)
            is NotificationTarget.Main -> currentOnOpenMain.value()
        }
    }

    // 4) Foreground dialog: mostra il primo elemento della coda.
    val foreground by manager.foreground.collectAsStateWithLifecycle()
    // Only the head of the queue is shown, and dismissal removes it by id. With queued ids 3 and
    // 4, dismissing 3 makes 4 the current dialog.
    val current = foreground.firstOrNull()
    if (current != null) {
        AppAlertDialog(
            spec = AlertSpec(
                title = current.title,
                message = current.body,
                buttons = listOf(AlertButton(text = "OK")),
            ),
            onDismiss = { manager.dismissForeground(current.id) },
        )
    }
}

/**
 * Gestisce le notifiche push FCM: token dispositivo, registrazione nel backend
 * (registerDeviceToken), notifiche locali e notifiche in-app.
 *
 * Se Firebase non è configurato ([isFirebaseAvailable] false) il token non viene
 * ottenuto e le push restano disattivate.
 */
class NotificationsManager(
    private val appContext: Context,
    private val notificationRepository: NotificationRepository,
) {
    /**
     * Stays null until onPermissionResult fetches a token on a grant or onNewToken supplies one.
     * registerToken does nothing while it is null.
     */
    private val _fcmToken = MutableStateFlow<String?>(null)
    val fcmToken: StateFlow<String?> = _fcmToken.asStateFlow()

    private val _hasPermission = MutableStateFlow(false)
    val hasPermission: StateFlow<Boolean> = _hasPermission.asStateFlow()

    /**
     * Becomes true after the first permission result, whether it was granted or denied.
     */
    private val _isInitialized = MutableStateFlow(false)
    val isInitialized: StateFlow<Boolean> = _isInitialized.asStateFlow()

    /** Payload notifica pendente di apertura. */
    private val _pendingOpen = MutableStateFlow<NotificationTarget?>(null)
    val pendingOpen: StateFlow<NotificationTarget?> = _pendingOpen.asStateFlow()

    /** Notifiche ricevute in foreground da mostrare in-app. */
    private val _foreground = MutableStateFlow<List<ForegroundNotification>>(emptyList())
    val foreground: StateFlow<List<ForegroundNotification>> = _foreground.asStateFlow()

    /**
     * SupervisorJob keeps one failed launched job from cancelling the scope for later
     * registrations.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    private val registerMutex = Mutex()
    /**
     * A single counter, starting at 1, supplies both foreground dialog ids and local notification
     * request codes and ids.
     */
    private val notificationIds = AtomicInteger(1)

    @Volatile private var authenticated = false
    @Volatile private var tokenRegistered = false
    /**
     * Read and set only by NotificationsEffect to ask for the permission once.
     */
    internal var permissionRequested = false

    init {
        // Creating the channel at construction means it exists before showLocalNotification posts
        // to CHANNEL_ID.
        createChannel()
    }

    /**
     * Any Throwable, or having no initialized FirebaseApp, counts as unavailable. fetchToken then
     * returns null and push stays off.
     */
    val isFirebaseAvailable: Boolean
        get() = try {
            FirebaseApp.getApps(appContext).isNotEmpty()
        } catch (_: Throwable) {
            false
        }

    private fun createChannel() {
        val channel =
            NotificationChannel(CHANNEL_ID, CHANNEL_NAME, NotificationManager.IMPORTANCE_HIGH)
        appContext.getSystemService(NotificationManager::class.java)?.createNotificationChannel(channel)
    }

    /** Esito del permesso POST_NOTIFICATIONS (obbligatorio da Android 13/API 33). */
    internal suspend fun onPermissionResult(granted: Boolean) {
        _hasPermission.value = granted
        // The token is fetched only on a grant and only while none is held. A denial leaves it
        // null, so registerToken returns early.
        if (granted && _fcmToken.value == null) {
            _fcmToken.value = fetchToken()
        }
        _isInitialized.value = true
        // When not yet authenticated, registration waits for onAuthStateChanged or
        // onAuthenticated.
        if (!authenticated) return
        registerToken()
    }

    private suspend fun fetchToken(): String? {
        if (!isFirebaseAvailable) {
            Log.i(TAG, "Firebase non configurato (manca google-services.json): push disattivate")
            return null
        }
        return try {
            // Bridges the Task callback into a suspension. Both success and failure resume, so the
            // caller never stays suspended.
            suspendCancellableCoroutine { cont ->
                FirebaseMessaging.getInstance().token.addOnCompleteListener { task ->
                    if (task.isSuccessful) cont.resume(task.result) else {
                        Log.e(TAG, "Token FCM non disponibile: ${task.exception?.message}")
                        cont.resume(null)
                    }
                }
            }
        } catch (e: CancellationException) {
            // Rethrowing lets coroutine cancellation propagate instead of being logged and turned
            // into a null token.
            throw e
        } catch (e: Exception) {
            Log.e(TAG, "Token FCM non disponibile: ${e.message}")
            null
        }
    }

    /** Dopo la login: registra il token nel backend (una sola volta). */
    suspend fun onAuthenticated() {
        authenticated = true
        registerToken()
    }

    internal fun onAuthStateChanged(isAuthenticated: Boolean) {
        authenticated = isAuthenticated
        if (isAuthenticated) scope.launch { registerToken() }
    }

    /**
     * The mutex serializes callers from onPermissionResult, onAuthenticated and
     * onAuthStateChanged. Checking tokenRegistered under the lock stops duplicate backend calls. A
     * failure leaves tokenRegistered false, so the next call retries.
     */
    suspend fun registerToken(): Unit = registerMutex.withLock {
        val token = _fcmToken.value ?: return@withLock
        if (tokenRegistered || !authenticated || !_hasPermission.value) return@withLock
        try {
            notificationRepository.registerDeviceToken(token)
            tokenRegistered = true
            Log.i(TAG, "Token dispositivo registrato")
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            Log.e(TAG, "Registrazione token fallita: ${e.message}")
        }
    }

    /**
     * tokenRegistered is cleared even when the backend call fails, so a later login registers the
     * token again. The authenticated flag is not changed here.
     */
    suspend fun unregisterToken() {
        val token = _fcmToken.value ?: return
        try {
            notificationRepository.unregisterDeviceToken(token)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            Log.e(TAG, "Deregistrazione token fallita: ${e.message}")
        }
        tokenRegistered = false
    }

    /**
     * Resetting tokenRegistered marks the new token as unregistered. When authenticated, this path
     * registers directly, without registerMutex and without the permission check.
     */
    internal fun onNewToken(token: String) {
        _fcmToken.value = token
        tokenRegistered = false
        if (authenticated) {
            scope.launch {
                try {
                    notificationRepository.registerDeviceToken(token)
                    tokenRegistered = true
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Exception) {
                    Log.e(TAG, "Registrazione nuovo token fallita: ${e.message}")
                }
            }
        }
    }

    /**
     * Push ricevuto: con app aperta (foreground, lifecycle >= STARTED) i push FCM
     * [RemoteMessage.Notification] non vengono mostrati dal SO, quindi vengono
     * accodati per la visualizzazione in-app; altrimenti si mostra una notifica locale.
     */
    internal fun onMessageReceived(message: RemoteMessage) {
        val notification = message.notification
        // With the process at least STARTED, only messages that have a notification payload are
        // queued for the in-app dialog. Data-only messages are dropped here.
        if (ProcessLifecycleOwner.get().lifecycle.currentState
                .isAtLeast(Lifecycle.State.STARTED)
        ) {
            if (notification != null) {
                val id = notificationIds.getAndIncrement()
                _foreground.update {
                    it + ForegroundNotification(
                        id = id,
                        title = notification.title.orEmpty().ifEmpty { "Notifica" },
                        body = notification.body.orEmpty(),
                    )
                }
            }
            return
        }
        // The notification payload takes precedence over the data keys "title" and "body". If both
        // title and body end up null or empty, nothing is posted.
        val title = notification?.title ?: message.data["title"]
        val body = notification?.body ?: message.data["body"]
        if (title.isNullOrEmpty() && body.isNullOrEmpty()) return
        showLocalNotification(title.orEmpty(), body.orEmpty(), message.data)
    }

    /** Rimuove una notifica foreground dallo stack. */
    internal fun dismissForeground(id: Int) {
        _foreground.update { it.filter { n -> n.id != id } }
    }

    private fun showLocalNotification(title: String, body: String, data: Map<String, String>) {
        // Below API 33 posting needs no runtime permission.
        val canPost = Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU ||
            ContextCompat.checkSelfPermission(appContext, Manifest.permission.POST_NOTIFICATIONS) ==
            PackageManager.PERMISSION_GRANTED
        if (!canPost) return

        // Without a launcher activity for the package, no notification is shown.
        val launchIntent =
            appContext.packageManager.getLaunchIntentForPackage(appContext.packageName) ?: return
        // SINGLE_TOP delivers the intent to an existing top instance instead of starting a new
        // one.
        launchIntent.addFlags(
            Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_SINGLE_TOP
        )
        launchIntent.putExtra(EXTRA_FROM_NOTIFICATION, true)
        // Every data entry is copied as a string extra, so a "job_id" key in the payload reaches
        // handleIntent.
        data.forEach { (k, v) -> launchIntent.putExtra(k, v) }

        // A distinct request code per notification keeps FLAG_UPDATE_CURRENT from overwriting the
        // extras of earlier pending intents. The same value as the notify id keeps each
        // notification separate.
        val requestCode = notificationIds.getAndIncrement()
        val pendingIntent =
            PendingIntent.getActivity(
                appContext,
                requestCode,
                launchIntent,
                PendingIntent.FLAG_UPDATE_CURRENT or
                    PendingIntent.FLAG_IMMUTABLE,
            )

        val notification =
            NotificationCompat.Builder(appContext, CHANNEL_ID)
                .setSmallIcon(appContext.applicationInfo.icon)
                .setContentTitle(title)
                .setContentText(body)
                .setStyle(NotificationCompat.BigTextStyle().bigText(body))
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setDefaults(NotificationCompat.DEFAULT_ALL)
                .setAutoCancel(true)
                .setContentIntent(pendingIntent)
                .build()
        try {
            // The permission can be revoked between the check above and the notify call, so a
            // SecurityException is logged rather than thrown.
            NotificationManagerCompat.from(appContext).notify(requestCode, notification)
        } catch (e: SecurityException) {
            Log.e(TAG, "Notifica non mostrata: ${e.message}")
        }
    }

    /** Consuma l'intent e popola [pendingOpen] (FCM o tap sulla notifica locale). */
    fun handleIntent(intent: Intent?) {
        DebugQrScan.handleIntent(intent)
        intent?.extras?.let { extras ->
            val fromPush = extras.containsKey("google.message_id") || extras.containsKey("google.sent_time")
            val fromNotification = extras.getBoolean(EXTRA_FROM_NOTIFICATION, false)
            if (fromPush || fromNotification) {
                // For example, job_id "42" becomes JobDetail(42). A missing or empty job_id, or a
                // value JsParse.parseInt returns null for, becomes Main.
                _pendingOpen.value =
                    extras.getString("job_id")?.takeIf { it.isNotEmpty() }?.let { raw ->
                        JsParse.parseInt(raw)?.let { NotificationTarget.JobDetail(it) }
                    } ?: NotificationTarget.Main
                // Removing the markers makes a second pass of the same intent through handleIntent
                // produce no new pendingOpen.
                intent.removeExtra(EXTRA_FROM_NOTIFICATION)
                intent.removeExtra("google.message_id")
                intent.removeExtra("google.sent_time")
            }
        }
    }

    /**
     * NotificationsEffect calls this before navigating, so each target is acted on once.
     */
    internal fun consumePendingOpen() {
        _pendingOpen.value = null
    }

    companion object {
        private const val TAG = "Notifications"
        /**
         * The same id is used to create the channel and to build notifications, so the two uses
         * must match.
         */
        const val CHANNEL_ID = "work-reminders"
        private const val CHANNEL_NAME = "Promemoria lavoro"
        private const val EXTRA_FROM_NOTIFICATION = "car2_from_notification"
    }
}

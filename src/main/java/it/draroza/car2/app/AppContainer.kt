/*
 * Builds the app's object graph once: persistent stores, the azienda registry, device identity, a
 * shared HTTP client, two Retrofit APIs and the repositories built on them. Kotlin runs property
 * initializers and `init` in declaration order, so the order below is a dependency order.
 * `authEvents` and `tokenStore` must exist before the HTTP client, `api` before the repositories,
 * and `authRepository` before `activeSessionStore` and crash-user tracking. The client reads its
 * base URL through `apiBaseUrl()`, so it follows the azienda currently saved in `aziendaStore`.
 */
package it.draroza.car2.app

import android.content.Context
import it.draroza.car2.BuildConfig
import it.draroza.car2.core.auth.ActiveSessionStore
import it.draroza.car2.core.auth.AuthEvents
import it.draroza.car2.core.auth.AuthRepository
import it.draroza.car2.core.auth.TokenStore
import it.draroza.car2.core.azienda.AziendaRegistry
import it.draroza.car2.core.azienda.AziendaStore
import it.draroza.car2.core.data.JobRepository
import it.draroza.car2.core.data.MaterialRepository
import it.draroza.car2.core.data.NotificationRepository
import it.draroza.car2.core.data.PhotoRepository
import it.draroza.car2.core.data.ServicesRepository
import it.draroza.car2.core.data.TimeRepository
import it.draroza.car2.core.data.WorkTypeRepository
import it.draroza.car2.core.device.DeviceIdentity
import it.draroza.car2.core.monitoring.CrashReporting
import it.draroza.car2.core.network.ApiBaseUrl
import it.draroza.car2.core.network.Car2Api
import it.draroza.car2.core.network.Car2UploadApi
import it.draroza.car2.core.network.ImageUrls
import it.draroza.car2.core.network.NetworkModule
import it.draroza.car2.feature.lavoro.NotificationsManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.serialization.json.Json

/**
 * Container di dipendenze a livello applicazione (service locator): costruisce
 * una sola volta store, client di rete e repository, e li espone ai ViewModel
 * tramite la CompositionLocal [LocalAppContainer].
 */
class AppContainer(context: Context) {

    /**
     * The application context is kept because every store and repository here lives as long as the
     * process, and holding an Activity context would leak it.
     */
    private val appContext = context.applicationContext
    /**
     * `SupervisorJob` stops one failing child coroutine from cancelling the scope or its siblings.
     * `Main.immediate` runs on the main thread and skips re-dispatch when already on it.
     */
    val appScope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    val json = NetworkModule.json

    val authEvents = AuthEvents()
    val tokenStore = TokenStore(appContext, json)
    val aziendaStore = AziendaStore(appContext, json)
    val aziendaRegistry = AziendaRegistry(
        BuildConfig.AZIENDE_URL,
        NetworkModule.createRegistryClient(),
        json,
    )
    val deviceIdentity = DeviceIdentity(appContext)

    /**
     * The base URL and the session-expired handler are passed as lambdas, not values, so the
     * client reads the current azienda URL each time it invokes them.
     */
    private val okHttpClient = NetworkModule.createOkHttpClient(
        tokenStore,
        { apiBaseUrl() },
        { authEvents.emitSessionExpired() },
    )

    private val api: Car2Api = NetworkModule
        .createRetrofit(okHttpClient)
        .create(Car2Api::class.java)

    /**
     * The upload client is built from the same base client, so it needs `okHttpClient` to be
     * initialised first.
     */
    private val uploadApi: Car2UploadApi = NetworkModule
        .createRetrofit(NetworkModule.createUploadClient(okHttpClient))
        .create(Car2UploadApi::class.java)

    val jobRepository = JobRepository(api, json)
    val timeRepository = TimeRepository(api)
    val materialRepository = MaterialRepository(api)
    val servicesRepository = ServicesRepository(api)
    val workTypeRepository = WorkTypeRepository(api)
    val photoRepository = PhotoRepository(appContext, api, uploadApi)
    val notificationRepository = NotificationRepository(api)
    val notificationsManager = NotificationsManager(appContext, notificationRepository)
    val authRepository = AuthRepository(
        api,
        tokenStore,
        aziendaStore,
        deviceIdentity,
        authEvents,
        notificationsManager,
        appScope,
    )
    /**
     * This depends on `timeRepository` and `authRepository`, so it must stay below both
     * declarations.
     */
    val activeSessionStore = ActiveSessionStore(timeRepository, authRepository, appScope)

    /**
     * Runs after every property above, so `authRepository.state` and `appScope` are already
     * initialised here.
     */
    init {
        // Abbina crash e segnalazioni all'operatore correntemente loggato.
        CrashReporting.trackUser(appContext, authRepository.state, appScope)
    }

    /** URL base effettivo: azienda attiva salvata, altrimenti fallback di default. */
    fun apiBaseUrl(): String =
        ApiBaseUrl.effective(aziendaStore.current, NetworkModule.defaultApiBaseUrl)

    /** URL di un'immagine allegata a un lavoro, comprensivo del token. */
    fun imageUrl(imagePath: String): String? =
        ImageUrls.jobImage(apiBaseUrl(), imagePath, tokenStore.token.value)
}

package it.draroza.car2.app

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.consumeWindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBars
import androidx.compose.foundation.layout.windowInsetsTopHeight
import androidx.compose.material3.Scaffold
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.navigation.NavHostController
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import androidx.navigation.toRoute

import it.draroza.car2.feature.commesse.JobDetailScreen
import it.draroza.car2.feature.lavoro.NotificationsEffect
import it.draroza.car2.feature.lavoro.TimeTrackingScreen
import it.draroza.car2.feature.login.LoginScreen
import it.draroza.car2.ui.components.Car2TopBar
import it.draroza.car2.ui.components.LoadingSpinner
import it.draroza.car2.ui.theme.Car2Colors

@Composable
fun Car2App() {
    val container = LocalAppContainer.current
    val authState by container.authRepository.state.collectAsStateWithLifecycle()
    var pendingOpen by remember { mutableStateOf<PendingOpen?>(null) }

    // Notification taps can arrive before login or before a nav controller exists, so they are
    // stored in pendingOpen and carried out only once the authenticated nav host is composed.
    NotificationsEffect(
        manager = container.notificationsManager,
        isAuthenticated = authState.isAuthenticated,
        onOpenJobDetail = { id -> pendingOpen = PendingOpen.JobDetail(id) },
        onOpenMain = { pendingOpen = PendingOpen.Main },
    )

    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
        when {
            // Loading is checked first so the login screen is not shown while the auth state is
            // still unknown.
            authState.isLoading -> LoadingSpinner(message = "Caricamento...", showBackground = true)
            !authState.isAuthenticated -> LoginScreen()
            else -> {
                // New backstack on every authentication: a returning user must not find the
                // previous account's open job detail/timer still on the back stack.
                key(authState.user?.id) {
                    val navController = rememberNavController()
                    val pending = pendingOpen
                    // Keyed on the target, so each new target starts the effect again; after the
                    // reset to null it runs once more and does nothing.
                    LaunchedEffect(pending) {
                        when (val target = pending) {
                            is PendingOpen.JobDetail -> navController.navigate(JobDetailRoute(target.jobId))
                            // Keeps MainRoute, the start destination, and drops every screen
                            // pushed above it.
                            PendingOpen.Main -> navController.popBackStack(MainRoute, inclusive = false)
                            null -> return@LaunchedEffect
                        }
                        // Clearing the target after it is handled stops it from replaying on
                        // recomposition, and lets the same target fire again on a later tap,
                        // because the value passes through null in between.
                        pendingOpen = null
                    }
                    AuthenticatedNavHost(navController)
                }
            }
        }
        // Solid bar over the status-bar inset: edge-to-edge draws content behind the status bar,
        // so without this the top bar of each Scaffold screen renders behind it. Drawn last so the
        // backdrop sits on top of whatever (screen) is underneath.
        Box(
            Modifier
                .fillMaxWidth()
                .windowInsetsTopHeight(WindowInsets.statusBars)
                .background(Car2Colors.card),
        )
    }
}

@Composable
private fun AuthenticatedNavHost(navController: NavHostController) {
    fun openJobDetail(jobId: Int) = navController.navigate(JobDetailRoute(jobId))
    fun openTimeTracking(jobId: Int, jobTitle: String) =
        navController.navigate(TimeTrackingRoute(jobId, jobTitle))
    fun goBack() {
        navController.navigateUp()
    }

    NavHost(navController, startDestination = MainRoute) {
        composable<MainRoute> {
            MainTabs(
                onOpenJobDetail = ::openJobDetail,
                onOpenTimeTracking = ::openTimeTracking,
                onOpenNotificationSettings = {
                    navController.navigate(NotificationSettingsRoute) { launchSingleTop = true }
                },
            )
        }
        composable<JobDetailRoute> { entry ->
            val route = entry.toRoute<JobDetailRoute>()
            StackScreen("Dettagli Commessa", ::goBack) {
                JobDetailScreen(jobId = route.jobId, onOpenTimeTracking = ::openTimeTracking)
            }
        }
        composable<TimeTrackingRoute> { entry ->
            val route = entry.toRoute<TimeTrackingRoute>()
            StackScreen("Tracciamento Tempo", ::goBack) {
                TimeTrackingScreen(
                    jobId = route.jobId,
                    jobTitle = route.jobTitle,
                    onBackToMain = { navController.popBackStack(MainRoute, inclusive = false) },
                )
            }
        }
        composable<NotificationSettingsRoute> {
            StackScreen("Preferenze Notifiche", ::goBack) { NotificationSettingsBody() }
        }
    }
}

/** Pushed screen with the app top bar and a back arrow. */
@Composable
private fun StackScreen(title: String, onBack: () -> Unit, content: @Composable () -> Unit) {
    Scaffold(
        topBar = { Car2TopBar(title = title, onBack = onBack) },
        containerColor = Car2Colors.background,
    ) { padding ->
        // The Scaffold handles the top (top bar) and bottom insets; consuming them keeps the
        // forwarded window insets from being applied a second time by the screen content, which
        // would leave a blank, background-coloured band under the top bar.
        Box(Modifier.fillMaxSize().padding(padding).consumeWindowInsets(padding)) { content() }
    }
}

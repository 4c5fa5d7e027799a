/*
 * Hosts the app's tab shell: a nested navigation controller drives four tab destinations inside a
 * Scaffold, with a top bar and a custom bottom bar. The selected tab is worked out from the
 * controller's current back stack entry, and every tab change goes through switchTab so each tab
 * keeps its own saved state. The bottom bar is built from Tab.entries in order. When a session is
 * active, an extra item after the Jobs tab opens time tracking for it. Opening job details, time
 * tracking and notification settings is handed back to the caller through the three callbacks.
 */
package it.draroza.car2.app

import androidx.compose.animation.EnterTransition
import androidx.compose.animation.ExitTransition
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.consumeWindowInsets
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.selection.selectable
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PlayCircle
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.navigation.NavDestination.Companion.hasRoute
import androidx.navigation.NavDestination.Companion.hierarchy
import androidx.navigation.NavGraph.Companion.findStartDestination
import androidx.navigation.NavHostController
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.currentBackStackEntryAsState
import androidx.navigation.compose.rememberNavController
import it.draroza.car2.feature.commesse.JobListScreen
import it.draroza.car2.feature.lavoro.HomeScreen
import it.draroza.car2.feature.lavoro.QRScannerScreen
import it.draroza.car2.ui.components.Car2TopBar
import it.draroza.car2.ui.theme.Car2Colors

/** Schermata principale con le tab, la barra inferiore e l'accesso alla sessione attiva. */
@Composable
fun MainTabs(
    onOpenJobDetail: (Int) -> Unit,
    onOpenTimeTracking: (jobId: Int, title: String) -> Unit,
    onOpenNotificationSettings: () -> Unit,
) {
    val container = LocalAppContainer.current
    // Collected with lifecycle awareness, so updates stop while the UI is not at least started; a
    // null value hides the active-session item.
    val activeSession by container.activeSessionStore.activeSession.collectAsStateWithLifecycle()
    // This controller is remembered here and used only for moving between tab destinations;
    // screens outside the tabs are reached through the callbacks.
    val tabsNav = rememberNavController()
    val backStackEntry by tabsNav.currentBackStackEntryAsState()
    // Picks the first Tab whose route class is in the current destination's hierarchy; before the
    // NavHost has an entry, or when nothing matches, it falls back to Home. For example, on
    // ScanTabRoute the hierarchy holds the Scan destination and its graph, so Scan is chosen.
    val currentTab = Tab.entries.firstOrNull { tab ->
        backStackEntry?.destination?.hierarchy?.any { it.hasRoute(tab.routeClass) } == true
    } ?: Tab.Home

    Scaffold(
        topBar = { Car2TopBar(title = currentTab.title) },
        bottomBar = {
            BottomBar {
                // Bar order follows the enum order, and each item takes weight 1, so with four
                // tabs plus the active item the row splits into five equal slots.
                Tab.entries.forEach { tab ->
                    BottomBarItem(
                        title = tab.title,
                        icon = tab.icon,
                        selected = tab == currentTab,
                        onClick = { tabsNav.switchTab(tab.route) },
                    )
                    // Dopo la tab Commesse compare la voce della sessione attiva, se presente.
                    if (tab == Tab.Jobs) {
                        // The label falls back to "Commessa" when the job or its title is null or
                        // empty. The item is never shown as selected because it leads away from
                        // the tab graph.
                        activeSession?.let { session ->
                            BottomBarItem(
                                title = "Attiva",
                                icon = Icons.Filled.PlayCircle,
                                selected = false,
                                onClick = {
                                    onOpenTimeTracking(
                                        session.jobId,
                                        session.job?.title?.takeIf { it.isNotEmpty() } ?: "Commessa",
                                    )
                                },
                                color = Car2Colors.success,
                            )
                        }
                    }
                }
            }
        },
        containerColor = Car2Colors.background,
    ) { innerPadding ->
        NavHost(
            navController = tabsNav,
            startDestination = HomeTabRoute,
            modifier = Modifier.padding(innerPadding).consumeWindowInsets(innerPadding),
            enterTransition = { EnterTransition.None },
            exitTransition = { ExitTransition.None },
            popEnterTransition = { EnterTransition.None },
            popExitTransition = { ExitTransition.None },
        ) {
            // The Home scan shortcut uses switchTab rather than a plain navigate, so it saves
            // state and highlights the Scan tab exactly as a bar tap does.
            composable<HomeTabRoute> {
                HomeScreen(
                    onOpenScan = { tabsNav.switchTab(ScanTabRoute) },
                    onOpenTimeTracking = onOpenTimeTracking,
                    onOpenJobDetail = onOpenJobDetail,
                    onOpenNotificationSettings = onOpenNotificationSettings,
                )
            }
            composable<JobsTabRoute> {
                JobListScreen(
                    onOpenJobDetail = onOpenJobDetail,
                    onOpenTimeTracking = onOpenTimeTracking,
                )
            }
            composable<ScanTabRoute> {
                QRScannerScreen(
                    onOpenTimeTracking = onOpenTimeTracking,
                    onOpenJobDetail = onOpenJobDetail,
                )
            }
            composable<SummaryTabRoute> {
                SummaryTabScreen()
            }
        }
    }
}

/** Passa alla tab indicata salvando e ripristinando lo stato delle altre tab. */
private fun NavHostController.switchTab(route: Any) {
    // Popping to the start destination with saveState keeps the back stack at start plus one tab,
    // so repeated switching does not pile up entries. launchSingleTop stops a second copy when the
    // current tab is tapped again, and restoreState brings back the target tab's saved stack.
    navigate(route) {
        popUpTo(graph.findStartDestination().id) { saveState = true }
        launchSingleTop = true
        restoreState = true
    }
}

@Composable
private fun BottomBar(content: @Composable RowScope.() -> Unit) {
    Surface(color = Car2Colors.card) {
        // The padding sits inside the Surface, so the card colour extends behind the system
        // navigation bar while the divider and row stay above it.
        Column(modifier = Modifier.navigationBarsPadding()) {
            HorizontalDivider(thickness = 1.dp, color = Car2Colors.border)
            // Fixed 56dp height; items use fillMaxHeight so the whole slot is the tap target.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(56.dp),
                verticalAlignment = Alignment.CenterVertically,
                content = content,
            )
        }
    }
}

@Composable
private fun RowScope.BottomBarItem(
    title: String,
    icon: ImageVector,
    selected: Boolean,
    onClick: () -> Unit,
    color: Color? = null,
) {
    val tint = if (selected) Car2Colors.primary else Car2Colors.textSecondary
    // selectable with Role.Tab exposes each item to accessibility services as a tab with a
    // selected state, and the visible label serves as its text.
    Column(
        modifier = Modifier
            .weight(1f)
            .fillMaxHeight()
            .selectable(selected = selected, onClick = onClick, role = Role.Tab),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.Center,
    ) {
        // The color override tints only the icon. For the active-session item the icon uses the
        // success colour, while its label keeps textSecondary because selected is false.
        Icon(
            imageVector = icon,
            contentDescription = null,
            modifier = Modifier.size(24.dp),
            tint = color ?: tint,
        )
        Text(
            text = title,
            modifier = Modifier.padding(top = 2.dp),
            color = tint,
            fontSize = 11.sp,
        )
    }
}

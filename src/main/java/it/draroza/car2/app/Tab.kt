/*
 * Defines the four top-level destinations. Each one pairs a visible title and an outlined icon
 * with a serializable route singleton and that singleton's KClass. Each entry sets route and
 * routeClass by hand, so both must always name the same object.
 */
package it.draroza.car2.app

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.BarChart
import androidx.compose.material.icons.outlined.Home
import androidx.compose.material.icons.outlined.QrCode2
import androidx.compose.material.icons.outlined.Work
import androidx.compose.ui.graphics.vector.ImageVector
import kotlin.reflect.KClass

/**
 * Le quattro destinazioni di primo livello, ciascuna con titolo, icona, route e classe
 * della route.
 */
enum class Tab(
    val title: String,
    val icon: ImageVector,
    val route: Any,
    val routeClass: KClass<*>,
) {
    /**
     * Declaration order fixes each entry's ordinal and its position in entries, so Home is 0 and
     * Summary is 3.
     */
    Home(
        title = "Home",
        icon = Icons.Outlined.Home,
        route = HomeTabRoute,
        routeClass = HomeTabRoute::class,
    ),
    Jobs(
        title = "Commesse",
        icon = Icons.Outlined.Work,
        route = JobsTabRoute,
        routeClass = JobsTabRoute::class,
    ),
    Scan(
        title = "Scansiona",
        icon = Icons.Outlined.QrCode2,
        route = ScanTabRoute,
        routeClass = ScanTabRoute::class,
    ),
    Summary(
        title = "Riepilogo",
        icon = Icons.Outlined.BarChart,
        route = SummaryTabRoute,
        routeClass = SummaryTabRoute::class,
    ),
}

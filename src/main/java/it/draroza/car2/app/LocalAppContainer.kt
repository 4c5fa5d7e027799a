/*
 * Exposes `AppContainer` to composables through a static CompositionLocal, and creates ViewModels
 * whose factory receives it.
 */
package it.draroza.car2.app

import androidx.compose.runtime.Composable
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewmodel.compose.viewModel

/**
 * No default container exists, so reading this without an enclosing provider fails immediately.
 */
val LocalAppContainer = staticCompositionLocalOf<AppContainer> {
    error("AppContainer non fornito: usare Car2App dentro MainActivity")
}

/**
 * Iniezione del [AppContainer] nei ViewModel via `viewModel { ... }`.
 */
@Composable
inline fun <reified VM : ViewModel> appViewModel(
    key: String? = null,
    noinline factory: (AppContainer) -> VM,
): VM {
    // The container is read here, in the composable context, because the factory lambda runs later
    // and only when no ViewModel exists yet for this type and `key`.
    val container = LocalAppContainer.current
    return viewModel(key = key) { factory(container) }
}

/*
 * Returns the view model's onLogout as a bound no-argument callback.
 */
package it.draroza.car2.feature.lavoro

internal fun homeScreenLogout(viewModel: HomeViewModel): () -> Unit = viewModel::onLogout

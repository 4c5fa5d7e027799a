/*
 * Returns the view model's onStop as a bound no-argument callback.
 */
package it.draroza.car2.feature.lavoro

internal fun homeStop(viewModel: HomeViewModel): () -> Unit = viewModel::onStop

/*
 * Effect result that calls vm.onBlur() when the Compose effect is disposed.
 */
package it.draroza.car2.feature.lavoro

import androidx.compose.runtime.DisposableEffectResult

internal class BlurOnDispose(
    private val vm: QRScannerViewModel
) : DisposableEffectResult {
    override fun dispose() {
        vm.onBlur()
    }
}

/*
 * Compose disposable result that, on dispose, clears the dialog's dismiss listener first and then
 * dismisses it, so that listener is not fired.
 */
package it.draroza.car2.feature.lavoro

import android.app.DatePickerDialog

import androidx.compose.runtime.DisposableEffectResult

class CalendarDialogDisposable(
    private val dialog: DatePickerDialog,
) : DisposableEffectResult {
    override fun dispose() {
        dialog.setOnDismissListener(null)
        dialog.dismiss()
    }
}

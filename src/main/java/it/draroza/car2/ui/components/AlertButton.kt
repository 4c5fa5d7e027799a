/*
 * Holds one alert button's label, style and click action.
 */
package it.draroza.car2.ui.components

/**
 * Defaults give a plain button whose click does nothing.
 */
data class AlertButton(
    val text: String,
    val style: AlertButtonStyle = AlertButtonStyle.Default,
    val onClick: () -> Unit = {},
)

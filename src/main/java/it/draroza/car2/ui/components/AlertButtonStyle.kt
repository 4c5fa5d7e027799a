package it.draroza.car2.ui.components

/** Stili di pulsante supportati dall'alert. */
enum class AlertButtonStyle { Default, Cancel, Destructive }

/*
 * Three sizes, which TimerDisplay maps to 24, 36 and 48 sp.
 */
package it.draroza.car2.ui.components

enum class TimerSize {
    Small,
    Medium,
    Large
}

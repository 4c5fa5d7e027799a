/*
 * Two sizes, small and large, for spinner components to choose.
 */
package it.draroza.car2.ui.components

enum class SpinnerSize { Small, Large }

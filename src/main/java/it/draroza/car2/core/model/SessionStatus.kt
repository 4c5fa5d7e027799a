/*
 * Compile-time string constants for the two session states: on break and working.
 */
package it.draroza.car2.core.model

object SessionStatus {
    const val ON_BREAK = "on_break"
    const val WORKING = "working"
}

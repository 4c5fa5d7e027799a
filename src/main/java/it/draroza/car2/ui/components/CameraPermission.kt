package it.draroza.car2.ui.components

/**
 * Stato del permesso fotocamera.
 */
enum class CameraPermission {
    /** Permesso concesso. */
    Granted,

    /** Permesso negato. */
    Denied,

    /** Stato non ancora determinato. */
    NotDetermined,
}

package it.draroza.car2.feature.lavoro

/**
 * Stato del tracciamento: Idle = fermo; Working = in corso; OnBreak = pausa.
 */
enum class TrackingStatus { Idle, Working, OnBreak }

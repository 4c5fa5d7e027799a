package it.draroza.car2.feature.lavoro

/** Quale bottom sheet è aperta nel tracciamento lavori. */
enum class TrackingSheet { WorkType, Material, Service, WorkTypes, Photo }

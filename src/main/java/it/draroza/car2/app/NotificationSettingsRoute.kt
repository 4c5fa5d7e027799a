package it.draroza.car2.app

import kotlinx.serialization.Serializable

/** Impostazioni delle notifiche. */
@Serializable
data object NotificationSettingsRoute

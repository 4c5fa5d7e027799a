/*
 * Holds a serializable partial update of notification settings: on/off switches for notifications
 * and reminders, plus minute values for alert thresholds and shift reminders.
 */
package it.draroza.car2.core.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every field is nullable and defaults to null, so an instance can carry any subset of the
 * settings; each SerialName sets that field's snake_case JSON key.
 */
@Serializable
data class NotificationPreferencesPatch(
    @SerialName("notifications_enabled") val notificationsEnabled: Boolean? = null,
    @SerialName("sod_reminder_enabled") val sodReminderEnabled: Boolean? = null,
    @SerialName("eod_reminder_enabled") val eodReminderEnabled: Boolean? = null,
    @SerialName("open_work_after_shift_enabled") val openWorkAfterShiftEnabled: Boolean? = null,
    @SerialName("break_alert_threshold_minutes") val breakAlertThresholdMinutes: Int? = null,
    @SerialName("no_work_alert_threshold_minutes") val noWorkAlertThresholdMinutes: Int? = null,
    @SerialName("shift_start_reminder_minutes") val shiftStartReminderMinutes: Int? = null,
    @SerialName("shift_end_reminder_minutes") val shiftEndReminderMinutes: Int? = null
)

/*
 * Holds one user's notification settings, read from and written to snake_case keys through
 * kotlinx.serialization, with every flag using FlexibleBooleanSerializer and every minute value
 * using FlexibleIntSerializer.
 */
package it.draroza.car2.core.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Each property has a default, so a key missing from the input does not cause a decoding error. A
 * missing key gives true for each flag and 0 for userId and each minute value.
 */
@Serializable
data class NotificationPreferences(
    @SerialName("user_id") val userId: Int = 0,
    @SerialName("notifications_enabled") @Serializable(with = FlexibleBooleanSerializer::class) val notificationsEnabled: Boolean = true,
    @SerialName("sod_reminder_enabled") @Serializable(with = FlexibleBooleanSerializer::class) val sodReminderEnabled: Boolean = true,
    @SerialName("eod_reminder_enabled") @Serializable(with = FlexibleBooleanSerializer::class) val eodReminderEnabled: Boolean = true,
    @SerialName("open_work_after_shift_enabled") @Serializable(with = FlexibleBooleanSerializer::class) val openWorkAfterShiftEnabled: Boolean = true,
    @SerialName("break_alert_threshold_minutes") @Serializable(with = FlexibleIntSerializer::class) val breakAlertThresholdMinutes: Int = 0,
    @SerialName("no_work_alert_threshold_minutes") @Serializable(with = FlexibleIntSerializer::class) val noWorkAlertThresholdMinutes: Int = 0,
    @SerialName("shift_start_reminder_minutes") @Serializable(with = FlexibleIntSerializer::class) val shiftStartReminderMinutes: Int = 0,
    @SerialName("shift_end_reminder_minutes") @Serializable(with = FlexibleIntSerializer::class) val shiftEndReminderMinutes: Int = 0
)

/*
 * Renders the notification preferences screen from a view model that is built on the app
 * container's notification repository, and shows a spinner until preferences are present. Each
 * switch and picker row calls a view-model setter directly. Picker rows don't open dialogs
 * themselves: they pass an OpenPicker up to the screen, which keeps at most one in local state and
 * shows OptionsDialog for it. The master switch dims and disables every other control while it is
 * off, and an ongoing save disables all controls. A load error shows a dialog whose OK button
 * triggers back navigation.
 */
package it.draroza.car2.feature.lavoro

import androidx.activity.compose.LocalOnBackPressedDispatcherOwner
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material.icons.outlined.Notifications
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.DialogProperties
import androidx.lifecycle.viewmodel.compose.viewModel
import it.draroza.car2.app.LocalAppContainer
import it.draroza.car2.ui.components.AlertButton
import it.draroza.car2.ui.components.AlertHost
import it.draroza.car2.ui.components.AlertSpec
import it.draroza.car2.ui.components.AppAlertDialog
import it.draroza.car2.ui.theme.Car2Colors

/**
 * Choice lists shared by the picker rows, with values in minutes and 0 labelled as off; the break
 * list reaches 90 while the no-work list stops at 60.
 */
private val THRESHOLD_OPTIONS_BREAK = listOf(
    PickerOption("Disattivata", 0),
    PickerOption("15 min", 15),
    PickerOption("30 min", 30),
    PickerOption("45 min", 45),
    PickerOption("60 min", 60),
    PickerOption("90 min", 90),
)
private val THRESHOLD_OPTIONS_NO_WORK = listOf(
    PickerOption("Disattivata", 0),
    PickerOption("15 min", 15),
    PickerOption("30 min", 30),
    PickerOption("45 min", 45),
    PickerOption("60 min", 60),
)
/**
 * Minutes of advance notice, used by both the shift-start and shift-end rows.
 */
private val SHIFT_LEAD_OPTIONS = listOf(
    PickerOption("Disattivato", 0),
    PickerOption("5 min prima", 5),
    PickerOption("10 min prima", 10),
    PickerOption("15 min prima", 15),
    PickerOption("20 min prima", 20),
    PickerOption("30 min prima", 30),
)

/** Schermata preferenze notifiche. */
@Composable
fun NotificationSettingsScreen() {
    val container = LocalAppContainer.current
    // The factory lambda only runs when no instance exists yet for the current owner, so the
    // repository is read from the container at first creation.
    val vm: NotificationSettingsViewModel = viewModel {
        NotificationSettingsViewModel(container.notificationRepository)
    }
    // Null when no dispatcher owner is provided, in which case the error dialog's OK button makes
    // no back call.
    val back = LocalOnBackPressedDispatcherOwner.current?.onBackPressedDispatcher

    // Single slot for the open picker dialog, with null meaning none, so at most one options
    // dialog can be shown at a time.
    var picker by remember { mutableStateOf<OpenPicker?>(null) }
    // The alert host, the load-error dialog and the picker dialog are composed before the early
    // return below, so they still appear while the spinner is showing.
    AlertHost(vm.alerts)
    vm.loadError?.let { msg ->
        AppAlertDialog(
            spec = AlertSpec("Errore", msg, listOf(AlertButton("OK", onClick = { back?.onBackPressed() }))),
            onDismiss = vm::consumeLoadError,
        )
    }
    picker?.let { p -> OptionsDialog(picker = p, onDismiss = { picker = null }) }

    val prefs = vm.prefs
    // The spinner also stays when loading has finished but prefs is still null; after a failed
    // load, the error dialog is drawn over it.
    if (vm.loading || prefs == null) {
        Box(Modifier.fillMaxSize().background(Car2Colors.background), contentAlignment = Alignment.Center) {
            CircularProgressIndicator(Modifier.size(36.dp), color = Car2Colors.primary)
        }
        return
    }
    val masterOff = !prefs.notificationsEnabled
    val saving = vm.saving

    Column(
        Modifier
            .fillMaxSize()
            .background(Car2Colors.background)
            .verticalScroll(rememberScrollState())
            .padding(bottom = 40.dp),
    ) {
        Row(
            Modifier
                .padding(16.dp)
                .fillMaxWidth()
                .clip(RoundedCornerShape(8.dp))
                .background(Color(0xFFEEF6F7))
                .padding(12.dp),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Icon(Icons.Outlined.Notifications, contentDescription = null, tint = Car2Colors.primary, modifier = Modifier.size(20.dp))
            Text(
                "Personalizza quando vuoi ricevere le notifiche di avviso.",
                color = Car2Colors.text,
                fontSize = 13.sp,
                lineHeight = 18.sp,
                modifier = Modifier.weight(1f),
            )
        }

        SettingsSectionHeader("GENERALE")
        SettingsRow(
            title = "Notifiche attive",
            subtitle = "Interruttore principale per tutte le notifiche",
        ) {
            // The master switch is disabled only during a save and never by masterOff, so it is
            // always possible to turn it back on.
            PrefSwitch(value = prefs.notificationsEnabled, disabled = saving, onChange = vm::setNotificationsEnabled)
        }

        SettingsSectionHeader("PROMEMORIA GIORNALIERI")
        // The row gets masterOff only for dimming and has no onClick. The switch shows off while
        // the master is off but leaves the stored flag untouched, so with sodReminderEnabled true
        // and the master off it reads off, then reads on again once the master is re-enabled.
        SettingsRow("Avvio giornata (09:00)", "Se non hai iniziato a lavorare entro le 9", masterOff) {
            PrefSwitch(
                value = prefs.sodReminderEnabled && !masterOff,
                disabled = saving || masterOff,
                onChange = vm::setSodReminder,
            )
        }
        SettingsRow("Chiusura giornata (20:00)", "Se hai sessioni di lavoro ancora aperte", masterOff) {
            PrefSwitch(
                value = prefs.eodReminderEnabled && !masterOff,
                disabled = saving || masterOff,
                onChange = vm::setEodReminder,
            )
        }

        SettingsSectionHeader("SOGLIE TEMPO")
        // Unlike the switches, picker labels keep showing the stored minutes while masterOff; only
        // the row is dimmed and made unclickable.
        PickerRow(
            title = "Pausa prolungata",
            subtitle = "Avvisa se la pausa supera questo tempo",
            value = prefs.breakAlertThresholdMinutes,
            options = THRESHOLD_OPTIONS_BREAK,
            disabled = masterOff || saving,
            onOpen = { picker = it },
            onChange = vm::setBreakThreshold,
        )
        PickerRow(
            title = "Inizio lavoro mancato",
            subtitle = "Avvisa se non hai avviato lavoro dopo l'inizio turno",
            value = prefs.noWorkAlertThresholdMinutes,
            options = THRESHOLD_OPTIONS_NO_WORK,
            disabled = masterOff || saving,
            onOpen = { picker = it },
            onChange = vm::setNoWorkThreshold,
        )

        SettingsSectionHeader("PROMEMORIA TURNO")
        PickerRow(
            title = "Inizio turno",
            subtitle = "Avvisa prima dell'inizio del tuo turno",
            value = prefs.shiftStartReminderMinutes,
            options = SHIFT_LEAD_OPTIONS,
            disabled = masterOff || saving,
            onOpen = { picker = it },
            onChange = vm::setShiftStart,
        )
        PickerRow(
            title = "Fine turno",
            subtitle = "Avvisa prima della fine del tuo turno",
            value = prefs.shiftEndReminderMinutes,
            options = SHIFT_LEAD_OPTIONS,
            disabled = masterOff || saving,
            onOpen = { picker = it },
            onChange = vm::setShiftEnd,
        )
        SettingsRow("Lavoro aperto a fine turno", "Avvisa se hai sessioni aperte dopo la fine turno", masterOff) {
            PrefSwitch(
                value = prefs.openWorkAfterShiftEnabled && !masterOff,
                disabled = saving || masterOff,
                onChange = vm::setOpenWorkAfterShift,
            )
        }

        // No save button is needed, because every control above calls its setter as soon as it
        // changes.
        Text(
            "Le modifiche vengono salvate automaticamente.",
            color = Car2Colors.textSecondary,
            fontSize = 12.sp,
            fontStyle = FontStyle.Italic,
            modifier = Modifier.padding(start = 16.dp, end = 16.dp, top = 16.dp),
        )
    }
}

// ── Componenti riga impostazioni ────────────────

@Composable
private fun SettingsSectionHeader(title: String) {
    Text(
        title,
        color = Car2Colors.textSecondary,
        fontSize = 12.sp,
        fontWeight = FontWeight.SemiBold,
        letterSpacing = 0.5.sp,
        modifier = Modifier.padding(start = 16.dp, end = 16.dp, top = 18.dp, bottom = 6.dp),
    )
}

/**
 * Row layout shared by switches and pickers. The row is clickable only when onClick is given, and
 * disabled both blocks that click and fades the whole row, trailing content included, to 0.55
 * alpha.
 */
@Composable
private fun SettingsRow(
    title: String,
    subtitle: String,
    disabled: Boolean = false,
    onClick: (() -> Unit)? = null,
    trailing: @Composable () -> Unit,
) {
    Column(Modifier.fillMaxWidth().background(Car2Colors.card)) {
        // Clicks are disabled through clickable's enabled flag rather than by dropping the
        // modifier. A trailing switch keeps its own enabled state, which its callers pass
        // separately.
        Row(
            Modifier
                .fillMaxWidth()
                .then(if (onClick != null) Modifier.clickable(enabled = !disabled, onClick = onClick) else Modifier)
                .alpha(if (disabled) 0.55f else 1f)
                .padding(horizontal = 16.dp, vertical = 14.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Column(Modifier.weight(1f).padding(end = 12.dp)) {
                // The title is greyed when disabled, on top of the row-wide alpha.
                Text(title, color = if (disabled) Car2Colors.textSecondary else Car2Colors.text, fontSize = 15.sp, fontWeight = FontWeight.Medium)
                Text(subtitle, color = Car2Colors.textSecondary, fontSize = 12.sp, lineHeight = 16.sp, modifier = Modifier.padding(top = 2.dp))
            }
            trailing()
        }
        HorizontalDivider(thickness = 1.dp, color = Car2Colors.border)
    }
}

/** Switch Material 3 stilizzato sul palette Car2 (Primario per lo stato attivo). */
@Composable
internal fun PrefSwitch(value: Boolean, disabled: Boolean, onChange: (Boolean) -> Unit) {
    // Each disabled colour set here repeats its enabled counterpart, so apart from the row alpha a
    // disabled switch keeps the same thumb and track colours.
    Switch(
        checked = value,
        onCheckedChange = onChange,
        enabled = !disabled,
        colors = SwitchDefaults.colors(
            checkedThumbColor = Color.White,
            checkedTrackColor = Car2Colors.primary,
            checkedBorderColor = Car2Colors.primary,
            uncheckedThumbColor = Color.White,
            uncheckedTrackColor = Car2Colors.border,
            uncheckedBorderColor = Car2Colors.border,
            disabledCheckedThumbColor = Color.White,
            disabledCheckedTrackColor = Car2Colors.primary,
            disabledUncheckedThumbColor = Color.White,
            disabledUncheckedTrackColor = Car2Colors.border,
            disabledUncheckedBorderColor = Car2Colors.border,
        ),
    )
}

@Composable
private fun PickerRow(
    title: String,
    subtitle: String,
    value: Int,
    options: List<PickerOption>,
    disabled: Boolean,
    onOpen: (OpenPicker) -> Unit,
    onChange: (Int) -> Unit,
) {
    // Falls back to a raw minute label when the stored value is not among the options; for
    // example, 25 with the break list shows "25 min".
    val label = options.firstOrNull { it.value == value }?.label ?: "$value min"
    // Keyed on every captured input, so the OpenPicker built on click always carries the current
    // value and setter. Without the value key, the dialog could mark a stale option as current.
    val onRowClick = remember(onOpen, title, options, value, onChange) {
        { onOpen(OpenPicker(title, options, value, onChange)) }
    }
    // Passing the row disabled flag makes SettingsRow ignore taps, so no dialog opens while the
    // master is off or a save is running.
    SettingsRow(title, subtitle, disabled, onRowClick) {
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(4.dp)) {
            Text(
                label,
                color = if (disabled) Car2Colors.textSecondary else Car2Colors.primary,
                fontSize = 15.sp,
                fontWeight = FontWeight.Medium,
            )
            Icon(
                Icons.Filled.KeyboardArrowDown,
                contentDescription = null,
                tint = if (disabled) Car2Colors.textSecondary else Car2Colors.primary,
                modifier = Modifier.size(16.dp),
            )
        }
    }
}

/** Dialog con l'elenco delle opzioni; quella corrente è marcata con ✓.
 *  Si chiude solo scegliendo un'opzione o col pulsante di chiusura. */
@Composable
private fun OptionsDialog(picker: OpenPicker, onDismiss: () -> Unit) {
    // onDismissRequest does nothing, and together with the DialogProperties below this means back
    // presses and outside taps are ignored.
    AlertDialog(
        onDismissRequest = {},
        title = { Text(picker.title) },
        text = {
            Column {
                picker.options.forEach { option ->
                    val label = option.label + if (option.value == picker.value) " ✓" else ""
                    val onSelect = remember(onDismiss, picker, option) {
                        {
                            // Clears the screen's picker state so the dialog closes, then hands
                            // the chosen minutes to the setter stored in OpenPicker; choosing the
                            // option that is already current still calls the setter.
                            onDismiss()
                            picker.onChange(option.value)
                        }
                    }
                    Text(
                        text = label,
                        color = Car2Colors.text,
                        fontSize = 16.sp,
                        modifier = Modifier
                            .fillMaxWidth()
                            .clip(RoundedCornerShape(8.dp))
                            .clickable(onClick = onSelect)
                            .padding(horizontal = 8.dp, vertical = 14.dp),
                    )
                }
            }
        },
        confirmButton = {},
        dismissButton = { TextButton(onClick = onDismiss) { Text("Annulla") } },
        containerColor = Car2Colors.card,
        titleContentColor = Car2Colors.text,
        textContentColor = Car2Colors.text,
        properties = DialogProperties(dismissOnBackPress = false, dismissOnClickOutside = false),
    )
}

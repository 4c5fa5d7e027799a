/*
 * Shows one chosen day's time entries, used materials and added services, with day-by-day arrows,
 * a calendar picker, pull-to-refresh and an edit sheet for time entries. DailySummaryScreen gets a
 * DailySummaryViewModel built from the app container's repositories. It reads every piece of state
 * from it: selected date, the three lists, and the loading, refreshing, admin and dialog flags.
 * User actions go back as calls such as changeDate, selectDate, onEdit and onRefresh.
 * CalendarDialog wraps the platform DatePickerDialog in a composition-bound effect, and the
 * smaller private composables render the cards and headers.
 */
package it.draroza.car2.feature.lavoro

import android.app.DatePickerDialog
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowLeft
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material.icons.outlined.Edit
import androidx.compose.material.icons.outlined.Schedule
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import it.draroza.car2.app.LocalAppContainer
import it.draroza.car2.core.model.TimeEntry
import it.draroza.car2.core.util.Formatters
import it.draroza.car2.feature.commesse.EditTimeEntrySheet
import it.draroza.car2.ui.components.LoadingSpinner
import it.draroza.car2.ui.theme.Car2Colors
import java.time.LocalDate
import java.time.ZoneId

@Composable
fun DailySummaryScreen() {
    val container = LocalAppContainer.current
    // The factory lambda runs only when the ViewModel store has no instance yet, so the
    // repositories are read from the container once; later recompositions and configuration
    // changes reuse the same ViewModel.
    val vm: DailySummaryViewModel = viewModel {
        DailySummaryViewModel(
            timeRepository = container.timeRepository,
            materialRepository = container.materialRepository,
            servicesRepository = container.servicesRepository,
            authRepository = container.authRepository,
        )
    }
    OnScreenVisible { vm.onVisible() }

    // The calendar and the edit sheet are emitted before the loading early return, so they stay in
    // composition while isLoading is true; placed after it, a reload would dispose the calendar's
    // effect and close the platform dialog.
    if (vm.showCalendar) {
        CalendarDialog(
            date = vm.selectedDate,
            onDateSelected = {
                vm.showCalendar = false
                vm.selectDate(it)
            },
            onDismiss = { vm.showCalendar = false },
        )
    }
    vm.editingEntry?.let { entry ->
        EditTimeEntrySheet(
            entry = entry,
            onClose = vm::onEditClosed,
            onSave = vm::onEntrySaved,
        )
    }
    // Returning here skips the header and all sections, so while loading only the spinner (plus
    // any open dialog or sheet) is on screen.
    if (vm.isLoading) {
        LoadingSpinner(message = "Caricamento riepilogo...", showBackground = true)
        return
    }

    val isAdmin = vm.isAdmin
    // Read once per composition and reused below: it hides the hint under the title and disables
    // and dims the next-day arrow, so the arrows cannot move past today.
    val isToday = vm.isToday()

    Column(Modifier.fillMaxSize().background(Car2Colors.background)) {
        // Header data con navigazione e calendario
        Column(Modifier.background(Car2Colors.card)) {
            // The arrows call changeDate with -1 or +1, while tapping the centre title opens the
            // calendar; the title takes weight(1f) so the arrows keep fixed width at both ends.
            Row(
                modifier = Modifier.fillMaxWidth().padding(16.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Previous day
                Icon(
                    imageVector = Icons.AutoMirrored.Filled.KeyboardArrowLeft,
                    contentDescription = "Giorno precedente",
                    tint = Car2Colors.primary,
                    modifier = Modifier.clip(CircleShape).clickable { vm.changeDate(-1) }
                        .padding(8.dp).size(24.dp),
                )

                // Date title (cliccabile per calendario)
                Column(
                    modifier = Modifier.weight(1f).clip(RoundedCornerShape(8.dp))
                        .clickable { vm.showCalendar = true },
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    Text(
                        text = Formatters.formatLongDate(vm.selectedDate),
                        color = Car2Colors.text,
                        fontSize = 16.sp,
                        fontWeight = FontWeight.SemiBold,
                        textAlign = TextAlign.Center,
                    )
                    // The hint appears only on past days; on today the title alone is shown.
                    if (!isToday) {
                        Text(
                            "Tocca per cambiare data",
                            color = Car2Colors.primary,
                            fontSize = 12.sp,
                            modifier = Modifier.padding(top = 2.dp),
                        )
                    }
                }

                // Next day
                Icon(
                    imageVector = Icons.AutoMirrored.Filled.KeyboardArrowRight,
                    contentDescription = "Giorno successivo",
                    tint = if (isToday) Car2Colors.textSecondary else Car2Colors.primary,
                    modifier = Modifier.alpha(if (isToday) 0.5f else 1f)
                        .clip(CircleShape).clickable(enabled = !isToday) { vm.changeDate(1) }
                        .padding(8.dp).size(24.dp),
                )
            }
            HorizontalDivider(thickness = 1.dp, color = Car2Colors.border)
        }

        // Pull-to-refresh attorno al contenuto scrollabile.
        PullToRefreshBox(
            isRefreshing = vm.refreshing,
            onRefresh = vm::onRefresh,
            modifier = Modifier.fillMaxWidth().weight(1f),
        ) {
            // The box gets the height left under the header through weight(1f), and this column
            // scrolls inside it, so the date header stays fixed while the sections scroll and the
            // pull gesture starts from the top of the list.
            Column(
                Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
            ) {
            // SEZIONE IMPUTAZIONI ORE
            SectionHeader("IMPUTAZIONI ORE")
            // Each section shows a placeholder card when its list is empty instead of being
            // hidden, so all three headers always appear.
            if (vm.timeEntries.isEmpty()) {
                EmptyCard("Nessuna imputazione per questa data")
            } else {
                // Each card's onEdit lambda captures its own entry, so tapping the pencil hands
                // exactly that TimeEntry to the ViewModel, which then exposes it as editingEntry
                // to open the sheet.
                vm.timeEntries.forEach { entry ->
                    TimeEntryCard(entry, isAdmin = isAdmin, onEdit = { vm.onEdit(entry) })
                    Spacer(Modifier.height(8.dp))
                }
            }

            Spacer(Modifier.height(20.dp))

            // SEZIONE MATERIALI UTILIZZATI
            SectionHeader("MATERIALI UTILIZZATI")
            if (vm.materialUsage.isEmpty()) {
                EmptyCard("Nessun materiale registrato")
            } else {
                // Zero content padding on the wrapping card leaves all inner spacing to the
                // content composable placed in it.
                LavoroCard(contentPadding = PaddingValues(0.dp)) {
                    MaterialUsageContent(vm, isAdmin)
                }
            }

            Spacer(Modifier.height(20.dp))

            // SEZIONE SERVIZI AGGIUNTIVI
            SectionHeader("SERVIZI AGGIUNTI")
            if (vm.serviceUsage.isEmpty()) {
                EmptyCard("Nessun servizio registrato")
            } else {
                LavoroCard(contentPadding = PaddingValues(0.dp)) {
                    ServiceUsageContent(vm, isAdmin)
                }
            }

            Spacer(Modifier.height(20.dp))

            // TOTALI GIORNATA
            LavoroCard(modifier = Modifier.padding(top = 8.dp, bottom = 24.dp)) {
                // The totals card is drawn even when every list is empty, after a bottom margin
                // that keeps it clear of the screen edge.
                TotalsContent(vm)
            }
            }
        }
    }
}

/**
 * Has no UI of its own in Compose; it shows and hides a platform dialog as a side effect, tied to
 * how long this composable stays in composition.
 */
@Composable
private fun CalendarDialog(
    date: LocalDate,
    onDateSelected: (LocalDate) -> Unit,
    onDismiss: () -> Unit,
) {
    val context = LocalContext.current
    // Keyed on Unit, the dialog is built once per entry into composition, so a later change of
    // date does not reseed it; the caller removes and re-adds this composable to open it again.
    DisposableEffect(Unit) {
        // The platform dialog also fires its dismiss listener after a date is confirmed, so this
        // flag stops onDismiss from running after onDateSelected.
        var selected = false
        // The platform picker counts months from 0 and LocalDate counts from 1. The picker is
        // seeded with monthValue - 1, and the callback converts back with month + 1.
        val dialog = DatePickerDialog(
            context,
            { _, year, month, dayOfMonth ->
                selected = true
                onDateSelected(LocalDate.of(year, month + 1, dayOfMonth))
            },
            date.year,
            date.monthValue - 1,
            date.dayOfMonth,
        )
        // The limit is the start of tomorrow in the device zone minus one millisecond, i.e. the
        // last instant of today: with today on the 10th, the maximum is the 10th at 23:59:59.999,
        // so today is pickable and later days are not.
        dialog.datePicker.maxDate = Formatters.today().plusDays(1)
            .atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli() - 1
        dialog.setOnDismissListener { if (!selected) onDismiss() }
        dialog.show()
        // Dismissing on dispose closes the dialog when showCalendar turns false or the screen
        // leaves composition; that dismissal re-enters the listener above, which only sets
        // showCalendar false again.
        onDispose { dialog.dismiss() }
    }
}

// ── Sezioni riusabili ────────────────────────────────────────────────────────

@Composable
private fun SectionHeader(text: String) {
    Text(
        text = text,
        color = Car2Colors.textSecondary,
        fontSize = 14.sp,
        fontWeight = FontWeight.SemiBold,
        modifier = Modifier.padding(start = 4.dp, bottom = 8.dp),
    )
}

@Composable
private fun EmptyCard(text: String) {
    // Centred, italic, secondary-colour text inside a padded card, used for every empty section.
    LavoroCard(contentPadding = PaddingValues(20.dp), horizontalAlignment = Alignment.CenterHorizontally) {
        Text(text, color = Car2Colors.textSecondary, fontSize = 14.sp, fontStyle = FontStyle.Italic)
    }
}

/**
 * Header row with job title, work type, operator and the edit icon, then a divider, the worked
 * duration, and the notes if any.
 */
@Composable
private fun TimeEntryCard(entry: TimeEntry, isAdmin: Boolean, onEdit: () -> Unit) {
    LavoroCard {
        Row(
            modifier = Modifier.fillMaxWidth().padding(bottom = 8.dp),
            verticalAlignment = Alignment.Top,
        ) {
            Column(Modifier.weight(1f)) {
                // A missing job or an empty title falls back to the job id: job null with jobId 42
                // shows "Commessa #42".
                Text(
                    text = entry.job?.title?.takeIf { it.isNotEmpty() } ?: "Commessa #${entry.jobId}",
                    color = Car2Colors.text,
                    fontSize = 16.sp,
                    fontWeight = FontWeight.SemiBold,
                )
                entry.workType?.let {
                    Text(it.name, color = Car2Colors.primary, fontSize = 14.sp, modifier = Modifier.padding(top = 2.dp))
                }
                // Only admins see who logged the entry, and only when a non-empty name is present.
                if (isAdmin && !entry.operatorName.isNullOrEmpty()) {
                    OperatorName(entry.operatorName)
                }
            }
            Icon(
                imageVector = Icons.Outlined.Edit,
                contentDescription = "Modifica",
                tint = Car2Colors.primary,
                modifier = Modifier.clip(CircleShape).clickable(onClick = onEdit).padding(4.dp).size(20.dp),
            )
        }
        HorizontalDivider(thickness = 1.dp, color = Car2Colors.border)
        Row(
            modifier = Modifier.padding(top = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(4.dp),
        ) {
            Icon(
                imageVector = Icons.Outlined.Schedule, contentDescription = null,
                tint = Car2Colors.textSecondary, modifier = Modifier.size(16.dp),
            )
            // A null total is shown as zero minutes, so the duration row is always present.
            Text(
                Formatters.formatDuration(entry.totalWorkMinutes ?: 0),
                color = Car2Colors.text, fontSize = 14.sp, fontWeight = FontWeight.Medium,
            )
        }
        // Notes are cut to two lines with an ellipsis, so long notes do not stretch the card.
        if (!entry.notes.isNullOrEmpty()) {
            Text(
                entry.notes, color = Car2Colors.textSecondary, fontSize = 13.sp,
                fontStyle = FontStyle.Italic, maxLines = 2, overflow = TextOverflow.Ellipsis,
                modifier = Modifier.padding(top = 4.dp),
            )
        }
    }
}

@Composable
private fun OperatorName(name: String) {
    // Uses the theme's operatorHighlight colour so the operator stands out from the work type
    // above it.
    Text(name, color = Car2Colors.operatorHighlight, fontSize = 12.sp, fontWeight = FontWeight.Medium,
        modifier = Modifier.padding(top = 2.dp))
}

/**
 * Stacks icon, label and bold value centred with 4dp gaps; internal visibility lets other files in
 * the same module use it.
 */
@Composable
internal fun TotalItem(icon: ImageVector, iconColor: Color, label: String, value: String) {
    Column(horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.spacedBy(4.dp)) {
        Icon(icon, contentDescription = null, tint = iconColor, modifier = Modifier.size(20.dp))
        Text(label, color = Car2Colors.textSecondary, fontSize = 12.sp)
        Text(value, color = Car2Colors.text, fontSize = 16.sp, fontWeight = FontWeight.Bold)
    }
}

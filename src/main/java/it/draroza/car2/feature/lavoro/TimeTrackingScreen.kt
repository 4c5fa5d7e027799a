/*
 * Renders the time-tracking screen for one job, driven by a view model keyed by the job id. The
 * view model supplies the loading flags, alerts, session, status, notes and a finished flag. The
 * screen reads the session and status once per composition and from them builds a status badge, a
 * running timer, quick-add actions, status-dependent timer buttons and a notes field. A local
 * nullable `sheet` state picks at most one bottom sheet to show. Starting work goes through the
 * work-type sheet, and once the view model reports `finished` the screen navigates back.
 */
package it.draroza.car2.feature.lavoro

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Build
import androidx.compose.material.icons.outlined.Construction
import androidx.compose.material.icons.outlined.Inventory2
import androidx.compose.material.icons.outlined.PhotoCamera
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import it.draroza.car2.app.LocalAppContainer
import it.draroza.car2.feature.commesse.AddPhotoSheet
import it.draroza.car2.ui.components.AlertHost
import it.draroza.car2.ui.components.AppButton
import it.draroza.car2.ui.components.ButtonVariant
import it.draroza.car2.ui.components.LoadingSpinner
import it.draroza.car2.ui.components.TimerDisplay
import it.draroza.car2.ui.components.TimerSize
import it.draroza.car2.ui.components.rememberTimer
import it.draroza.car2.ui.theme.Car2Colors

/** Schermata tracciamento tempo. */
@Composable
fun TimeTrackingScreen(jobId: Int, jobTitle: String, onBackToMain: () -> Unit) {
    val container = LocalAppContainer.current
    // The key embeds jobId, so each job gets its own view model instance. The factory lambda runs
    // only when no instance exists yet for that key, and that is when the repository and session
    // store from the container are passed in.
    val vm: TimeTrackingViewModel =
        viewModel(key = "TimeTracking-$jobId") {
            TimeTrackingViewModel(jobId, container.timeRepository, container.activeSessionStore)
        }
    // The open sheet is held with remember rather than in the view model, so it lasts only as long
    // as this composition. A single nullable value means at most one sheet can be open at a time.
    var sheet by remember { mutableStateOf<TrackingSheet?>(null) }
    OnScreenVisible { vm.onVisible() }
    // LaunchedEffect keyed on Unit starts once when `finished` first becomes true and is not
    // restarted by later recompositions, so onBackToMain runs once rather than on every
    // recomposition.
    if (vm.finished) LaunchedEffect(Unit) { onBackToMain() }

    // AlertHost is placed before the loading check, so alerts from the view model still show while
    // the spinner covers the screen.
    AlertHost(vm.alerts)
    // The early return skips everything below, including the timer and any open sheet, until
    // loading ends.
    if (vm.isLoading) {
        LoadingSpinner(message = "Caricamento sessione...", showBackground = true)
        return
    }
    // Status and session are read once into locals, so the badge, timer, buttons and notes all use
    // the same values during this composition.
    val status = vm.status
    val session = vm.session
    // With no session, the timer gets an empty start and a pause total of 0.
    val timer = rememberTimer(
        startTime = session?.startWork.orEmpty(),
        isPaused = status == TrackingStatus.OnBreak,
        breakMinutes = session?.totalBreakMinutes ?: 0,
        pausedAt = session?.currentBreakStart,
    )

    Column(
        modifier =
            Modifier.fillMaxSize()
                .background(Car2Colors.background)
                .imePadding()
                .verticalScroll(rememberScrollState())
                .padding(start = 16.dp, top = 16.dp, end = 16.dp, bottom = 32.dp),
    ) {
        // Card info lavoro
        LavoroCard(horizontalAlignment = Alignment.CenterHorizontally) {
            Text(
                jobTitle,
                color = Car2Colors.text,
                fontSize = 20.sp,
                fontWeight = FontWeight.Bold,
                textAlign = TextAlign.Center,
                modifier = Modifier.padding(bottom = 12.dp),
            )
            // The when is used as an expression with no else branch, so the compiler requires a
            // branch for each TrackingStatus. A new status will not compile until it gets a badge
            // colour and label here.
            val (badgeColor, badgeText) = when (status) {
                TrackingStatus.Working -> Car2Colors.success to "In Lavoro"
                TrackingStatus.OnBreak -> Car2Colors.warning to "In Pausa"
                TrackingStatus.Idle -> Car2Colors.textSecondary to "Non Attivo"
            }
            ColorBadge(
                text = badgeText,
                color = badgeColor,
                textSize = 14,
                paddingHorizontal = 16.dp,
                paddingVertical = 6.dp,
                cornerRadius = 16.dp,
            )
        }
        Spacer(Modifier.height(16.dp))

        // Timer
        LavoroCard(contentPadding = PaddingValues(horizontal = 16.dp, vertical = 32.dp), horizontalAlignment = Alignment.CenterHorizontally) {
            // In Idle the display shows a fixed zero string instead of timer.formatted, because
            // the timer was given an empty start time. isActive is true only while Working, so
            // OnBreak shows the elapsed time in its inactive style.
            TimerDisplay(
                time = if (status == TrackingStatus.Idle) "00:00:00" else timer.formatted,
                subtitle = "Tempo Trascorso",
                isActive = status == TrackingStatus.Working,
                size = TimerSize.Large,
            )
        }
        Spacer(Modifier.height(24.dp))

        // Azioni rapide (visibili solo se sessione attiva)
        if (status != TrackingStatus.Idle) {
            LavoroCard {
                Text(
                    "AGGIUNGI",
                    color = Car2Colors.textSecondary,
                    fontSize = 12.sp,
                    fontWeight = FontWeight.SemiBold,
                    modifier = Modifier.padding(bottom = 12.dp),
                )
                // Each QuickAction takes weight(1f), so the four actions split the row width
                // equally.
                Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
                    // Quick actions only set `sheet`; the matching sheet is composed by the when
                    // at the end of this function.
                    QuickAction("Materiali", Icons.Outlined.Inventory2, Car2Colors.primary) { sheet = TrackingSheet.Material }
                    QuickAction("Servizi", Icons.Outlined.Build, Car2Colors.success) { sheet = TrackingSheet.Service }
                    QuickAction("Lavoraz.", Icons.Outlined.Construction, Car2Colors.warning) { sheet = TrackingSheet.WorkTypes }
                    QuickAction("Foto", Icons.Outlined.PhotoCamera, Car2Colors.danger) { sheet = TrackingSheet.Photo }
                }
            }
            Spacer(Modifier.height(16.dp))
        }

        // Azioni timer
        Column(
            modifier = Modifier.padding(bottom = 12.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // Idle shows one start button, while Working and OnBreak each show a toggle plus end.
            // Every button takes the same vm.isActionLoading flag, so any running action marks all
            // visible buttons as loading. Starting work does not call the view model directly: it
            // opens the work-type sheet, and the work-type selection callback at the end of this
            // function is what calls the view model.
            when (status) {
                TrackingStatus.Idle ->
                    AppButton(
                        text = "Inizia Lavoro",
                        onClick = { sheet = TrackingSheet.WorkType },
                        modifier = Modifier.fillMaxWidth(),
                        variant = ButtonVariant.Success,
                        loading = vm.isActionLoading,
                    )
                TrackingStatus.Working -> {
                    AppButton(
                        text = "Inizia Pausa",
                        onClick = vm::onStartBreak,
                        modifier = Modifier.fillMaxWidth(),
                        variant = ButtonVariant.Warning,
                        loading = vm.isActionLoading,
                    )
                    AppButton(
                        text = "Termina Lavoro",
                        onClick = vm::onEndWork,
                        modifier = Modifier.fillMaxWidth(),
                        variant = ButtonVariant.Danger,
                        loading = vm.isActionLoading,
                    )
                }
                TrackingStatus.OnBreak -> {
                    AppButton(
                        text = "Riprendi Lavoro",
                        onClick = vm::onEndBreak,
                        modifier = Modifier.fillMaxWidth(),
                        variant = ButtonVariant.Success,
                        loading = vm.isActionLoading,
                    )
                    AppButton(
                        text = "Termina Lavoro",
                        onClick = vm::onEndWork,
                        modifier = Modifier.fillMaxWidth(),
                        variant = ButtonVariant.Danger,
                        loading = vm.isActionLoading,
                    )
                }
            }
        }
        Spacer(Modifier.height(24.dp))

        // Note
        if (status != TrackingStatus.Idle) {
            LavoroCard {
                Text(
                    "Note (opzionale)",
                    color = Car2Colors.text,
                    fontSize = 14.sp,
                    fontWeight = FontWeight.Medium,
                    modifier = Modifier.padding(bottom = 8.dp),
                )
                // The field writes each edit straight into vm.notes, so the text lives in the view
                // model rather than in local state. The field is shown only while a session is
                // active.
                LavoroTextField(
                    value = vm.notes,
                    onValueChange = { vm.notes = it },
                    placeholder = "Aggiungi note sulla sessione...",
                    modifier = Modifier.fillMaxWidth().heightIn(min = 80.dp),
                    textStyle = TextStyle(fontSize = 14.sp),
                    singleLine = false,
                )
            }
        }
    }

    // Sheets are composed outside the scrolling column, and each close or completion callback
    // clears `sheet` to dismiss it.
    when (sheet) {
        // onSelect clears the sheet before handing the chosen id to vm.onWorkTypeSelected, which
        // is the only path from Idle toward starting work here. The second argument of the
        // callback is ignored.
        TrackingSheet.WorkType ->
            WorkTypeSheet(
                onClose = { sheet = null },
                onSelect = { workTypeId, _ ->
                    sheet = null
                    vm.onWorkTypeSelected(workTypeId)
                },
                jobTitle = jobTitle,
            )
        // onAdded does the same as onClose and only dismisses the sheet, so any refresh after
        // adding happens elsewhere, not in this screen.
        TrackingSheet.Material -> AddMaterialSheet(jobId, onClose = { sheet = null }, onAdded = { sheet = null })
        TrackingSheet.Service -> AddServiceSheet(jobId, onClose = { sheet = null }, onAdded = { sheet = null })
        TrackingSheet.WorkTypes -> ViewWorkTypesSheet(onClose = { sheet = null })
        TrackingSheet.Photo -> AddPhotoSheet(jobId, onClose = { sheet = null }, onPhotoAdded = { sheet = null })
        null -> {}
    }
}

/**
 * Draws one tappable column of a round icon above a short label, sized by its RowScope weight.
 * clip comes before clickable, so the press effect follows the rounded corners. The padding comes
 * after clickable, so it sits inside the tappable area. The circle background comes from
 * color.hexAlpha(21), while the icon is tinted with the unmodified colour.
 */
@Composable
private fun RowScope.QuickAction(
    label: String,
    icon: ImageVector,
    color: Color,
    onClick: () -> Unit,
) {
    Column(
        modifier =
            Modifier.weight(1f)
                .clip(RoundedCornerShape(8.dp))
                .clickable(onClick = onClick)
                .padding(vertical = 2.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Box(
            modifier =
                Modifier.padding(bottom = 6.dp)
                    .size(44.dp)
                    .clip(CircleShape)
                    .background(color.hexAlpha(21)),
            contentAlignment = Alignment.Center,
        ) {
            Icon(icon, contentDescription = null, modifier = Modifier.size(22.dp), tint = color)
        }
        Text(label, color = Car2Colors.textSecondary, fontSize = 11.sp, fontWeight = FontWeight.Medium)
    }
}

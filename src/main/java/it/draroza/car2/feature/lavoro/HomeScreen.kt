/*
 * Renders the home tab. It builds a HomeViewModel from the app container's repositories and reads
 * the login and company state straight from the container. It then shows either a full-screen
 * spinner or a pull-to-refresh scrolling column. The column holds a greeting header, the active
 * time session (or a prompt to scan a QR code) and one card per in-progress job. ActiveSessionCard
 * turns the entry's start, break minutes and break start into a live timer, and its buttons report
 * back to the model. JobInProgressCard compares worked hours with estimated hours and switches to
 * a red "SFORATA" style when a job runs over.
 */
package it.draroza.car2.feature.lavoro

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Notifications
import androidx.compose.material.icons.outlined.Schedule
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import coil.compose.AsyncImage
import it.draroza.car2.app.LocalAppContainer
import it.draroza.car2.core.model.Job
import it.draroza.car2.core.model.JobStatus
import it.draroza.car2.core.model.SessionStatus
import it.draroza.car2.core.model.TimeEntry
import it.draroza.car2.core.util.Formatters
import it.draroza.car2.ui.components.AlertHost
import it.draroza.car2.ui.components.AppButton
import it.draroza.car2.ui.components.ButtonVariant
import it.draroza.car2.ui.components.LoadingSpinner
import it.draroza.car2.ui.components.TimerDisplay
import it.draroza.car2.ui.components.TimerSize
import it.draroza.car2.ui.components.rememberTimer
import it.draroza.car2.ui.theme.Car2Colors

/**
 * Schermata principale (tab Lavoro).
 *
 * Mostra la sessione attiva (se presente) e le commesse in stato
 * "In corso", con aggiornamento tramite pull-to-refresh.
 */
@Composable
fun HomeScreen(
    onOpenScan: () -> Unit,
    onOpenTimeTracking: (jobId: Int, jobTitle: String) -> Unit,
    onOpenJobDetail: (jobId: Int) -> Unit,
    onOpenNotificationSettings: () -> Unit,
) {
    // One container supplies both the view model's dependencies and the image URL builder used for
    // the job thumbnails below.
    val container = LocalAppContainer.current
    // The initializer lambda runs only when the current ViewModelStoreOwner has no HomeViewModel
    // yet, so recompositions reuse the same instance and the repositories are captured once.
    val model: HomeViewModel = viewModel {
        HomeViewModel(
            timeRepository = container.timeRepository,
            jobRepository = container.jobRepository,
            activeSessionStore = container.activeSessionStore,
            authRepository = container.authRepository,
        )
    }
    // Login and company are collected from the container, not through the model;
    // collectAsStateWithLifecycle stops collecting while the lifecycle is below STARTED.
    val auth by container.authRepository.state.collectAsStateWithLifecycle()
    val azienda by container.aziendaStore.azienda.collectAsStateWithLifecycle()
    // Both this hook and AlertHost sit before the isLoading early return, so they stay in the
    // composition while the spinner is shown.
    OnScreenVisible { model.onVisible() }
    AlertHost(model.alerts)

    // While isLoading is true the spinner replaces the whole screen, pull-to-refresh included; the
    // separate refreshing flag lets a pull keep the current content on screen.
    if (model.isLoading) {
        LoadingSpinner(message = "Caricamento...", showBackground = true)
        return
    }

    // The refresh indicator follows model.refreshing; the gesture itself only calls
    // model.onRefresh.
    PullToRefreshBox(
        isRefreshing = model.refreshing,
        onRefresh = model::onRefresh,
        modifier = Modifier.fillMaxSize().background(Car2Colors.background),
    ) {
        // The column must scroll for the pull gesture to reach PullToRefreshBox through nested
        // scrolling; the 32dp bottom padding leaves room after the last card.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .padding(start = 16.dp, top = 16.dp, end = 16.dp, bottom = 32.dp),
        ) {
            // Header welcome
            Row(
                modifier = Modifier.fillMaxWidth().padding(bottom = 24.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Weight 1f gives the greeting everything left after the actions row, so a long
                // company name is ellipsized instead of pushing the bell and "Esci" off screen.
                Column(modifier = Modifier.weight(1f)) {
                    Text(
                        "CIAO",
                        color = Car2Colors.primary, fontSize = 28.sp, fontWeight = FontWeight.ExtraBold,
                        letterSpacing = 2.sp,
                    )
                    // With no user the name falls back to an empty string, leaving a blank line
                    // under the greeting.
                    Text(
                        auth.user?.displayName.orEmpty(),
                        color = Car2Colors.text, fontSize = 24.sp, fontWeight = FontWeight.Bold,
                    )
                    // The company line appears only once azienda is non-null and is cut to one
                    // line.
                    azienda?.let {
                        Text(
                            it.nome, color = Car2Colors.textSecondary, fontSize = 14.sp,
                            maxLines = 1, overflow = TextOverflow.Ellipsis,
                        )
                    }
                }
                Row(
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(4.dp),
                ) {
                    // The icon's own description is null; the label sits in the modifier chain of
                    // the clickable area instead. Clip comes before clickable so the ripple is
                    // rounded, and the padding after clickable enlarges the touch target to 8 + 22
                    // + 8 = 38dp.
                    Icon(
                        imageVector = Icons.Outlined.Notifications,
                        contentDescription = null,
                        tint = Car2Colors.text,
                        modifier = Modifier
                            .clip(RoundedCornerShape(8.dp))
                            .semantics { contentDescription = "Preferenze notifiche" }
                            .clickable(onClick = onOpenNotificationSettings)
                            .padding(8.dp)
                            .size(22.dp),
                    )
                    // Logout is handled entirely by the model; the text uses the same clip,
                    // clickable and padding order as the bell.
                    Text(
                        "Esci",
                        color = Car2Colors.danger, fontSize = 14.sp, fontWeight = FontWeight.Medium,
                        modifier = Modifier
                            .clip(RoundedCornerShape(8.dp))
                            .clickable(onClick = model::onLogout)
                            .padding(8.dp),
                    )
                }
            }

            // Sessione attiva o invito alla scansione
            val active = model.activeSession
            // Reading activeSession into a local val lets the compiler smart-cast it to non-null
            // inside this branch.
            if (active != null) {
                // The onOpenTimer lambda is remembered with the entry and the callback as keys, so
                // it is rebuilt only when one of them changes. A missing job or an empty title is
                // passed on as "Commessa".
                ActiveSessionCard(
                    entry = active,
                    action = model.actionInProgress,
                    onPauseResume = model::onPauseResume,
                    onStop = model::onStop,
                    onOpenTimer = remember(active, onOpenTimeTracking) {
                        { onOpenTimeTracking(active.jobId, active.job?.title.orEmpty().ifEmpty { "Commessa" }) }
                    },
                )
                Spacer(Modifier.height(16.dp))
            } else {
                // The empty state offers the scan action directly; the 16dp spacer after it
                // matches the active-session branch.
                LavoroCard {
                    Column(
                        modifier = Modifier.fillMaxWidth().padding(vertical = 16.dp),
                        horizontalAlignment = Alignment.CenterHorizontally,
                    ) {
                        Text(
                            "Nessuna sessione attiva",
                            color = Car2Colors.textSecondary, fontSize = 15.sp, fontWeight = FontWeight.Medium,
                        )
                        Text(
                            "Scansiona un QR code per iniziare",
                            color = Car2Colors.textSecondary, fontSize = 13.sp,
                            modifier = Modifier.padding(top = 4.dp, bottom = 16.dp),
                        )
                        AppButton(
                            text = "Scansiona QR",
                            onClick = onOpenScan,
                            variant = ButtonVariant.Primary,
                            modifier = Modifier.width(160.dp),
                        )
                    }
                }
                Spacer(Modifier.height(16.dp))
            }

            // Commesse in corso
            SectionTitle("Commesse In Corso")
            // inProgressJobs() is a call, so the list is rebuilt on every recomposition of this
            // column; which jobs qualify is decided in the model.
            val jobs = model.inProgressJobs()
            // An empty list shows a centred placeholder card instead of leaving the section blank
            // under its title.
            if (jobs.isEmpty()) {
                LavoroCard {
                    Text(
                        "Nessuna commessa in corso",
                        color = Car2Colors.textSecondary, fontSize = 14.sp,
                        modifier = Modifier.fillMaxWidth().padding(vertical = 16.dp),
                        textAlign = TextAlign.Center,
                    )
                }
            } else {
                // All cards are composed at once, because this is a plain forEach in a scrolling
                // Column. Only the first image becomes the thumbnail; null or empty images give a
                // null URL and no thumbnail. A 10dp spacer follows every card, the last one
                // included.
                jobs.forEach { job ->
                    JobInProgressCard(
                        job = job,
                        imageUrl = job.images?.firstOrNull()?.let { container.imageUrl(it.imagePath) },
                        onClick = { onOpenJobDetail(job.id) },
                    )
                    Spacer(Modifier.height(10.dp))
                }
            }
        }
    }
}

/**
 * Shared section heading with a 12dp gap before the content below it.
 */
@Composable
internal fun SectionTitle(text: String) {
    Text(
        text, color = Car2Colors.text, fontSize = 16.sp, fontWeight = FontWeight.SemiBold,
        modifier = Modifier.padding(bottom = 12.dp),
    )
}

/**
 * Card for the running session: a status badge, the job title and code, a live timer, pause/resume
 * and stop buttons, and a link to the full timer.
 */
@Composable
private fun ActiveSessionCard(
    entry: TimeEntry,
    action: HomeAction?,
    onPauseResume: () -> Unit,
    onStop: () -> Unit,
    onOpenTimer: () -> Unit,
) {
    // Only isWorking picks labels and colours, so any status other than WORKING shows the "Pausa"
    // badge and the "Riprendi" button. The timer, however, pauses only for ON_BREAK.
    val isWorking = entry.status == SessionStatus.WORKING
    val isOnBreak = entry.status == SessionStatus.ON_BREAK
    // A null break total counts as 0 minutes; the start time, break total and break start are all
    // handed to rememberTimer, which produces the formatted value.
    val timer = rememberTimer(
        startTime = entry.startWork,
        isPaused = isOnBreak,
        breakMinutes = entry.totalBreakMinutes ?: 0,
        pausedAt = entry.currentBreakStart,
    )
    LavoroCard {
        Row(
            modifier = Modifier.fillMaxWidth().padding(bottom = 12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                "SESSIONE ATTIVA",
                color = Car2Colors.textSecondary, fontSize = 14.sp, fontWeight = FontWeight.SemiBold,
                modifier = Modifier.weight(1f),
            )
            ColorBadge(text = if (isWorking) "Lavoro" else "Pausa",
                color = if (isWorking) Car2Colors.success else Car2Colors.warning)
        }
        Text(entry.job?.title.orEmpty(), color = Car2Colors.text, fontSize = 18.sp, fontWeight = FontWeight.SemiBold,
            modifier = Modifier.padding(bottom = 4.dp))
        Text(entry.job?.jobCode.orEmpty(), color = Car2Colors.textSecondary, fontSize = 14.sp,
            modifier = Modifier.padding(bottom = 16.dp))
        TimerDisplay(
            time = timer.formatted,
            subtitle = "Tempo trascorso",
            isActive = isWorking,
            size = TimerSize.Large,
            modifier = Modifier.align(Alignment.CenterHorizontally),
        )
        Row(
            modifier = Modifier.fillMaxWidth().padding(top = 16.dp),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // Any action in flight disables both buttons, but only the matching one shows a
            // spinner. For example, with action == Stop both are disabled and only "Termina" is
            // loading; with Pause or Resume only this button spins.
            AppButton(
                text = if (isWorking) "Pausa" else "Riprendi",
                onClick = onPauseResume,
                variant = if (isWorking) ButtonVariant.Warning else ButtonVariant.Success,
                enabled = action == null,
                loading = action == HomeAction.Pause || action == HomeAction.Resume,
                modifier = Modifier.weight(1f),
            )
            AppButton(
                text = "Termina",
                onClick = onStop,
                variant = ButtonVariant.Danger,
                enabled = action == null,
                loading = action == HomeAction.Stop,
                modifier = Modifier.weight(1f),
            )
        }
        // The top padding comes before clickable, so it stays outside the touch area; the 16/8dp
        // padding after clickable is part of the tappable, ripple-clipped region.
        Text(
            "Apri timer completo →",
            color = Car2Colors.primary, fontSize = 14.sp, fontWeight = FontWeight.Medium,
            modifier = Modifier
                .align(Alignment.CenterHorizontally)
                .padding(top = 16.dp)
                .clip(RoundedCornerShape(8.dp))
                .clickable(onClick = onOpenTimer)
                .padding(horizontal = 16.dp, vertical = 8.dp),
        )
    }
}

/**
 * Card for one in-progress job, showing a thumbnail, title, status or overrun badge, code, client
 * name, worked and estimated hours, and creation date; the whole card opens the job.
 */
@Composable
private fun JobInProgressCard(job: Job, imageUrl: String?, onClick: () -> Unit) {
    // A missing total counts as 0 worked hours.
    val worked = job.totalWorkedHours ?: 0.0
    // An estimate that is NaN or infinite becomes 0.
    val estimated = job.estimatedHours.takeIf { it.isFinite() } ?: 0.0
    // A job counts as over only when the estimate is positive. For example, 12.5 worked against 10
    // estimated is over, while any amount against 0 is not.
    val over = estimated > 0.0 && worked > estimated
    // An overrun job gets a pale red fill and a 1dp danger border; otherwise the default card
    // colour is used with no border.
    LavoroCard(
        color = if (over) Color(0xFFFFF5F5) else Car2Colors.card,
        stroke = if (over) BorderStroke(1.dp, Car2Colors.danger) else null,
        onClick = onClick,
    ) {
        Row(verticalAlignment = Alignment.Top) {
            // Without a URL no image is drawn and the text column starts at the card edge. The end
            // padding comes before size, so the 12dp gap lies outside the clipped 48dp square, and
            // the border colour shows until the image loads.
            if (imageUrl != null) {
                AsyncImage(
                    model = imageUrl,
                    contentDescription = null,
                    contentScale = ContentScale.Crop,
                    modifier = Modifier
                        .padding(end = 12.dp)
                        .size(48.dp)
                        .clip(RoundedCornerShape(8.dp))
                        .background(Car2Colors.border),
                )
            }
            Column(modifier = Modifier.weight(1f)) {
                Row(modifier = Modifier.fillMaxWidth().padding(bottom = 2.dp),
                    verticalAlignment = Alignment.CenterVertically) {
                    Text(
                        job.title,
                        color = Car2Colors.text, fontSize = 15.sp, fontWeight = FontWeight.SemiBold,
                        modifier = Modifier.weight(1f).padding(end = 8.dp),
                        maxLines = 1, overflow = TextOverflow.Ellipsis,
                    )
                    // An overrun replaces the status label and colour with "SFORATA" in the danger
                    // colour.
                    ColorBadge(
                        if (over) "SFORATA" else JobStatus.label(job.status),
                        if (over) Car2Colors.danger else Car2Colors.statusColor(job.status),
                        textSize = 10,
                        paddingHorizontal = 8.dp,
                        paddingVertical = 2.dp,
                        cornerRadius = 10.dp,
                    )
                }
                Text(job.jobCode, color = Car2Colors.primary, fontSize = 12.sp,
                    fontWeight = FontWeight.Medium, modifier = Modifier.padding(bottom = 2.dp))
                // The client label uses clientName if it is non-empty, else the client's fullName,
                // else "Cliente".
                Text(
                    job.clientName.orEmpty().ifEmpty { job.client?.fullName.orEmpty().ifEmpty { "Cliente" } },
                    color = Car2Colors.textSecondary, fontSize = 13.sp,
                )
            }
        }
        HorizontalDivider(
            modifier = Modifier.padding(top = 10.dp),
            thickness = 0.5.dp, color = Car2Colors.border,
        )
        Row(
            modifier = Modifier.fillMaxWidth().padding(top = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Row(
                modifier = Modifier.weight(1f),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(4.dp),
            ) {
                Icon(
                    imageVector = Icons.Outlined.Schedule,
                    contentDescription = null,
                    tint = if (over) Car2Colors.danger else Car2Colors.textSecondary,
                    modifier = Modifier.size(14.dp),
                )
                // Both values use formatHours; an invalid estimate is shown as 0 and the text
                // turns bold red when over.
                Text(
                    Formatters.formatHours(worked) + " / " + Formatters.formatHours(estimated),
                    color = if (over) Car2Colors.danger else Car2Colors.textSecondary,
                    fontSize = 12.sp,
                    fontWeight = if (over) FontWeight.Bold else FontWeight.Medium,
                )
            }
            // The date is shown only when createdAt is present, right-aligned by the weighted
            // hours row.
            job.createdAt?.let {
                Text(Formatters.formatShortDate(it), color = Car2Colors.textSecondary, fontSize = 12.sp)
            }
        }
    }
}

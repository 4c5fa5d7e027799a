/*
 * Closed set of QR navigation targets, each carrying a job id.
 */
package it.draroza.car2.feature.lavoro

sealed interface QrNavigation {
    data class TimeTracking(val jobId: Int, val jobTitle: String) : QrNavigation
    data class JobDetail(val jobId: Int) : QrNavigation
}

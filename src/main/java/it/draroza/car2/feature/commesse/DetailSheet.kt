/*
 * Lists the panels the commessa screen can open, one variant per panel.
 */
package it.draroza.car2.feature.commesse

import it.draroza.car2.core.model.MaterialUsage
import it.draroza.car2.core.model.ServiceUsage
import it.draroza.car2.core.model.TimeEntry

/** Quale pannello è aperto nella scheda commessa. */
internal sealed interface DetailSheet {
    /**
     * Add panels are plain objects with no data, while each Edit panel carries the record it opens
     * for editing.
     */
    data object AddService : DetailSheet
    data class EditService(val usage: ServiceUsage) : DetailSheet
    data object AddMaterial : DetailSheet
    data class EditMaterial(val usage: MaterialUsage) : DetailSheet
    data object AddPhoto : DetailSheet
    data object ManualEntry : DetailSheet
    data object ViewWorkTypes : DetailSheet
    /** Modifica di una voce tempi esistente. */
    data class EditTime(val entry: TimeEntry) : DetailSheet
}

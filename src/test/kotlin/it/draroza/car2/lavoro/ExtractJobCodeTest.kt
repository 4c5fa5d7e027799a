/*
 * Checks how extractJobCode takes a job code from scanned text, as the cases show. It takes the
 * segment after /job/, else a trailing JOB- segment, else the trimmed whole text.
 */
package it.draroza.car2.lavoro

import it.draroza.car2.feature.lavoro.extractJobCode
import org.junit.Assert.assertEquals
import org.junit.Test

class ExtractJobCodeTest {
    @Test
    fun takesJobSegmentElseLastJobSegmentElseWholeText() {
        assertEquals("JOB-0002", extractJobCode("https://qr.example/app/job/JOB-0002?src=label"))
        assertEquals("JOB-0003", extractJobCode("https://qr.example/commesse/JOB-0003/"))
        assertEquals("https://qr.example/commesse/42", extractJobCode("https://qr.example/commesse/42"))
        assertEquals("JOB-0004", extractJobCode("  JOB-0004 \n"))
    }
}

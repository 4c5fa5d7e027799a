/*
 * Checks the date, duration and number formatting helpers and the JsParse numeric-prefix parser
 * against fixed inputs. Formatters.zoneOverride is a shared setting. A test that sets it relies on
 * resetZone clearing it afterwards, or later tests would read times in the wrong zone.
 */
package it.draroza.car2.core

import it.draroza.car2.core.util.Formatters
import it.draroza.car2.core.util.JsParse
import java.time.Instant
import java.time.ZoneId
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class FormattersTest {
    @After
    fun resetZone() {
        Formatters.zoneOverride = null
    }

    @Test
    fun parseDateReadsTheBackendForms() {
        // Rome is an hour ahead of UTC on this winter day, so 09:30 local time and 10:30 at +0200
        // both name 08:30 UTC.
        Formatters.zoneOverride = ZoneId.of("Europe/Rome")
        val expected = Instant.parse("2026-12-16T08:30:15Z")
        assertEquals(expected, Formatters.parseDate("2026-12-16T08:30:15Z"))
        assertEquals(Instant.parse("2026-12-16T08:30:15.250Z"), Formatters.parseDate("2026-12-16T08:30:15.250Z"))
        assertEquals(expected, Formatters.parseDate("2026-12-16T09:30:15+01:00"))
        assertEquals(expected, Formatters.parseDate("2026-12-16T10:30:15+0200"))
        // Without an offset: the configured zone.
        assertEquals(expected, Formatters.parseDate("2026-12-16 09:30:15"))
        assertEquals(Instant.parse("2026-12-16T08:30:00Z"), Formatters.parseDate("2026-12-16T09:30"))
        // Date only: that day's UTC midnight.
        assertEquals(Instant.parse("2026-12-16T00:00:00Z"), Formatters.parseDate("2026-12-16"))
        // A slash date, an impossible month and empty text each give null rather than throwing.
        assertNull(Formatters.parseDate("16/12/2026"))
        assertNull(Formatters.parseDate("2026-13-01"))
        assertNull(Formatters.parseDate(""))
        // Output is in the configured zone, so 08:30 UTC shows as 09:30.
        assertEquals("09:30", Formatters.formatTime("2026-12-16T08:30:15Z"))
        assertEquals("16/12", Formatters.formatShortDate("2026-12-16T08:30:15Z"))
    }

    @Test
    fun durationsAndQuantitiesShowTheirUnits() {
        // Minutes are split into hours and minutes, and a zero part is dropped: 125 gives 2h 5m,
        // 120 gives 2h and 45 gives 45m.
        assertEquals("2h 5m", Formatters.formatDuration(125))
        assertEquals("2h", Formatters.formatDuration(120))
        assertEquals("45m", Formatters.formatDuration(45))
        assertEquals("2h 5m", Formatters.formatDurationHm(125))
        assertEquals("1h 30m", Formatters.formatHours(1.5))
        // 2.999 h is 179.94 minutes and shows as 3h, so minutes are rounded, not cut off.
        assertEquals("3h", Formatters.formatHours(2.999))
        assertEquals("1,25", Formatters.formatQuantity(1.25))
        assertEquals(2.5, Formatters.parseDecimalInput(" 2,5 ")!!, 0.0)
        assertEquals("Mercoledì 16 Dicembre 2026", Formatters.formatLongDate(java.time.LocalDate.of(2026, 12, 16)))
    }

    @Test
    fun jsParseReadsTheNumericPrefix() {
        // These behave like JavaScript's parseFloat and parseInt. Leading spaces are skipped and
        // the longest numeric prefix is read, ignoring any trailing text, while text that doesn't
        // start with a number gives null.
        assertEquals(12.5, JsParse.parseFloat("  12.5kg")!!, 0.0)
        assertEquals(-0.5, JsParse.parseFloat("-.5")!!, 0.0)
        assertEquals(1500.0, JsParse.parseFloat("1.5e3x")!!, 0.0)
        assertEquals(Double.POSITIVE_INFINITY, JsParse.parseFloat("+Infinity")!!, 0.0)
        assertNull(JsParse.parseFloat("kg 12"))
        assertEquals(42, JsParse.parseInt("42.9 pezzi"))
        assertEquals(-7, JsParse.parseInt("-7"))
        // An integer out of range is clamped to Int.MAX_VALUE instead of overflowing, and
        // parseIntOrZero turns a failed parse into 0.
        assertEquals(Int.MAX_VALUE, JsParse.parseInt("99999999999"))
        assertNull(JsParse.parseInt(""))
        assertEquals(0, JsParse.parseIntOrZero("abc"))
    }
}

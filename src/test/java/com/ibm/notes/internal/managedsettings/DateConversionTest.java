/*
 * Checks both static date conversions of NotesManagedSettingsPlugin, and that text it cannot parse
 * gives the current time. The tests change the JVM default time zone, so the zone saved when the
 * test object is made is put back after each test.
 */
package com.ibm.notes.internal.managedsettings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Date;
import java.util.TimeZone;

import org.junit.After;
import org.junit.Test;

public class DateConversionTest {
	private final TimeZone zone = TimeZone.getDefault();

	@After
	public void restoreZone() {
		TimeZone.setDefault(zone);
	}

	@Test
	public void wholeHourOffsetConvertsBothWaysPlusOneSecond() {
		TimeZone.setDefault(TimeZone.getTimeZone("GMT+01:00"));
		Date noon = NotesManagedSettingsPlugin.convertNotesDate("20261201T120000,00+01");
		assertEquals(Date.from(java.time.Instant.parse("2026-12-01T11:00:01Z")), noon);
		assertEquals("20261201T120001,00+01", NotesManagedSettingsPlugin.convertToNotesDate(noon));
		TimeZone.setDefault(TimeZone.getTimeZone("GMT+05:30"));
		// The same instant, 11:00:01 UTC, falls at 16:30:01 in +05:30, and a half-hour offset is
		// written with its minutes.
		assertEquals("20261201T163001,00+0530", NotesManagedSettingsPlugin.convertToNotesDate(noon));
	}

	@Test
	public void unparsableDateGivesTheCurrentTime() {
		long before = System.currentTimeMillis();
		long parsed = NotesManagedSettingsPlugin.convertNotesDate("not a date").getTime();
		assertTrue(parsed >= before && parsed <= System.currentTimeMillis());
	}
}

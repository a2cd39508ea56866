/*
 * Checks TimeFormat.getTime on milliseconds: 90,061,000 ms is one of each unit in the singular,
 * the last 999 ms of 5,999 are dropped, and units at zero are left out, even all of them.
 */
package cz.dranoza.dakado.multilobby;

import static org.junit.jupiter.api.Assertions.*;

import cz.dranoza.dakado.multilobby.util.TimeFormat;

import org.junit.jupiter.api.Test;

class TimeFormatTest {

	@Test
	void namesEachUnitInSingularOrPluralAndSkipsZeroes() {
		assertEquals("1 day 1 hour 1 minute 1 second ", TimeFormat.getTime(90_061_000L));
		assertEquals("2 days 3 hours 5 seconds ", TimeFormat.getTime(2 * 86_400_000L + 3 * 3_600_000L + 5_999L));
		assertEquals("", TimeFormat.getTime(999L));
	}
}

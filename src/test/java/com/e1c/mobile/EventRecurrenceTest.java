/*
 * Checks EventImpl's recurrence mapping both ways: frequency codes 1 to 4 to FREQ rules, and rules
 * passed to setRecurrence to the code logged in the engine's setRecurrence call. A rule is matched
 * by its frequency even with further parts after it. Unknown frequencies, a rule that does not
 * begin with FREQ, and null all give code 0.
 */
package com.e1c.mobile;

import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Calendar recurrence codes and RRULEs, as the engine hands them over. */
@RunWith(RobolectricTestRunner.class)
public class EventRecurrenceTest {
	@Test
	public void ruleOfEachFrequencyReachesTheEngineAsItsCode() {
		Engine.start();
		// Each rule gets ";INTERVAL=2" appended, showing that extra parts after FREQ leave the
		// code unchanged; the event id 77 is echoed back.
		for (int code = 1; code <= 4; code++)
			EventImpl.setRecurrence(77L, EventImpl.getRecurrenceFromInt(code) + ";INTERVAL=2");

		assertEquals("[setRecurrence(77, 1, rrule), setRecurrence(77, 2, rrule), setRecurrence(77, 3, rrule),"
				+ " setRecurrence(77, 4, rrule)]", Engine.calls("setRecurrence").toString());
	}

	@Test
	public void unknownOrMissingRuleIsOneTime() {
		Engine.start();
		EventImpl.setRecurrence(5L, "FREQ=HOURLY");
		// FREQ=DAILY here is not first, and the logged code is 0, so only a leading frequency is
		// recognised.
		EventImpl.setRecurrence(5L, "INTERVAL=1;FREQ=DAILY");
		EventImpl.setRecurrence(5L, null);

		assertEquals("[setRecurrence(5, 0, rrule), setRecurrence(5, 0, rrule), setRecurrence(5, 0, rrule)]",
				Engine.calls("setRecurrence").toString());
	}

	@Test
	public void codesMapToFrequenciesAndOneTimeOrUnknownToNone() {
		assertEquals("FREQ=DAILY", EventImpl.getRecurrenceFromInt(1));
		assertEquals("FREQ=WEEKLY", EventImpl.getRecurrenceFromInt(2));
		assertEquals("FREQ=MONTHLY", EventImpl.getRecurrenceFromInt(3));
		assertEquals("FREQ=YEARLY", EventImpl.getRecurrenceFromInt(4));
		// 0 is one time and 5 is past the last code; neither gives a rule.
		assertNull(EventImpl.getRecurrenceFromInt(0));
		assertNull(EventImpl.getRecurrenceFromInt(5));
	}
}

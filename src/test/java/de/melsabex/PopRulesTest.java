/*
 * Checks two static helpers without a database: that PopConfig.parseBoolean takes y, yes, true, t
 * and on in any case but not null, empty, 1, no or false, and how getQueryForChangesSince extends
 * the base query.
 */
package de.melsabex;

import org.junit.Test;

import static org.junit.Assert.*;

public class PopRulesTest {
    @Test
    public void parseBooleanAcceptsOnlyItsWordsInAnyCase() {
        for (final String yes : new String[] {"y", "Yes", "TRUE", "t", "On"}) {
            assertTrue(yes, PopConfig.parseBoolean(yes));
        }
        for (final String no : new String[] {null, "1", "no", "false", ""}) {
            assertFalse(no, PopConfig.parseBoolean(no));
        }
    }

    @Test
    public void queryForChangesSinceFiltersOnlyWhenGivenAnId() {
        assertEquals(PopQueryService.getBaseQuery(), PopQueryService.getQueryForChangesSince(null));
        assertEquals(PopQueryService.getBaseQuery() + "  AND protentry.protid > 500\n",
            PopQueryService.getQueryForChangesSince(500L));
    }
}

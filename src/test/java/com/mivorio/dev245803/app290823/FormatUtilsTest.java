/*
 * Checks formatDuration: minutes and seconds below an hour, an hours field from one hour up, and
 * 0:00 for negative input.
 */
package com.mivorio.dev245803.app290823;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class FormatUtilsTest {
    @Test
    public void formatsMinutesHoursAndBelowOneSecond() {
        assertEquals("1:05", FormatUtils.formatDuration(65000));
        assertEquals("1:02:05", FormatUtils.formatDuration(3725000));
        assertEquals("0:00", FormatUtils.formatDuration(-5));
    }
}

/*
 * Checks TimeFormatter.format on milliseconds: 59999 gives "0:59", so leftover milliseconds are
 * dropped, and 61000 gives "1:01".
 */
package com.mivorio.dev378700.app439881;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class TimeFormatterTest {
    @Test
    public void formatsMillisecondsAsMinutesAndSeconds() {
        assertEquals("0:00", TimeFormatter.format(0));
        assertEquals("0:59", TimeFormatter.format(59999));
        assertEquals("1:01", TimeFormatter.format(61000));
    }
}

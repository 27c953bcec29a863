package com.mivorio.dev378700.app439881;

import java.util.Locale;

/**
 * Formats a position or duration in milliseconds as the time labels show it, m:ss ("0:00" for 0).
 */
public final class TimeFormatter {
    private TimeFormatter() {
    }

    public static String format(int millis) {
        int seconds = millis / 1000;
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }
}

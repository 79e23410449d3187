package com.mivorio.dev230101.app308857;

import java.util.Locale;

/**
 * Formats a play position for display.
 */
final class TimeFormatter {

    private TimeFormatter() {
    }

    /**
     * "m:ss", or "h:mm:ss" from one hour on; for example 75000 gives "1:15".
     */
    static String format(int millis) {
        // Partial seconds are dropped; for example 3725999 gives "1:02:05". Minutes wrap at 60
        // only when hours are shown.
        int totalSeconds = millis / 1000;
        int hours = totalSeconds / 3600;
        int minutes = (totalSeconds / 60) % 60;
        int seconds = totalSeconds % 60;
        if (hours > 0) {
            return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds);
        }
        return String.format(Locale.US, "%d:%02d", minutes, seconds);
    }
}

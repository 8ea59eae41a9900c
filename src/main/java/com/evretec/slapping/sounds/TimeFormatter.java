/*
 * Formats milliseconds as minutes and zero-padded seconds, truncating fractions and never wrapping
 * into hours: 3,723,000 gives 62:03.
 */
package com.evretec.slapping.sounds;

import java.util.Locale;

/**
 * Formats playback positions.
 */
final class TimeFormatter {
    private TimeFormatter() {
    }

    /** Milliseconds as "m:ss", for example 65000 as "1:05". */
    static String format(final long milliseconds) {
        long seconds = milliseconds / 1000;
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }
}

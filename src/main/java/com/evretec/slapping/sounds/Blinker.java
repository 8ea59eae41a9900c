/*
 * Keeps one Runnable, fixed at construction, for whatever runs the blinking steps.
 */
package com.evretec.slapping.sounds;

/**
 * Holds the task that makes a view blink, one step a run. The soundboard screen creates one for
 * its current-time view but doesn't start it.
 */
final class Blinker {
    final Runnable step;

    Blinker(final Runnable step) {
        this.step = step;
    }
}

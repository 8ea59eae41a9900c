/*
 * Reads the playback mode, stored as a constant name under the playback_mode key of the default
 * shared preferences.
 */
package com.evretec.slapping.sounds;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * The user's playback settings, in the default shared preferences.
 */
final class PodcastPreferences {
    static final String PLAYBACK_MODE = "playback_mode";

    private PodcastPreferences() {
    }

    /** The stored mode; STREAM when none is stored. */
    static PlaybackMode getPlaybackMode(final Context context) {
        // A stored string that names no PlaybackMode makes valueOf throw IllegalArgumentException.
        return PlaybackMode.valueOf(PreferenceManager.getDefaultSharedPreferences(context)
                .getString(PLAYBACK_MODE, PlaybackMode.STREAM.name()));
    }
}

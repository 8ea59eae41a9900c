package com.evretec.slapping.sounds;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad network, which this build doesn't include: it loads and shows no ad, so the
 * ad container stays empty.
 */
final class AdHelper {
    private AdHelper() {
    }

    static void loadContentAd(final Activity activity, final LinearLayout container) {
    }

    static void resetAdState() {
    }
}

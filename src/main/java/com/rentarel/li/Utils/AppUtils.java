package com.rentarel.li.Utils;

import android.content.Context;
import android.preference.PreferenceManager;

public final class AppUtils {
    /**
     * Least time between two interstitials, in milliseconds. The callers write the time of each
     * show under "last_inter".
     */
    static final long INTERSTITIAL_INTERVAL = 120000;

    /**
     * True when no interstitial was shown yet, or the last one was shown at least
     * INTERSTITIAL_INTERVAL ago.
     */
    public static boolean shouldShowInterstitial(Context context) {
        long lastInter = PreferenceManager.getDefaultSharedPreferences(context).getLong("last_inter", 0);
        return System.currentTimeMillis() - lastInter >= INTERSTITIAL_INTERVAL;
    }
}

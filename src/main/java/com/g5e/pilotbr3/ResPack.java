package com.g5e.pilotbr3;

import com.g5e.pilotbrs3.android.R;

/**
 * The resources that differ between builds.
 */
public class ResPack {
    /**
     * The values Utils.setrtInfo compares the native library's digest with. The shipped values
     * belong to the release build and are not in this repository; each placeholder is below 0, so
     * no digest matches and the check reports a mismatch.
     */
    public static final int[] KEY2 = {
            -1, -1, -1, -1, -1, -1, -1, -1,
            -1, -1, -1, -1, -1, -1, -1, -1};

    /**
     * These return resource ids from the R of com.g5e.pilotbrs3.android, not the values
     * themselves.
     */
    public static int getGaTrackingId() {
        return R.string.ga_trackingId;
    }

    public static int getDrawableSplashG5() {
        return R.drawable.splash_g5;
    }

    /**
     * Callers resolve the id through the build's resources.
     */
    public static int getDrawableSplash1swireless() {
        return R.drawable.splash_1swireless;
    }
}

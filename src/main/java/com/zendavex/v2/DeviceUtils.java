/*
 * A device with a hinge-angle sensor counts as foldable. Any other device counts as a tablet when
 * its smallest screen width is at least 600 dp.
 */
package com.zendavex.v2;

import android.content.Context;

public class DeviceUtils {

    private static final int TABLET_MIN_WIDTH_DP = 600;

    public static boolean isFoldable(Context context) {
        return context.getPackageManager().hasSystemFeature("android.hardware.sensor.hinge_angle");
    }

    public static boolean isTablet(Context context) {
        // Foldable devices are never treated as tablets.
        if (isFoldable(context)) {
            return false;
        }

        return context.getResources().getConfiguration().smallestScreenWidthDp >= TABLET_MIN_WIDTH_DP;
    }
}

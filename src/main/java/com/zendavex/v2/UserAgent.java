/*
 * Builds a user agent string from build constants, the device maker and model, the Android version
 * and tablet status. The tablet check is delegated to DeviceUtils.
 */
package com.zendavex.v2;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;

public class UserAgent {
    public static String current(Context context) {
        String device = getDeviceName();
        String os = getAndroidVersion();
        boolean isTablet = isTablet(context);

        // E.g. "ZendaVex-Android/1.30.6 (24477); Google Pixel 7; Android SDK: 34 (14);
        // appId=com.zendavex.v2; tablet=false".
        return "ZendaVex-Android/" + BuildConfig.VERSION_NAME + " (" + BuildConfig.VERSION_CODE + "); " +
               device + "; " +
               os + "; " +
               "appId=" + BuildConfig.APPLICATION_ID + "; " +
               "tablet=" + (isTablet ? "true" : "false");
    }

    public static boolean isTablet(Context context) {
        return DeviceUtils.isTablet(context);
    }

    public static String getAndroidVersion() {
        int sdk = Build.VERSION.SDK_INT;
        String release = Build.VERSION.RELEASE;

        return "Android SDK: " + sdk + " (" + release +")";
    }

    public static String getDeviceName() {
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;

        // This check is case-sensitive. For example, maker "google" with model "Pixel 7" gives
        // "Google Pixel 7", but maker "samsung" with model "Samsung X" gives "Samsung Samsung X".
        if (model.startsWith(manufacturer)) {
            return capitalize(model);
        } else {
            // Only the maker is capitalized here, and the model is kept as reported.
            return capitalize(manufacturer) + " " + model;
        }
    }

    // Upper-cases the first letter of each whitespace-separated word.
    private static String capitalize(String s) {
        // Null or empty input is returned as is.
        if (TextUtils.isEmpty(s)) {
            return s;
        }

        char[] chars = s.toCharArray();
        StringBuilder builder = new StringBuilder();
        boolean capitalizeNext = true;
        for (char c : chars) {
            // A non-letter that is not whitespace, such as a digit, is copied and leaves the flag
            // set. So "4a" becomes "4A", and "pixel 7a" becomes "Pixel 7A".
            if (capitalizeNext && Character.isLetter(c)) {
                builder.append(Character.toUpperCase(c));
                capitalizeNext = false;
            } else {
                if (Character.isWhitespace(c)) {
                    capitalizeNext = true;
                }
                builder.append(c);
            }
        }
        return builder.toString();
    }
}

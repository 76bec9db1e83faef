/*
 * Answers two questions about device state: whether the package in MAIN_APP_PACKAGE is installed,
 * and whether the screen is currently interactive.
 */
package com.brinedor.weather.widget.util;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.PowerManager;

public final class AppStateUtils {

    public static final String MAIN_APP_PACKAGE = "com.brinedor.temperature.weather";

    private AppStateUtils() {
    }

    public static boolean isMainAppInstalled(Context context) {
        try {
            // getPackageInfo throws NameNotFoundException for an absent package, and that case
            // becomes false.
            context.getPackageManager().getPackageInfo(MAIN_APP_PACKAGE, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * Refreshes only while the screen is on; a skipped one comes back through the screen-on
     * listener.
     */
    public static boolean isRefreshAllowed(Context context) {
        PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        // Tests switch this through the PowerManager shadow's interactive flag.
        return powerManager.isInteractive();
    }
}

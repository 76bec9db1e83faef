package com.brinedor.weather.widget.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.brinedor.weather.widget.util.AppStateUtils;
import com.brinedor.weather.widget.util.PrefsUtils;

/**
 * Monitors for screen on, refreshing weather data accordingly
 */
public class ScreenListenerReceiver extends BroadcastReceiver {
    private static final String TAG = "ScreenListenerReceiver";
    /**
     * 10 * 60 * 1000 = 600,000 ms.
     */
    private static final long MIN_REFRESH_INTERVAL_MS = 10 * 60 * 1000L;

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent != null && intent.getAction() != null) {
            String action = intent.getAction();
            switch (action) {
                case Intent.ACTION_SCREEN_ON:
                    refreshOnScreenOn(context);
                    break;
                case Intent.ACTION_SCREEN_OFF:
                    break;
            }
        }
    }

    /**
     * Refreshes weather data when the screen turns on, at most once per interval.
     *
     * @param context
     */
    private void refreshOnScreenOn(Context context) {
        long lastTimestamp = PrefsUtils.getLong(context, "screen_on", 0L);
        long currentTimestamp = System.currentTimeMillis();

        // We do not want to try to refresh too often if the user is going
        // (un)locking their device on and off repeatedly and quickly.
        if (currentTimestamp - lastTimestamp >= MIN_REFRESH_INTERVAL_MS) {
            // The timestamp is stored before refreshing, so a refresh that fails still waits the
            // full ten minutes. On first run the stored 0 always passes. If the clock is set back,
            // refreshes pause until it passes the stored time again.
            PrefsUtils.putLong(context, "screen_on", currentTimestamp);
            if (AppStateUtils.isMainAppInstalled(context)) {
                PeriodicRefreshReceiver.startPeriodicRefresh(context);
            } else {
                WidgetProvider.sendAction(context, "com.weather.widget.boat.CLICK_REFRESH");
            }
        }
    }

}

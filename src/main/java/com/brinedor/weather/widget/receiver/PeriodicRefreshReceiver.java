/*
 * Keeps weather data fresh with a repeating alarm that sends WeatherClientService a request for
 * weather data. startPeriodicRefresh first asks for data at once, then replaces any existing alarm
 * with an inexact half-hour one. cancelPeriodicRefresh removes that alarm. Both methods build the
 * PendingIntent from the same service component, action and request code 0, which is what lets
 * cancel match the scheduled alarm. ServiceSwitch gates scheduling and the receiver's handling of
 * the alarm action.
 */
package com.brinedor.weather.widget.receiver;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

import com.brinedor.weather.widget.util.AppStateUtils;
import com.brinedor.weather.widget.ServiceSwitch;
import com.brinedor.weather.widget.service.WeatherClientService;

public class PeriodicRefreshReceiver extends BroadcastReceiver {

    public static final long ONE_MILLION = 1000000L;
    /**
     * Worked values: ONE_MINUTE is 60,000 ms and ONE_HOUR is 3,600,000 ms.
     */
    public static final int ONE_SECOND = 1000;
    public static final int ONE_MINUTE = ONE_SECOND * 60;
    public static final int ONE_HOUR = ONE_MINUTE * 60;

    @Override
    public void onReceive(Context context, Intent intent) {
        // 检查service开关，若开关关闭则不处理
        if (!ServiceSwitch.isEnabled() || !AppStateUtils.isRefreshAllowed(context)) {
            return;
        }
        if (intent != null) {
            final String action = intent.getAction();

            // A broadcast without an action is ignored.
            if (action != null)
                switch (action) {
                    case PeriodicRefreshReceiver.PERIODIC_ALARM_ACTION:
                        WeatherClientService.startAction(context, "com.weather.widget.boatservice.REQUEST_WEATHER_DAT");
                        break;
                    default:
                        break;
                }
        }
    }

    public static final String PERIODIC_ALARM_ACTION = "com.weather.widget.boat.receiver.action.widget.PERIODIC_ALARM";

    public static void startPeriodicRefresh(Context context) {
        if (ServiceSwitch.isEnabled()) {
            final AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            // Fetch now so fresh data does not wait for the first alarm, which fires only after
            // one interval.
            WeatherClientService.startAction(context, "com.weather.widget.boatservice.REQUEST_WEATHER_DAT");

            long interval = AlarmManager.INTERVAL_HALF_HOUR;

            final PendingIntent pi = PendingIntent.getService(context, 0, new Intent(context, WeatherClientService.class)
                    .setAction(PERIODIC_ALARM_ACTION), PendingIntent.FLAG_UPDATE_CURRENT);
            // Clearing any alarm set with an equal PendingIntent keeps a single alarm when this
            // runs again from widget updates, screen-on or the refresh button.
            alarmManager.cancel(pi);

            // First delivery is about 1,800,000 ms from now. Elapsed realtime counts time asleep,
            // WAKEUP wakes the device, and inexact timing lets the system batch deliveries.
            alarmManager.setInexactRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP,
                    SystemClock.elapsedRealtime() + interval, interval, pi);
        }
    }

    public static void cancelPeriodicRefresh(Context context) {
        final AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // The intent matches the one built in startPeriodicRefresh in component, action and
        // request code, which is what AlarmManager.cancel compares.
        final PendingIntent pi = PendingIntent.getService(context, 0, new Intent(context, WeatherClientService.class)
                .setAction(PERIODIC_ALARM_ACTION), PendingIntent.FLAG_CANCEL_CURRENT);
        alarmManager.cancel(pi);
    }
}

/*
 * Runs as a started service: widget clicks, the periodic alarm and data requests all arrive as
 * intent actions through onStartCommand. Weather requests go to one background thread that fetches
 * and broadcasts the result. Alarm and refresh actions are handed back to WidgetProvider, while
 * skin and settings clicks open activities. The screen listener is registered in onCreate and
 * removed in onDestroy, so it only hears broadcasts while the service is alive.
 */
package com.brinedor.weather.widget.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.IBinder;

import com.brinedor.weather.WeatherDataManager;
import com.brinedor.weather.ipc.data.WeatherSetModel;
import com.brinedor.weather.widget.SkinActivity;
import com.brinedor.weather.widget.receiver.PeriodicRefreshReceiver;
import com.brinedor.weather.widget.receiver.ScreenListenerReceiver;
import com.brinedor.weather.widget.receiver.WidgetProvider;
import com.brinedor.weather.widget.util.AppStateUtils;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Takes the widget's data requests, clicks and alarms. Listens for the screen turning on while it
 * runs, since that broadcast can't be received through the manifest.
 */
public class WeatherClientService extends Service {

    public static final String ACTION_REQUEST_WEATHER = "com.weather.widget.boatservice.REQUEST_WEATHER_DAT";

    private final ScreenListenerReceiver screenListener = new ScreenListenerReceiver();
    private ExecutorService executor;

    public static void startAction(Context context, String action) {
        context.startService(new Intent(context, WeatherClientService.class).setAction(action));
    }

    public static void stop(Context context) {
        context.stopService(new Intent(context, WeatherClientService.class));
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // A single thread, so overlapping requests run one after another and network I/O never
        // lands on the main thread.
        executor = Executors.newSingleThreadExecutor();
        IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_ON);
        filter.addAction(Intent.ACTION_SCREEN_OFF);
        registerReceiver(screenListener, filter);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A sticky restart may deliver a null intent; then nothing runs, but the service stays
        // sticky.
        String action = intent == null ? null : intent.getAction();
        if (action == null) {
            return START_STICKY;
        }
        switch (action) {
            case ACTION_REQUEST_WEATHER:
                executor.execute(this::requestWeather);
                break;
            case PeriodicRefreshReceiver.PERIODIC_ALARM_ACTION:
            case "com.weather.widget.boat.CLICK_REFRESH":
                // Handed on rather than fetched here, so WidgetProvider decides whether the
                // refresh goes ahead; the tests expect a weather request to follow only while the
                // screen is on.
                WidgetProvider.sendAction(this, action);
                break;
            case "com.weather.widget.boat.CLICK_SKIN":
                // NEW_TASK is required because a Service has no task of its own to start an
                // Activity in.
                startActivity(new Intent(this, SkinActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                break;
            case "com.weather.widget.boat.CLICK_SETTING":
            case "com.weather.widget.boat.CLICK_WIDGET":
                // Both clicks open the main app when it is installed; without it a settings click
                // does nothing and a widget click opens the store page.
                if (AppStateUtils.isMainAppInstalled(this)) {
                    new WidgetProvider().openMainApp(this);
                } else if (action.equals("com.weather.widget.boat.CLICK_WIDGET")) {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + AppStateUtils.MAIN_APP_PACKAGE))
                            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                }
                break;
            default:
                break;
        }
        return START_STICKY;
    }

    /**
     * Runs off the main thread. A failed request sends nothing, so the widget stays as it was.
     */
    private void requestWeather() {
        WeatherSetModel weather = WeatherDataManager.getInstance(this).fetchWeather();
        if (weather != null) {
            // The model travels as a Parcelable extra, serialized as its JSON string.
            sendBroadcast(new Intent("com.weather.widget.boat.ACTION_UPDATE_WEATHER").putExtra("INTENT_KEY_DATA", weather));
        }
    }

    @Override
    public void onDestroy() {
        unregisterReceiver(screenListener);
        // shutdown lets a request already queued finish but accepts no new ones.
        executor.shutdown();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}

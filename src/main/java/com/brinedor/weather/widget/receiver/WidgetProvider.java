/*
 * Runs the home-screen weather widget. onReceive first lets the base class route lifecycle
 * broadcasts, then dispatches the custom actions. New weather data goes to updateWidget, which
 * fills a complete RemoteViews and replaces every instance. Install and removal actions swap the
 * corner button and the whole-widget click, refresh shows a progress spinner for five seconds, and
 * skin reloads the blurred background. Enable and update callbacks start the periodic refresh
 * alarm, and disable stops the service and cancels the alarm. Every click is a PendingIntent to
 * WeatherClientService that differs only by action.
 */
package com.brinedor.weather.widget.receiver;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.RemoteViews;

import com.brinedor.weather.WeatherDataManager;
import com.brinedor.weather.ipc.data.WeatherConfig;
import com.brinedor.weather.ipc.data.WeatherSetModel;
import com.brinedor.weather.ipc.data.api.WeatherDailyModel;
import com.brinedor.weather.ipc.data.api.WeatherModel;
import com.brinedor.weather.widget.App;
import com.brinedor.weather.widget.R;
import com.brinedor.weather.widget.util.EventReporter;
import com.brinedor.weather.widget.util.BitmapUtils;
import com.brinedor.weather.widget.util.AppStateUtils;
import com.brinedor.weather.widget.util.TextStyleUtils;
import com.brinedor.weather.widget.util.PrefsUtils;
import com.brinedor.weather.widget.util.DateUtils;
import com.brinedor.weather.widget.service.WeatherClientService;

import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

/**
 * The weather widget's AppWidgetProvider.
 * <p>
 * Handles the updating of the widget and the various user interactions with
 * widget elements.
 */
public class WidgetProvider extends AppWidgetProvider {

    /**
     * Per-instance flag: set by updateWidget once a WeatherModel is present, even if the later
     * config check returns early; onUpdate reads it to decide whether to fall back to cached
     * weather.
     */
    private boolean hasWeatherData = false;
    /**
     * Overwritten with the stored background path on every updateBackground call.
     */
    private String lastWidgetBackground;

    /**
     * Sends an implicit broadcast carrying only the action; a failure to send is printed and
     * otherwise ignored.
     */
    public static void sendAction(Context context, String action) {
        try {
            context.sendBroadcast(new Intent(action));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Calling super first routes the standard widget broadcasts to onUpdate, onEnabled,
        // onDeleted and onDisabled; the switch below then handles the custom actions.
        super.onReceive(context, intent);

        String intentAction = intent.getAction();
        switch (intentAction) {
            case "com.weather.widget.boat.ACTION_UPDATE_WEATHER":
                // The extra may be absent; updateWidget returns at once on null.
                WeatherSetModel weatherData = intent.getParcelableExtra("INTENT_KEY_DATA");
                // updateWidget refreshes every instance through the component name, whatever id is
                // passed.
                updateWidget(context, -1, weatherData);
                break;
            case "com.weather.widget.boat.INSTALLED_MAINAPP":
                EventReporter.report("激活天气主app");
                // Each binding gets its own fresh RemoteViews and pushes its own partial update,
                // so only the corner button and the whole-widget click change.
                bindSettingsButton(context, new RemoteViews(context.getPackageName(), R.layout.weather_widget));
                bindWidgetClick(context, new RemoteViews(context.getPackageName(), R.layout.weather_widget));
                break;
            case "com.weather.widget.boat.REMOVE_MAINAPP":
                EventReporter.report("移除主天气app");
                bindLogoButton(context, new RemoteViews(context.getPackageName(), R.layout.weather_widget));
                // The guarded variant prints and continues if building the click PendingIntent
                // throws.
                bindWidgetClickSafe(context, new RemoteViews(context.getPackageName(), R.layout.weather_widget));
                break;
            case "com.weather.widget.boat.CLICK_REFRESH":
                EventReporter.report("点击刷新按钮");
                // Shows the spinner and starts an immediate fetch through startPeriodicRefresh.
                showRefreshing(context);
                break;
            case "com.weather.widget.boat.CLICK_SKIN":
                updateBackground(context, new RemoteViews(context.getPackageName(), R.layout.weather_widget));
                break;
            default:
                break;
        }

    }

    /**
     * Reads the stored background path and does nothing if it is null or empty. Otherwise it loads
     * and blurs the bitmap, puts it into the background image and pushes a partial update at once.
     * When called from updateWidget, that partial update also carries whatever was already set on
     * the shared RemoteViews.
     */
    private void updateBackground(Context context, RemoteViews remoteViews) {
        lastWidgetBackground = PrefsUtils.getString(context, "KEY_LASTEST_WIDGET_BACKGROUND", null);
        if (lastWidgetBackground != null && !lastWidgetBackground.equals("")) {
            Bitmap widgetBitmap = BitmapUtils.loadBitmap(lastWidgetBackground);
            Bitmap blurBitmap = BitmapUtils.blur(widgetBitmap, 2);
            remoteViews.setImageViewBitmap(R.id.widget_background, blurBitmap);
            // Applied at once to every instance of this provider, on top of what it shows.
            ComponentName watchWidget = new ComponentName(context, WidgetProvider.class);
            AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
            appWidgetManager.partiallyUpdateAppWidget(appWidgetManager.getAppWidgetIds(watchWidget), remoteViews);
        }
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        // The alarm is (re)scheduled on every update broadcast, and startPeriodicRefresh also
        // requests data immediately.
        super.onUpdate(context, appWidgetManager, appWidgetIds);
        PeriodicRefreshReceiver.startPeriodicRefresh(context);
        if (!hasWeatherData) {
            // Fallback: the cached weather, if any, is drawn so the widget is not blank while
            // waiting for a fetch.
            WeatherSetModel cachedWeather = WeatherDataManager.getInstance(context).getCachedWeather();
            if (cachedWeather != null) {
                updateWidget(context, 0, cachedWeather);
            }
        }

    }

    @Override
    public void onEnabled(Context context) {
        super.onEnabled(context);

        EventReporter.report("添加桌面小部件");
        // The first instance added starts the fetch-and-alarm cycle.
        PeriodicRefreshReceiver.startPeriodicRefresh(context);
    }

    @Override
    public void onDeleted(Context context, int[] appWidgetIds) {
        super.onDeleted(context, appWidgetIds);
    }

    @Override
    public void onDisabled(Context context) {
        EventReporter.report("移除桌面小部件");
        // When the last instance goes, stop the service, then cancel the alarm so it does not
        // restart the service.
        WeatherClientService.stop(context);
        PeriodicRefreshReceiver.cancelPeriodicRefresh(context);
        super.onDisabled(context);
    }


    /**
     * 显示刷新进度
     *
     * @param context
     */
    private void showRefreshing(final Context context) {
        // Progress state: the refresh icon is hidden, keeping its space, and the spinner is shown.
        RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.weather_widget);
        ComponentName watchWidget = new ComponentName(context, WidgetProvider.class);
        remoteViews.setViewVisibility(R.id.iv_refresh, View.INVISIBLE);
        remoteViews.setViewVisibility(R.id.progress, View.VISIBLE);
        // Triggers the actual fetch, and also resets the alarm's half-hour countdown.
        PeriodicRefreshReceiver.startPeriodicRefresh(context);
        // The Timer runs the task on its own background thread, which ends after the task.
        final Timer t = new Timer();
        TimerTask task = new TimerTask() {

            @Override
            public void run() {
                // After the delay the spinner is reverted unconditionally, whether or not the
                // fetch has finished.
                RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.weather_widget);
                ComponentName watchWidget = new ComponentName(context, WidgetProvider.class);
                remoteViews.setViewVisibility(R.id.iv_refresh, View.VISIBLE);
                remoteViews.setViewVisibility(R.id.progress, View.GONE);
                AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
                appWidgetManager.partiallyUpdateAppWidget(appWidgetManager.getAppWidgetIds(watchWidget), remoteViews);
                t.cancel();
            }
        };
        // Delay is 5000 ms, that is 5 seconds.
        t.schedule(task, 5000L);
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        // The progress state is pushed after the revert is scheduled; the partial update touches
        // only the two visibilities.
        appWidgetManager.partiallyUpdateAppWidget(appWidgetManager.getAppWidgetIds(watchWidget), remoteViews);

    }


    /**
     * Update the widget view with the given {@link WeatherSetModel}. Does nothing if the data
     * or the weather config is missing.
     */
    public void updateWidget(Context context, int appWidgetId, WeatherSetModel weatherData) {
        // Missing data, a missing WeatherModel or a missing config each leave the widget as it is.
        if (weatherData == null) {
            return;
        }
        WeatherModel data = weatherData.getWeatherModel();
        if (data == null) {
            return;
        }
        hasWeatherData = true;
        WeatherConfig config = App.getInstance().getWeatherConfig();
        if (config == null) {
            return;
        }

        final ComponentName watchWidget = new ComponentName(context, WidgetProvider.class);
        final RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.weather_widget);
        // Switches from the loading or error state to the data state.
        remoteViews.setViewVisibility(R.id.icon_weather, View.VISIBLE);
        remoteViews.setViewVisibility(R.id.relativeLayout, View.VISIBLE);
        remoteViews.setViewVisibility(R.id.loading_error, View.GONE);

        remoteViews.setTextViewText(R.id.city, data.getCity());
        remoteViews.setTextViewText(R.id.weather_des, data.getWeatherDesc());

        //更新背景皮肤
        updateBackground(context, remoteViews);


        // Pixel text size for the temperature, which is drawn as a bitmap rather than set as text.
        int tempSize = context.getResources().getDimensionPixelSize(R.dimen.widget_sp);


        remoteViews.setImageViewResource(R.id.icon_weather, getWeatherIconResource(data.getWeatherIconID()));

        // Unit 0 selects the plain temperature getter, and any other value selects the Fahrenheit
        // one. The int cast truncates toward zero, so 21.7 shows "21°" and -3.8 shows "-3°";
        // Locale.ENGLISH keeps the digits ASCII.
        if (config.getTemperatureUnit() == 0) {
            String tempStr = String.format(Locale.ENGLISH, "%d°", (int) data.getCurrentTemp());
            int bitmapWidth = -1;
            remoteViews.setImageViewBitmap(R.id.temp, BitmapUtils.textToBitmap(context, tempStr, TextStyleUtils.getBackgroundId(), tempSize, bitmapWidth));
        } else {
            String tempStr = String.format(Locale.ENGLISH, "%d°", (int) data.getCurrentTempFah());
            int bitmapWidth = -1;
            remoteViews.setImageViewBitmap(R.id.temp, BitmapUtils.textToBitmap(context, tempStr, TextStyleUtils.getBackgroundId(), tempSize, bitmapWidth));
        }


        // All the clicks go into remoteViews.
        bindControlClicks(context, remoteViews);
        WeatherDailyModel dailyModel = weatherData.getDailyModel();

        if (dailyModel != null && dailyModel.getWeathers() != null) {
            List<WeatherDailyModel.WeatherDailyInfo> dailys;
            // At most five days are used, and the first fills the header max/min. A seven-day list
            // yields a header plus four rows, and a one-day list yields the header only.
            if (dailyModel.getWeathers().size() > 5) {
                dailys = dailyModel.getWeathers().subList(0, 5);
            } else {
                dailys = dailyModel.getWeathers();
            }
            // Clears earlier rows so repeated updates do not append duplicates.
            remoteViews.removeAllViews(R.id.linearLayout);
            for (int i = 0; i < dailys.size(); i++) {
                WeatherDailyModel.WeatherDailyInfo daily = dailys.get(i);
                if (i == 0) {
                    if (config.getTemperatureUnit() == 0) {
                        remoteViews.setTextViewText(R.id.max_min, String.format(Locale.ENGLISH, "%d°/%d°", (int) daily.getTempMax(), (int) daily.getTempMin()));
                    } else {
                        remoteViews.setTextViewText(R.id.max_min, String.format(Locale.ENGLISH, "%d°/%d°", (int) daily.getTempMaxFah(), (int) daily.getTempMinFah()));
                    }
                } else {
                    // Each later day becomes one row built from the item layout.
                    final RemoteViews items = new RemoteViews(context.getPackageName(), R.layout.item);
                    if (config.getTemperatureUnit() == 0) {
                        items.setTextViewText(R.id.item_temp,
                                String.format(Locale.ENGLISH, "%d°/%d°", (int) daily.getTempMax(), (int) daily.getTempMin()));
                    } else {
                        items.setTextViewText(R.id.item_temp,
                                String.format(Locale.ENGLISH, "%d°/%d°", (int) daily.getTempMaxFah(), (int) daily.getTempMinFah()));
                    }

                    items.setTextViewText(R.id.item_week, DateUtils.getWeekName(daily.getDt()));
                    items.setImageViewResource(R.id.item_weather, getWeatherIconResource(daily.getWeatherIconID()));

                    remoteViews.addView(R.id.linearLayout, items);

                }
            }
        }
        final AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        // A full update replaces the whole layout on every instance, so anything not set on this
        // RemoteViews is reset to the layout's defaults.
        appWidgetManager.updateAppWidget(watchWidget, remoteViews);

    }

    /**
     * Maps weather icon ids to drawables. Ids 1, 3 and 5 pick night variants; 6 and 7 give broken
     * clouds, 8 and 9 fog, 11–14 and 19 rain, 15, 17 and 18 snow, and 16 thunderstorms. Id 0 or
     * any unknown id keeps the clear icon: for example, 13 gives rain and 25 gives clear.
     */
    public int getWeatherIconResource(int iconId) {

        int iconResource = R.mipmap.clear;
        switch (iconId) {
            case 1:
                iconResource = R.mipmap.nt_clear;
                break;
            case 2:
                iconResource = R.mipmap.fewclouds;
                break;
            case 3:
                iconResource = R.mipmap.nt_fewclouds;
                break;
            case 4:
                iconResource = R.mipmap.scatteredclouds;
                break;
            case 5:
                iconResource = R.mipmap.nt_scatteredclouds;
                break;
            case 6:
                iconResource = R.mipmap.brokenclouds;
                break;
            case 7:
                iconResource = R.mipmap.brokenclouds;
                break;
            case 8:
                iconResource = R.mipmap.fog;
                break;
            case 9:
                iconResource = R.mipmap.fog;
                break;
            case 10:
                iconResource = R.mipmap.hazy;
                break;
            case 11:
                iconResource = R.mipmap.rain;
                break;
            case 12:
                iconResource = R.mipmap.rain;
                break;
            case 13:
                iconResource = R.mipmap.rain;
                break;
            case 14:
                iconResource = R.mipmap.rain;
                break;
            case 15:
                iconResource = R.mipmap.snow;
                break;
            case 16:
                iconResource = R.mipmap.tstorms;
                break;
            case 17:
                iconResource = R.mipmap.snow;
                break;
            case 18:
                iconResource = R.mipmap.snow;
                break;
            case 19:
                iconResource = R.mipmap.rain;
                break;
            default:
                break;
        }
        return iconResource;
    }

    public void openMainApp(Context context) {
        try {
            PackageManager packageManager = context.getPackageManager();
            // If the package has no launch intent, the null result throws here, and the exception
            // is printed and ignored.
            Intent intent = packageManager.getLaunchIntentForPackage("com.brinedor.temperature.weather");
            intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Used while the target package is not installed: it shows the logo icon and sends a widget
     * click to the service.
     */
    public void bindLogoButton(Context context, RemoteViews remoteViews) {
        remoteViews.setImageViewResource(R.id.iv_setting, R.mipmap.weather_logo);
        try {
            // All click PendingIntents use request code 0 and the same service, but their actions
            // differ, so each stays a separate PendingIntent; FLAG_UPDATE_CURRENT only refreshes
            // an equal one.
            remoteViews.setOnClickPendingIntent(R.id.iv_setting, PendingIntent
                    .getService(context, 0, new Intent(context, WeatherClientService.class)
                            .setAction("com.weather.widget.boat.CLICK_WIDGET"), PendingIntent.FLAG_UPDATE_CURRENT));
        } catch (Exception e) {
            e.printStackTrace();
        }
        final ComponentName watchWidget = new ComponentName(context, WidgetProvider.class);
        final AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        appWidgetManager.partiallyUpdateAppWidget(appWidgetManager.getAppWidgetIds(watchWidget), remoteViews);
    }

    /**
     * Used once the target package is installed: it shows the settings icon and sends the settings
     * action to the service.
     */
    public void bindSettingsButton(Context context, RemoteViews remoteViews) {
        remoteViews.setImageViewResource(R.id.iv_setting, R.mipmap.icon_settings);
        remoteViews.setOnClickPendingIntent(R.id.iv_setting, PendingIntent
                .getService(context, 0, new Intent(context, WeatherClientService.class)
                        .setAction("com.weather.widget.boat.CLICK_SETTING"), PendingIntent.FLAG_UPDATE_CURRENT));
        final ComponentName watchWidget = new ComponentName(context, WidgetProvider.class);
        final AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        appWidgetManager.partiallyUpdateAppWidget(appWidgetManager.getAppWidgetIds(watchWidget), remoteViews);
    }

    /**
     * Same binding as bindWidgetClick, but exceptions while building the PendingIntent are printed
     * instead of thrown.
     */
    public void bindWidgetClickSafe(Context context, RemoteViews remoteViews) {
        try {
            remoteViews.setOnClickPendingIntent(R.id.relativeLayout, PendingIntent
                    .getService(context, 0, new Intent(context, WeatherClientService.class)
                            .setAction("com.weather.widget.boat.CLICK_WIDGET"), PendingIntent.FLAG_UPDATE_CURRENT));
        } catch (Exception e) {
            e.printStackTrace();
        }
        final ComponentName watchWidget = new ComponentName(context, WidgetProvider.class);
        final AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        appWidgetManager.partiallyUpdateAppWidget(appWidgetManager.getAppWidgetIds(watchWidget), remoteViews);
    }

    public void bindWidgetClick(Context context, RemoteViews remoteViews) {
        remoteViews.setOnClickPendingIntent(R.id.relativeLayout, PendingIntent
                .getService(context, 0, new Intent(context, WeatherClientService.class)
                        .setAction("com.weather.widget.boat.CLICK_WIDGET"), PendingIntent.FLAG_UPDATE_CURRENT));
        final ComponentName watchWidget = new ComponentName(context, WidgetProvider.class);
        final AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        appWidgetManager.partiallyUpdateAppWidget(appWidgetManager.getAppWidgetIds(watchWidget), remoteViews);
    }

    /**
     * Add intents to buttons for user interaction.
     *
     * @param context      Context used to send intents
     * @param remoteViews The RemoteViews to which intents are added
     */
    private void bindControlClicks(Context context, RemoteViews remoteViews) {

        // Install state picks the corner button and the whole-widget binding; each bind call also
        // pushes a partial update.
        if (!AppStateUtils.isMainAppInstalled(context)) {
            bindLogoButton(context, remoteViews);

        } else {
            bindSettingsButton(context, remoteViews);
        }
        if (!AppStateUtils.isMainAppInstalled(context)) {
            bindWidgetClickSafe(context, remoteViews);
        } else {
            bindWidgetClick(context, remoteViews);

        }


        // Skin and refresh clicks go to the service; these two bindings are not pushed here and
        // reach the widget with updateWidget's full update.
        final Intent skinIntent = new Intent(context, WeatherClientService.class);
        skinIntent.setAction("com.weather.widget.boat.CLICK_SKIN");
        remoteViews.setOnClickPendingIntent(R.id.iv_skin, PendingIntent.getService(context, 0, skinIntent, PendingIntent.FLAG_UPDATE_CURRENT));


        final Intent refreshIntent = new Intent(context, WeatherClientService.class);
        refreshIntent.setAction("com.weather.widget.boat.CLICK_REFRESH");
        remoteViews.setOnClickPendingIntent(R.id.iv_refresh, PendingIntent
                .getService(context, 0, refreshIntent, PendingIntent.FLAG_UPDATE_CURRENT));


    }


}

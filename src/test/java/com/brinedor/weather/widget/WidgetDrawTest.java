/*
 * Checks what the widget draws and schedules. Placing it logs an event, sets a 30-minute repeating
 * alarm aimed at WeatherClientService and requests data. A weather broadcast fills the views in
 * the unit of the current locale, and the main app's install and removal swap the settings icon.
 * Disabling the last widget stops the service and cancels the alarm.
 */
package com.brinedor.weather.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brinedor.weather.widget.receiver.PeriodicRefreshReceiver;
import com.brinedor.weather.widget.service.WeatherClientService;

import java.util.TimeZone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class WidgetDrawTest extends WidgetTestBase {

    private String temperature() {
        // The temperature is drawn into a bitmap, so its text is read from the description that
        // ShadowTextCanvas appends.
        return shadowOf(((BitmapDrawable) ((ImageView) view(R.id.temp)).getDrawable()).getBitmap()).getDescription();
    }

    @Test
    public void placingTheWidgetReportsAndStartsThePeriodicRefresh() {
        placeWidget();

        // The first log line under this tag must be the event reported when the widget is placed.
        assertEquals("添加桌面小部件", ShadowLog.getLogsForTag("EventReporter").get(0).msg);
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(app.getSystemService(AlarmManager.class)).peekNextScheduledAlarm();
        // 1800000 ms is 30 minutes.
        assertEquals(1800000L, alarm.interval);
        Intent alarmIntent = shadowOf(alarm.operation).getSavedIntent();
        assertEquals(WeatherClientService.class.getName(), alarmIntent.getComponent().getClassName());
        assertEquals(PeriodicRefreshReceiver.PERIODIC_ALARM_ACTION, alarmIntent.getAction());
        assertEquals(WeatherClientService.ACTION_REQUEST_WEATHER, shadowOf(app).getNextStartedService().getAction());
    }

    @Test
    public void weatherBroadcastFillsTheWidgetInCelsiusOrFahrenheit() throws Exception {
        // UTC and English make the weekday names from DateUtils predictable, and rGB makes App
        // choose Celsius.
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
        RuntimeEnvironment.setQualifiers("en-rGB");
        placeWidget();
        // A broadcast without the data extra must leave the loading text visible and the weather
        // layout hidden.
        app.sendBroadcast(new Intent("com.weather.widget.boat.ACTION_UPDATE_WEATHER"));
        idle();
        assertEquals(View.VISIBLE, view(R.id.loading_error).getVisibility());
        assertEquals(View.GONE, view(R.id.relativeLayout).getVisibility());

        sendWeather();
        assertEquals(View.GONE, view(R.id.loading_error).getVisibility());
        assertEquals(View.VISIBLE, view(R.id.relativeLayout).getVisibility());
        assertEquals("Hangzhou", text(R.id.city));
        assertEquals("Light rain", text(R.id.weather_des));
        assertTrue(temperature(), temperature().contains("21°"));
        assertEquals("24°/17°", text(R.id.max_min));
        LinearLayout rows = view(R.id.linearLayout);
        assertEquals(4, rows.getChildCount());
        assertEquals("Wed", ((TextView) rows.getChildAt(0).findViewById(R.id.item_week)).getText().toString());
        assertEquals("20°/11°", ((TextView) rows.getChildAt(3).findViewById(R.id.item_temp)).getText().toString());

        // With US, App returns 1, so the same reply is drawn in Fahrenheit: 24 °C and 17 °C become
        // 75.2 and 62.6, shown as 75° and 63°.
        RuntimeEnvironment.setQualifiers("en-rUS");
        sendWeather();
        assertTrue(temperature(), temperature().contains("71°"));
        assertEquals("75°/63°", text(R.id.max_min));
        // Still four rows, so a redraw replaces the forecast rows instead of adding to them.
        assertEquals(4, rows.getChildCount());
    }

    @Test
    public void mainAppInstallAndRemovalSwitchTheSettingsButton() throws Exception {
        placeWidget();
        installMainApp();
        // After the install broadcast, the settings button is expected to show icon_settings and
        // an activity of the main app to have been started.
        deliver(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:" + MAIN_APP)));
        ImageView setting = view(R.id.iv_setting);
        assertEquals(R.mipmap.icon_settings, shadowOf(setting.getDrawable()).getCreatedFromResId());
        assertEquals(MAIN_APP, shadowOf(app).getNextStartedActivity().getComponent().getPackageName());

        shadowOf(app.getPackageManager()).deletePackage(MAIN_APP);
        deliver(new Intent(Intent.ACTION_PACKAGE_REMOVED, Uri.parse("package:" + MAIN_APP)));
        // After removal the button falls back to weather_logo.
        assertEquals(R.mipmap.weather_logo, shadowOf(setting.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void removingTheLastWidgetStopsTheServiceAndTheAlarm() {
        placeWidget();
        runServices();
        toProvider(AppWidgetManager.ACTION_APPWIDGET_DISABLED);

        // Disabling the last widget must stop the service and leave no alarm scheduled.
        assertEquals(WeatherClientService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        assertNull(shadowOf(app.getSystemService(AlarmManager.class)).peekNextScheduledAlarm());
    }
}

/*
 * Tests the service's request paths against a stub server run as a separate Java process. A
 * successful fetch is shown and cached, an unreachable server leaves the loading text, and a
 * refresh click shows progress for five seconds. Alarm and screen-on broadcasts request data only
 * under their conditions, and clicks open the main app or its store page.
 */
package com.brinedor.weather.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.PowerManager;
import android.view.View;

import com.brinedor.weather.widget.receiver.PeriodicRefreshReceiver;
import com.brinedor.weather.widget.receiver.WidgetProvider;
import com.brinedor.weather.widget.service.WeatherClientService;

import java.io.IOException;
import java.net.Socket;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class WidgetServiceTest extends WidgetTestBase {
    private static final String REQUEST = WeatherClientService.ACTION_REQUEST_WEATHER;
    private Process server;

    @After
    public void stopServer() throws InterruptedException {
        // Also runs after a test that stopped the server itself; waitFor blocks until the process
        // has exited, so the next test does not start while it still holds port 8080.
        if (server != null) {
            server.destroy();
            server.waitFor();
        }
    }

    private void startServer() throws Exception {
        // Runs the stub as a single-file Java source program with the current JDK, serving
        // stubs/weather.json.
        server = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/WeatherServer.java", "stubs/weather.json").start();
        // Polls up to 200 times at 100 ms, about 20 s in all; it returns once a connection
        // succeeds and simply falls through if none does.
        for (int i = 0; i < 200; i++) {
            try (Socket socket = new Socket("127.0.0.1", 8080)) {
                return;
            } catch (IOException notYet) {
                Thread.sleep(100);
            }
        }
    }

    @Test
    public void requestShowsTheServersWeatherAndCachesIt() throws Exception {
        startServer();
        placeWidget();
        runServices();
        assertTrue(await(() -> view(R.id.relativeLayout).getVisibility() == View.VISIBLE));
        assertEquals("Hangzhou", text(R.id.city));
        assertEquals("Light rain", text(R.id.weather_des));

        // With the server gone, a newly created widget can show Hangzhou only from the cache that
        // fetchWeather wrote.
        stopServer();
        widgetId = widgets.createWidget(WidgetProvider.class, R.layout.weather_widget);
        assertEquals("Hangzhou", text(R.id.city));
    }

    @Test
    public void unreachableServerLeavesTheLoadingText() throws Exception {
        placeWidget();
        runServices();
        // The failed fetch logs under WeatherDataManager from the executor thread, so the test
        // waits for that line before checking the widget.
        assertTrue(await(() -> !ShadowLog.getLogsForTag("WeatherDataManager").isEmpty()));
        idle();
        assertEquals(View.VISIBLE, view(R.id.loading_error).getVisibility());
    }

    @Test
    public void refreshClickShowsProgressForFiveSeconds() throws Exception {
        placeWidget();
        sendWeather();
        view(R.id.iv_refresh).performClick();
        // The click is expected to end in a weather request, with the progress indicator replacing
        // the refresh button while the old weather stays on screen.
        assertEquals(REQUEST, runServices());
        assertEquals(View.VISIBLE, view(R.id.progress).getVisibility());
        assertEquals(View.INVISIBLE, view(R.id.iv_refresh).getVisibility());
        assertEquals("Hangzhou", text(R.id.city));

        // Waits out the five seconds before the button is expected back.
        Thread.sleep(5000);
        assertTrue(await(() -> view(R.id.iv_refresh).getVisibility() == View.VISIBLE));
        assertEquals(View.GONE, view(R.id.progress).getVisibility());
        assertEquals("Hangzhou", text(R.id.city));
    }

    @Test
    public void alarmRequestsDataOnlyWhileTheScreenIsOn() throws Exception {
        placeWidget();
        runServices();
        PendingIntent alarm = shadowOf(app.getSystemService(AlarmManager.class)).peekNextScheduledAlarm().operation;
        alarm.send();
        // With the screen on, the alarm action ends in a weather request.
        assertEquals(REQUEST, runServices());

        shadowOf(app.getSystemService(PowerManager.class)).setIsInteractive(false);
        alarm.send();
        // With the screen off, the chain stops at the alarm action itself and no request follows.
        assertEquals(PeriodicRefreshReceiver.PERIODIC_ALARM_ACTION, runServices());
    }

    @Test
    public void screenOnRefreshesAtMostEveryTenMinutes() {
        placeWidget();
        runServices();
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        idle();
        assertEquals(REQUEST, runServices());

        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        idle();
        // A second screen-on right after the first starts no service, in line with the ten-minute
        // minimum gap in the test's name.
        assertNull(runServices());
    }

    @Test
    public void settingAndBodyClicksOpenTheMainAppOrItsStorePage() throws Exception {
        placeWidget();
        sendWeather();
        view(R.id.relativeLayout).performClick();
        runServices();
        // Without the main app, a body click opens its store page.
        assertEquals("market://details?id=" + MAIN_APP, shadowOf(app).getNextStartedActivity().getDataString());

        installMainApp();
        // Announces that the main app is installed; the weather already shown must survive the
        // redraw.
        app.sendBroadcast(new Intent("com.weather.widget.boat.INSTALLED_MAINAPP"));
        idle();
        assertEquals("Hangzhou", text(R.id.city));
        view(R.id.iv_setting).performClick();
        assertEquals("com.weather.widget.boat.CLICK_SETTING", runServices());
        assertEquals(MAIN_APP, shadowOf(app).getNextStartedActivity().getComponent().getPackageName());
        view(R.id.relativeLayout).performClick();
        runServices();
        assertEquals(MAIN_APP, shadowOf(app).getNextStartedActivity().getComponent().getPackageName());
    }
}

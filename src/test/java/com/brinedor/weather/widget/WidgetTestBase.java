/*
 * A JUnit base class that plays the Android host for widget tests under Robolectric. It places one
 * widget through the AppWidgetManager shadow, hands broadcasts to the provider or to manifest
 * receivers, and runs the service starts those receivers queue in a single WeatherClientService
 * instance. Each step that posts work ends by idling the main looper, so handlers and view updates
 * have run before the test reads anything. Call placeWidget before text or view, since both look
 * up the widget by widgetId. The service that runServices builds lives until tearDownHost destroys
 * it.
 */
package com.brinedor.weather.widget;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.brinedor.weather.ipc.data.WeatherSetModel;
import com.brinedor.weather.widget.receiver.WidgetProvider;
import com.brinedor.weather.widget.service.WeatherClientService;
import com.google.gson.Gson;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAppWidgetManager;

/** Does Android's part for the widget: delivers its broadcasts and runs the services it starts. */
public abstract class WidgetTestBase {
    protected static final String MAIN_APP = "com.brinedor.temperature.weather";

    protected Application app;
    protected ShadowAppWidgetManager widgets;
    protected int widgetId;
    /**
     * Built by the first runServices call and reused for later starts, so service state carries
     * over within one test; it stays null if nothing was started.
     */
    private ServiceController<WeatherClientService> service;

    @Before
    public void setUpHost() {
        app = RuntimeEnvironment.getApplication();
        widgets = shadowOf(AppWidgetManager.getInstance(app));
        // A full update replaces all that a widget shows, as when the launcher rebuilds it.
        widgets.setAlwaysRecreateViewsDuringUpdate(true);
    }

    @After
    public void tearDownHost() {
        if (service != null) {
            service.destroy();
        }
    }

    /** As the launcher does: APPWIDGET_ENABLED for the first widget, then the widget's onUpdate. */
    protected void placeWidget() {
        toProvider(AppWidgetManager.ACTION_APPWIDGET_ENABLED);
        // createWidget returns the new id, and text and view read only this widget.
        widgetId = widgets.createWidget(WidgetProvider.class, R.layout.weather_widget);
        idle();
    }

    /** Android sends the widget's own broadcasts to a new instance of the provider. */
    protected void toProvider(String action) {
        new WidgetProvider().onReceive(app, new Intent(action).setComponent(new ComponentName(app, WidgetProvider.class)));
    }

    /** Delivers to each manifest receiver whose full filter (with data) matches, as Android does. */
    protected void deliver(Intent intent) throws Exception {
        for (ResolveInfo ri : app.getPackageManager().queryBroadcastReceivers(intent, 0)) {
            ((BroadcastReceiver) Class.forName(ri.activityInfo.name).getDeclaredConstructor().newInstance()).onReceive(app, intent);
        }
        idle();
    }

    /** Runs each service start that is waiting in one service instance; returns the last action. */
    protected String runServices() {
        String action = null;
        // The queue is checked again after each idle, so starts queued while an earlier start was
        // handled also run here; with no queued start the method returns null.
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            if (service == null) {
                // create runs only with the first intent, and later intents reach onStartCommand
                // alone.
                service = Robolectric.buildService(WeatherClientService.class, intent).create();
            }
            // Flags are always 0 and the startId is always 1.
            service.withIntent(intent).startCommand(0, 1);
            action = intent.getAction();
            idle();
        }
        return action;
    }

    protected void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected boolean await(BooleanSupplier condition) throws InterruptedException {
        // Polls up to 100 times, 50 ms apart, which is about 5 seconds, for work done on other
        // threads, idling the main looper each time so callbacks they post can run. On timeout it
        // returns false rather than throwing.
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
            idle();
        }
        return condition.getAsBoolean();
    }

    /** The sample data that the stub server serves, as the service broadcasts it. */
    protected void sendWeather() throws Exception {
        // The path is resolved against the working directory; a missing file throws.
        WeatherSetModel weather = new Gson().fromJson(new String(Files.readAllBytes(Paths.get("stubs/weather.json"))), WeatherSetModel.class);
        app.sendBroadcast(new Intent("com.weather.widget.boat.ACTION_UPDATE_WEATHER").putExtra("INTENT_KEY_DATA", weather));
        idle();
    }

    protected String text(int id) {
        // Throws ClassCastException when the view is not a TextView.
        return ((TextView) view(id)).getText().toString();
    }

    protected <T extends View> T view(int id) {
        // Because views are recreated on every update, this gives the views from the latest full
        // update.
        return widgets.getViewFor(widgetId).findViewById(id);
    }

    protected void installMainApp() {
        PackageInfo info = new PackageInfo();
        info.packageName = MAIN_APP;
        // The package, its MainActivity and a MAIN/LAUNCHER filter are registered so that a
        // launcher query for MAIN_APP resolves to that activity.
        shadowOf(app.getPackageManager()).installPackage(info);
        ComponentName launcher = new ComponentName(MAIN_APP, MAIN_APP + ".MainActivity");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(launcher);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(launcher, filter);
    }
}

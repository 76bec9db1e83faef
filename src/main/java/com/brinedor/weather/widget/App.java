/*
 * Keeps a static handle to the running Application and derives the temperature unit from the
 * device's first locale.
 */
package com.brinedor.weather.widget;

import android.app.Application;

import com.brinedor.weather.ipc.data.WeatherConfig;

import java.util.Locale;

/**
 * The widget's Application; holds the weather config that the widget draws with.
 */
public class App extends Application {

    private static App instance;

    public static App getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // getInstance returns null until this has run.
        instance = this;
    }

    /**
     * Follows the device's locale: Fahrenheit where the region is US, else Celsius.
     */
    public WeatherConfig getWeatherConfig() {
        Locale locale = getResources().getConfiguration().getLocales().get(0);
        // Read afresh on each call, so a locale change takes effect at the next draw; en-GB gives
        // 0 and en-US gives 1.
        return new WeatherConfig("US".equals(locale.getCountry()) ? 1 : 0);
    }
}

/*
 * Fetches the weather JSON over HTTP, turns it into a WeatherSetModel and keeps the last body that
 * held current weather in the widget's preferences. fetchWeather and getCachedWeather both pass
 * the text through parse, so a cached body must meet the same rule as a fresh one.
 */
package com.brinedor.weather;

import android.content.Context;
import android.util.Log;

import com.brinedor.weather.ipc.data.WeatherSetModel;
import com.brinedor.weather.widget.R;
import com.brinedor.weather.widget.util.PrefsUtils;
import com.google.gson.Gson;
import com.google.gson.JsonParseException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Gets the weather from the weather server and keeps the last good response as the cache.
 * Holds no state of its own: the cache lives in the widget's preferences.
 */
public class WeatherDataManager {

    private static final String TAG = "WeatherDataManager";
    private static final String KEY_WEATHER_CACHE = "KEY_WEATHER_CACHE";
    /**
     * Used for both the connect and the read timeout, so a dead server holds the caller for at
     * most about 10 s at each stage.
     */
    private static final int TIMEOUT_MS = 10000;

    private final Context context;
    private final Gson gson = new Gson();

    private WeatherDataManager(Context context) {
        this.context = context;
    }

    public static WeatherDataManager getInstance(Context context) {
        // Keeps the application context, so the manager never holds the caller's Activity or
        // Service; each call builds a new manager, which costs little because all state is in
        // preferences.
        return new WeatherDataManager(context.getApplicationContext());
    }

    /**
     * Requests the weather from the URL in the weather_url setting. Null when the server can't be
     * reached or sends no current weather; the cache then stays as it was.
     */
    public WeatherSetModel fetchWeather() {
        try {
            // Blocking network call: it must run off the main thread, as WeatherClientService does
            // through its executor.
            HttpURLConnection connection = (HttpURLConnection) new URL(context.getString(R.string.weather_url)).openConnection();
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            try (InputStream in = connection.getInputStream()) {
                ByteArrayOutputStream body = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                for (int n; (n = in.read(buffer)) != -1; ) {
                    body.write(buffer, 0, n);
                }
                // The whole body is decoded as UTF-8, whatever charset the server declares.
                String json = body.toString("UTF-8");
                WeatherSetModel weather = parse(json);
                if (weather != null) {
                    // The raw body is cached, not the model, and only after parse accepted it, so
                    // a reply without current weather never replaces the last good one.
                    PrefsUtils.putString(context, KEY_WEATHER_CACHE, json);
                }
                return weather;
            } finally {
                connection.disconnect();
            }
        } catch (IOException | JsonParseException e) {
            Log.w(TAG, "weather request failed", e);
            return null;
        }
    }

    public WeatherSetModel getCachedWeather() {
        String json = PrefsUtils.getString(context, KEY_WEATHER_CACHE, null);
        return json == null ? null : parse(json);
    }

    private WeatherSetModel parse(String json) {
        WeatherSetModel weather = gson.fromJson(json, WeatherSetModel.class);
        return weather != null && weather.getWeatherModel() != null ? weather : null;
    }
}

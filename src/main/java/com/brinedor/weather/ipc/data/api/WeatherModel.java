/*
 * Models the current weather from the reply and provides the Celsius-to-Fahrenheit conversion
 * shared with the daily model.
 */
package com.brinedor.weather.ipc.data.api;

/**
 * The current weather; temperatures in °C.
 */
public class WeatherModel {

    private String city;
    private String weatherDesc;
    private int weatherIconID;
    private double currentTemp;

    public String getCity() {
        return city;
    }

    public String getWeatherDesc() {
        return weatherDesc;
    }

    public int getWeatherIconID() {
        return weatherIconID;
    }

    public double getCurrentTemp() {
        return currentTemp;
    }

    public double getCurrentTempFah() {
        return toFahrenheit(currentTemp);
    }

    public static double toFahrenheit(double celsius) {
        // celsius is multiplied first, so the arithmetic stays in double; 20 gives 180 / 5 + 32 =
        // 68.
        return celsius * 9 / 5 + 32;
    }
}

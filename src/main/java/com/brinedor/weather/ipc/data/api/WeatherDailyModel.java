/*
 * Models the daily part of the reply; each entry gives a day's time, its range in °C and an icon
 * id, with Fahrenheit worked out on demand.
 */
package com.brinedor.weather.ipc.data.api;

import java.util.List;

/**
 * The daily forecast, today first.
 */
public class WeatherDailyModel {

    /**
     * Null when the JSON has no such key, since Gson then leaves the field unset.
     */
    private List<WeatherDailyInfo> weathers;

    public List<WeatherDailyInfo> getWeathers() {
        return weathers;
    }

    public static class WeatherDailyInfo {

        /**
         * Unix seconds.
         */
        private long dt;
        private double tempMax;
        private double tempMin;
        private int weatherIconID;

        public long getDt() {
            return dt;
        }

        public double getTempMax() {
            return tempMax;
        }

        public double getTempMin() {
            return tempMin;
        }

        /**
         * Uses the same formula as the current temperature, so a 24 °C maximum gives 24 * 9 / 5 +
         * 32 = 75.2.
         */
        public double getTempMaxFah() {
            return WeatherModel.toFahrenheit(tempMax);
        }

        public double getTempMinFah() {
            return WeatherModel.toFahrenheit(tempMin);
        }

        public int getWeatherIconID() {
            return weatherIconID;
        }
    }
}

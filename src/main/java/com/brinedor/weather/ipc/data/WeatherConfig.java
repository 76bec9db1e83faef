/*
 * Carries the temperature unit the widget draws with; App sets 1 for US locales and 0 elsewhere.
 */
package com.brinedor.weather.ipc.data;

public class WeatherConfig {

    /**
     * 0 for Celsius, any other value for Fahrenheit.
     */
    private final int temperatureUnit;

    public WeatherConfig(int temperatureUnit) {
        this.temperatureUnit = temperatureUnit;
    }

    public int getTemperatureUnit() {
        return temperatureUnit;
    }
}

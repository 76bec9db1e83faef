/*
 * A compile-time constant switch: isEnabled always returns true in this build.
 */
package com.brinedor.weather.widget;

/**
 * The build's on/off switch for the service's work.
 */
public final class ServiceSwitch {

    private static final boolean ENABLED = true;

    private ServiceSwitch() {
    }

    public static boolean isEnabled() {
        return ENABLED;
    }
}

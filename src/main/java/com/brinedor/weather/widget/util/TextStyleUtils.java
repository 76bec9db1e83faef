/*
 * Names the colour resource drawn behind the temperature text; the result never varies.
 */
package com.brinedor.weather.widget.util;

import com.brinedor.weather.widget.R;

public final class TextStyleUtils {

    private TextStyleUtils() {
    }

    /**
     * The colour resource behind the temperature text.
     */
    public static int getBackgroundId() {
        return R.color.temp_background;
    }
}

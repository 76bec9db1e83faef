/*
 * Canvas shadow for tests that keeps the legacy drawing and also appends every drawn string to the
 * description, which WidgetDrawTest reads to check the temperature.
 */
package com.brinedor.weather.widget;

import android.graphics.Canvas;
import android.graphics.Paint;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLegacyCanvas;

/**
 * Robolectric's legacy canvas draws no text and keeps it off the bitmap; this notes drawn text in
 * the target bitmap's description, so a test can read a temperature drawn into a bitmap.
 */
@Implements(Canvas.class)
public class ShadowTextCanvas extends ShadowLegacyCanvas {
    @Implementation
    protected void drawText(String text, float x, float y, Paint paint) {
        // super runs first, so the legacy shadow's own record of the call is kept.
        super.drawText(text, x, y, paint);
        appendDescription(text);
    }
}

/*
 * Runs the widget against the stub server: it places the widget, waits until the weather layout
 * appears, clicks refresh and prints what the widget shows after each step.
 */
package com.brinedor.weather.widget;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The README's example: does Android's part for the widget, with the stub server running, and prints what it shows. */
@RunWith(RobolectricTestRunner.class)
public class WidgetExample extends WidgetTestBase {

    @Test
    public void run() throws Exception {
        placeWidget();
        runServices();
        // The fetch runs on the service's background thread, so the test polls until the weather
        // layout is visible.
        await(() -> view(R.id.relativeLayout).getVisibility() == View.VISIBLE);
        show("Widget placed");
        view(R.id.iv_refresh).performClick();
        runServices();
        show("Refresh clicked");
    }

    private void show(String step) {
        // Marks a step whose refresh progress indicator is still showing.
        System.out.println(step + (view(R.id.progress).getVisibility() == View.VISIBLE ? " (refreshing):" : ":"));
        // While the loading text is showing there is no weather to print, so only that text is
        // printed.
        if (view(R.id.loading_error).getVisibility() == View.VISIBLE) {
            System.out.println("  " + text(R.id.loading_error));
            return;
        }
        System.out.println("  " + text(R.id.city) + ", " + text(R.id.weather_des) + ", today " + text(R.id.max_min));
        LinearLayout days = view(R.id.linearLayout);
        for (int i = 0; i < days.getChildCount(); i++) {
            View day = days.getChildAt(i);
            System.out.println("  " + ((TextView) day.findViewById(R.id.item_week)).getText() + " " + ((TextView) day.findViewById(R.id.item_temp)).getText());
        }
    }
}

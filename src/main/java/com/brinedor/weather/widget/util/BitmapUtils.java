/*
 * Bitmap helpers for the widget: they decode an image file, box-blur a bitmap and render a line of
 * text into a new bitmap.
 */
package com.brinedor.weather.widget.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;

import com.brinedor.weather.widget.R;

public final class BitmapUtils {

    private BitmapUtils() {
    }

    /**
     * Decodes an image file; null when it can't be read.
     */
    public static Bitmap loadBitmap(String path) {
        return BitmapFactory.decodeFile(path);
    }

    /**
     * A box blur: each pixel becomes the mean of the pixels within radius of it. Null stays null.
     */
    public static Bitmap blur(Bitmap source, int radius) {
        if (source == null) {
            return null;
        }
        int width = source.getWidth();
        int height = source.getHeight();
        int[] in = new int[width * height];
        int[] out = new int[width * height];
        source.getPixels(in, 0, width, 0, 0, width, height);
        // Every pixel sums its full window, so cost grows with width * height * (2 * radius + 1)²;
        // radius must not be negative, or the window is empty and count stays 0.
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int a = 0, r = 0, g = 0, b = 0, count = 0;
                // The window is clipped to the image, so edge pixels average fewer neighbours:
                // with radius 1 a corner uses 4 pixels and an inner pixel 9.
                for (int sy = Math.max(0, y - radius); sy <= Math.min(height - 1, y + radius); sy++) {
                    for (int sx = Math.max(0, x - radius); sx <= Math.min(width - 1, x + radius); sx++) {
                        int color = in[sy * width + sx];
                        // >>> keeps alpha from sign-extending; the other channels are masked to
                        // 0..255.
                        a += color >>> 24;
                        r += (color >> 16) & 0xFF;
                        g += (color >> 8) & 0xFF;
                        b += color & 0xFF;
                        count++;
                    }
                }
                // Integer division truncates. With radius 1 on a picture whose left half is
                // 0xFFFF0000 and right half 0xFF0000FF, an inner pixel of the last red column sees
                // 6 red and 3 blue pixels: red 1530 / 9 = 170, blue 765 / 9 = 85, giving
                // 0xFFAA0055.
                out[y * width + x] = (a / count) << 24 | (r / count) << 16 | (g / count) << 8 | b / count;
            }
        }
        return Bitmap.createBitmap(out, width, height, Bitmap.Config.ARGB_8888);
    }

    /**
     * Draws text in the widget's text colour on the given background colour resource. A width of
     * -1 makes the bitmap as wide as the text.
     */
    public static Bitmap textToBitmap(Context context, String text, int backgroundId, int textSize, int width) {
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setTextSize(textSize);
        paint.setColor(context.getColor(R.color.widget_text));
        Paint.FontMetrics metrics = paint.getFontMetrics();
        int bitmapWidth = width == -1 ? (int) Math.ceil(paint.measureText(text)) : width;
        // ascent is negative, so descent - ascent is the full line height.
        int bitmapHeight = (int) Math.ceil(metrics.descent - metrics.ascent);
        // createBitmap rejects zero sizes, so empty text still yields a 1 × 1 bitmap.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, bitmapWidth), Math.max(1, bitmapHeight), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(context.getColor(backgroundId));
        // Putting the baseline at -ascent puts the top of the line at y = 0; with a fixed width,
        // longer text is cut off at the right edge.
        canvas.drawText(text, 0, -metrics.ascent, paint);
        return bitmap;
    }
}

/*
 * Tests the skin flow from end to end. A click on the skin button reaches SkinActivity through the
 * service, a cancelled pick changes nothing, and a picked picture is copied byte for byte into the
 * files directory. That picture is then shown blurred as the widget background.
 */
package com.brinedor.weather.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.widget.ImageView;

import com.brinedor.weather.widget.util.PrefsUtils;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import javax.imageio.ImageIO;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SkinTest extends WidgetTestBase {

    /** Clicks iv_skin, starts the activity that the service asks for and answers its pick. */
    private Activity pickSkin(int result, Intent data) {
        view(R.id.iv_skin).performClick();
        runServices();
        // Built from the intent the service started, so the test runs the very activity asked for;
        // setup runs onCreate, which opens the picker.
        Activity activity = Robolectric.buildActivity(SkinActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();
        Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        assertEquals("image/*", pick.getType());
        // Feeds the result to onActivityResult; idle then lets the broadcast it sends be handled.
        shadowOf(activity).receiveResult(pick, result, data);
        idle();
        return activity;
    }

    @Test
    public void pickedPictureBecomesTheBlurredBackground() throws Exception {
        placeWidget();
        sendWeather();
        assertTrue(pickSkin(Activity.RESULT_CANCELED, null).isFinishing());
        assertNull(PrefsUtils.getString(app, "KEY_LASTEST_WIDGET_BACKGROUND", null));
        assertNull(((ImageView) view(R.id.widget_background)).getDrawable());

        // An 8 × 4 picture whose left four columns are red and right four blue, so a small blur
        // mixes colours only near the middle.
        BufferedImage picture = new BufferedImage(8, 4, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < 8; x++) {
            for (int y = 0; y < 4; y++) {
                picture.setRGB(x, y, x < 4 ? 0xFF0000 : 0x0000FF);
            }
        }
        File file = File.createTempFile("picture", ".png");
        ImageIO.write(picture, "png", file);
        assertTrue(pickSkin(Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file))).isFinishing());

        String stored = PrefsUtils.getString(app, "KEY_LASTEST_WIDGET_BACKGROUND", null);
        assertEquals(app.getFilesDir(), new File(stored).getParentFile());
        assertTrue(Arrays.equals(Files.readAllBytes(file.toPath()), Files.readAllBytes(new File(stored).toPath())));
        assertEquals("Hangzhou", text(R.id.city));
        // The weather is sent again before the background is read, and the widget is expected to
        // draw the stored picture on that redraw.
        sendWeather();
        Bitmap shown = ((BitmapDrawable) ((ImageView) view(R.id.widget_background)).getDrawable()).getBitmap();
        assertEquals(8, shown.getWidth());
        assertEquals(4, shown.getHeight());
        // The corner stays pure red, so the blur radius is under 4; the pixels on either side of
        // the border change, so it is at least 1.
        assertEquals(0xFFFF0000, shown.getPixel(0, 0));
        assertNotEquals(0xFFFF0000, shown.getPixel(3, 1));
        assertNotEquals(0xFF0000FF, shown.getPixel(4, 1));
    }
}

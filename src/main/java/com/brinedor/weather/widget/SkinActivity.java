/*
 * Starts the system content picker as soon as it is created, then copies the chosen image into the
 * app's files directory, records its path and signals the widget; it finishes after any result.
 */
package com.brinedor.weather.widget;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.brinedor.weather.widget.receiver.WidgetProvider;
import com.brinedor.weather.widget.util.PrefsUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Lets the user pick the widget's background picture, copies it into the app's files and tells the
 * widget. Has no layout of its own.
 */
public class SkinActivity extends Activity {

    private static final String TAG = "SkinActivity";
    private static final int REQUEST_PICK_IMAGE = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        startActivityForResult(new Intent(Intent.ACTION_GET_CONTENT).setType("image/*"), REQUEST_PICK_IMAGE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_PICK_IMAGE && resultCode == RESULT_OK && data != null && data.getData() != null) {
            // The file name is always the same, so each new pick overwrites the previous
            // background.
            File background = new File(getFilesDir(), "widget_background");
            try (InputStream in = getContentResolver().openInputStream(data.getData());
                 OutputStream out = new FileOutputStream(background)) {
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) != -1; ) {
                    out.write(buffer, 0, n);
                }
                // The key is written only after the copy has completed, and it holds an absolute
                // path.
                PrefsUtils.putString(this, "KEY_LASTEST_WIDGET_BACKGROUND", background.getAbsolutePath());
                // Sent last, after the path is stored, so whatever handles this action can already
                // read the new background.
                WidgetProvider.sendAction(this, "com.weather.widget.boat.CLICK_SKIN");
            } catch (IOException e) {
                Log.w(TAG, "background not copied", e);
            }
        }
        // Sits outside the check, so a cancelled pick, another request code or a failed copy also
        // closes the activity, which has no layout.
        finish();
    }
}

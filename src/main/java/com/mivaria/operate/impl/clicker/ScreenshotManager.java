/*
 * Draws the game activity's decor view into a bitmap and writes it as a PNG to the given path. The
 * capturing flag marks capture mode from the first capture until exit clears it.
 */
package com.mivaria.operate.impl.clicker;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.mivaria.operate.support.AlLog;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Screen capture of the game's window, to a PNG file.
 */
public class ScreenshotManager {

    private static volatile boolean capturing;

    /**
     * In capture mode.
     */
    public static boolean isCapturing() {
        return capturing;
    }

    public static boolean capture(Activity activity, String path) {
        // Set before drawing, and left set even when the capture fails.
        capturing = true;
        View window = activity.getWindow().getDecorView();
        // Width and height are kept at least 1 px, since createBitmap rejects a zero size.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, window.getWidth()), Math.max(1, window.getHeight()), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(bitmap));
        File file = new File(path);
        if (file.getParentFile() != null) {
            // Creates any missing parent folders.
            file.getParentFile().mkdirs();
        }
        try (FileOutputStream out = new FileOutputStream(file)) {
            // Returns compress's result. Errors opening or writing the file are logged and give
            // false.
            return bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (Exception e) {
            AlLog.e(e, "capture to %s failed", path);
            return false;
        }
    }

    public static void exit() {
        capturing = false;
    }
}

/*
 * Converts raw download byte counts into a whole percentage, a megabyte text and a completion
 * flag, then hands all three to the subclass through updateProgress.
 */
package com.mivaria.operate.impl.support.download;

import com.mivaria.operate.support.AlProgress;

import java.util.Locale;

public abstract class AbsDownloadProgress extends AlProgress<Void> {
    public static final float BYTES_PER_MB = 1024f * 1024f;

    public AbsDownloadProgress() {
    }

    @Override
    public void onProgress(long... params) {
        long current = params[0];
        float total = params[1];
        boolean complete = (current == total);
        // Total is a float, so the division is not integer; 512 of 1024 bytes gives 50.
        int percent = (int) (current / total * 100f);
        String desc = String.format(Locale.getDefault(), "%.1fM / %.1fM",
                current / BYTES_PER_MB, total / BYTES_PER_MB);
        this.updateProgress(percent, desc, complete);
    }

    public abstract void updateProgress(int percent, String desc, boolean complete);
}

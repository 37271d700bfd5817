/*
 * start shows a progress window on the activity and downloads on the SDK executor into vending.apk
 * in the cache dir. Back on the main thread it closes the window, and installs only if the
 * download finished. install writes the file into a PackageInstaller session and commits it with a
 * result broadcast kept to the app's own package, which InstallResultReceiver takes.
 */
package com.mivaria.operate.impl.vending.download;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInstaller;

import com.mivaria.operate.impl.provider.ImplOpeProvider;
import com.mivaria.operate.impl.support.GameWindow;
import com.mivaria.operate.impl.support.download.AbsDownloadProgress;
import com.mivaria.operate.support.AlContext;
import com.mivaria.operate.support.AlLog;
import com.mivaria.operate.support.Misc;
import com.mivaria.operate.support.Res;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads the vending app's APK from the config's url, showing the progress over the game, then
 * hands it to Android's installer, whose answer {@link InstallResultReceiver} takes.
 */
public class VendingAppDownload {

    public static final String ACTION_INSTALL_RESULT = "com.mivaria.operate.action.VENDING_INSTALL_RESULT";

    GameWindow window;

    /**
     * replace: an installed vending app too old for the game is being replaced.
     */
    public void start(Activity activity, boolean replace) {
        // The cancel lambda reads the window field, which is already set by the time any click can
        // arrive.
        window = new GameWindow(activity, Res.string(replace ? "thee_ope_impl_vending_app_update" : "thee_ope_impl_vending_app_download"),
                Res.string("thee_action_cancel"), false, v -> window.close());
        AbsDownloadProgress progress = new AbsDownloadProgress() {
            @Override
            public void updateProgress(int percent, String desc, boolean complete) {
                // Posted to the main handler because the text view may only change on the main
                // thread.
                AlContext.mainHandler.post(() -> window.setText(percent + "% " + desc));
            }
        };
        File apk = new File(activity.getCacheDir(), "vending.apk");
        AlContext.executor().execute(() -> {
            // The url is read when the download starts, so the config must already have been
            // fetched; config() is null before a successful init.
            boolean done = download(ImplOpeProvider.instance().config().vendingApkUrl, apk, progress);
            AlContext.mainHandler.post(() -> {
                window.close();
                if (done) {
                    install(activity, apk);
                }
            });
        });
    }

    static boolean download(String url, File file, AbsDownloadProgress progress) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            // The content length is -1 when the server sends no length.
            long total = connection.getContentLengthLong();
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                byte[] buffer = new byte[16 * 1024];
                long done = 0;
                int len;
                while ((len = in.read(buffer)) != -1) {
                    out.write(buffer, 0, len);
                    done += len;
                    // Math.max keeps the total at least the bytes read. With no length (-1), each
                    // step reports done as the total, e.g. 16384 of 16384. With a length of
                    // 100000, the first 16384-byte read reports 16384 of 100000.
                    progress.onProgress(done, Math.max(total, done));
                }
            }
            // Any exception, from opening, reading or writing, is logged with the url and returns
            // false, so start skips the install. The connection is disconnected on both paths.
            return true;
        } catch (Exception e) {
            AlLog.e(e, "vending app download from %s failed", url);
            return false;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    static void install(Activity activity, File apk) {
        try {
            PackageInstaller installer = activity.getPackageManager().getPackageInstaller();
            // The session id is also the PendingIntent's request code, so each session gets its
            // own broadcast.
            int id = installer.createSession(new PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL));
            try (PackageInstaller.Session session = installer.openSession(id)) {
                try (OutputStream out = session.openWrite("vending.apk", 0, apk.length()); InputStream in = new FileInputStream(apk)) {
                    // The whole APK is read into memory and written in one go; fsync makes the
                    // bytes durable before commit.
                    out.write(Misc.getBytesFromStream(in));
                    session.fsync(out);
                }
                // setPackage keeps the result broadcast inside this app.
                Intent result = new Intent(ACTION_INSTALL_RESULT).setPackage(activity.getPackageName());
                // FLAG_MUTABLE lets the installer add its status and confirm intent to the
                // broadcast.
                session.commit(PendingIntent.getBroadcast(activity, id, result, PendingIntent.FLAG_MUTABLE).getIntentSender());
            }
        } catch (Exception e) {
            AlLog.e(e, "vending app install failed");
        }
    }

    /**
     * The installer's answer to the session (declared in the manifest): when it waits for the
     * user, the confirm screen it hands over is started; other statuses are logged.
     */
    public static class InstallResultReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            int status = intent.getIntExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE);
            Intent confirm = intent.getParcelableExtra(Intent.EXTRA_INTENT);
            if (status == PackageInstaller.STATUS_PENDING_USER_ACTION && confirm != null) {
                // NEW_TASK is needed because a receiver's context is not an activity.
                context.startActivity(confirm.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            } else {
                AlLog.v("vending app install status %s: %s", status, intent.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE));
            }
        }
    }
}

/*
 * Holds the SDK's process-wide state: init stores the application context and creates Options with
 * a main directory under the app's files dir, and the static accessors hand these out later.
 * appContext() and options() return null until init has run.
 */
package com.mivaria.operate.support;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Process-wide SDK context: the application context, the options and the shared executor.
 */
public class AlContext {

    public static final Handler mainHandler = new Handler(Looper.getMainLooper());

    private static Context appContext;
    private static Options options;
    /**
     * Created when the class loads; a cached pool starts threads on demand and reuses idle ones.
     */
    private static final ExecutorService executor = Executors.newCachedThreadPool();

    public static void init(Context context) {
        // The application context is kept instead of the passed one, so no activity is held
        // statically.
        appContext = context.getApplicationContext();
        // Each init call makes a new Options, which discards headers set on the previous one.
        options = new Options(new File(appContext.getFilesDir(), "thee_operate"));
    }

    public static Context appContext() {
        return appContext;
    }

    public static Options options() {
        return options;
    }

    public static ExecutorService executor() {
        return executor;
    }

    public static class Options {

        public final File mainDir;
        /**
         * Headers every request carries.
         */
        public final Map<String, String> headers = new HashMap<>();
        public int startInAnim;
        public int startOutAnim;

        public Options(File mainDir) {
            this.mainDir = mainDir;
        }

        public File mainDir() {
            return mainDir;
        }

        public Options header(String key, String value) {
            headers.put(key, value);
            return this;
        }
    }
}

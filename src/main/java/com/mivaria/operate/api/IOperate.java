package com.mivaria.operate.api;

import android.app.Activity;

/**
 * The game tool's implementation as the SDK drives it: one call, by method name.
 */
public interface IOperate {

    Object invoke(Args args);

    /**
     * What the implementation answers the SDK with: results, and page calls
     * {"methodName": ..., "args": [...]}.
     */
    interface Callback {
        void onResult(Object result);
    }

    class Args {

        private final String method;
        private final Activity activity;
        private final Callback callback;

        public Args(String method, Activity activity, Callback callback) {
            this.method = method;
            this.activity = activity;
            this.callback = callback;
        }

        public String method() {
            return method;
        }

        public Activity activity() {
            return activity;
        }

        public Callback callback() {
            return callback;
        }

        @Override
        public String toString() {
            return "Args{method=" + method + '}';
        }
    }
}

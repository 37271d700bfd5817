package com.bytedance.ads.convert.flat.k;

import android.content.Context;

import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Stand-in for the ad-attribution SDK's OAID reader: e, started once; f, the pending lookup; g,
 * the failed result. The id it finds is {@link #oaid}, set by whoever plays the device (else none).
 */
public class b {

    public static volatile String oaid;

    public final a source;
    public final AtomicBoolean e = new AtomicBoolean();
    public Future<d> f;
    public d g;

    public b(a source) {
        this.source = source;
    }

    /**
     * The context the reader works in.
     */
    public static class a {
        public final Context context;

        public a(Context context) {
            this.context = context;
        }
    }
}

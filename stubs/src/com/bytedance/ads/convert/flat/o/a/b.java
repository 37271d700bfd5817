package com.bytedance.ads.convert.flat.o.a;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Stand-in for the ad-attribution SDK's worker pool.
 */
public class b {

    private static final ExecutorService POOL = Executors.newCachedThreadPool();

    public static ExecutorService b() {
        return POOL;
    }
}

package com.bytedance.ads.convert.flat.k;

import java.util.concurrent.Callable;

/**
 * Stand-in for the ad-attribution SDK's OAID lookup of a reader: the id the device gives, or none.
 */
public class a implements Callable<d> {

    private final b reader;

    public a(b reader) {
        this.reader = reader;
    }

    @Override
    public d call() {
        return b.oaid == null ? null : new d(b.oaid);
    }
}

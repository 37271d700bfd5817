package com.mivaria.operate.support.data;

import com.mivaria.operate.support.AlResult;

/**
 * Waits for a number of steps: answers once, with code 0 when every step succeeded, or with the
 * first failure as soon as it comes.
 */
public abstract class CountableStep implements ResultListenerIS {

    private int remaining;
    private boolean finished;

    public CountableStep(int count) {
        this.remaining = count;
    }

    public void onStep(AlResult<?> result) {
        synchronized (this) {
            if (finished) {
                return;
            }
            if (result.success() && --remaining > 0) {
                return;
            }
            finished = true;
        }
        if (result.success()) {
            onResult(0, "");
        } else {
            onResult(result.code(), result.message());
        }
    }
}

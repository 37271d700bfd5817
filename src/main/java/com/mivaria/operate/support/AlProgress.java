package com.mivaria.operate.support;

/**
 * Progress of a long job (params: done, total), then its result.
 */
public abstract class AlProgress<T> {

    public abstract void onProgress(long... params);

    public void onFinished(AlResult<T> result) {
    }
}

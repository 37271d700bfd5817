package com.mivaria.operate.support.network;

import com.mivaria.operate.support.data.DataListener;

import java.util.ArrayList;
import java.util.List;

/**
 * Data behind one url: loaded once through the queue, then answered from memory.
 * State 0: fulfilled, 1: not loaded or failed, 2: loading.
 */
public class NetworkData {

    public static final int STATE_FULFILLED = 0;
    public static final int STATE_IDLE = 1;
    public static final int STATE_LOADING = 2;

    public final Request request;
    private Response response;
    private int state = STATE_IDLE;
    private final List<DataListener<NetworkData>> waiters = new ArrayList<>();

    public NetworkData(Request request) {
        this.request = request;
    }

    public synchronized int state() {
        return state;
    }

    public boolean fulfilled() {
        return state() == STATE_FULFILLED;
    }

    public void load() {
        fetch(null);
    }

    /**
     * Joins the pending load, or starts one when none runs.
     */
    public synchronized void fetch(DataListener<NetworkData> listener) {
        if (listener != null) {
            waiters.add(listener);
        }
        if (state == STATE_LOADING) {
            return;
        }
        state = STATE_LOADING;
        request.execute(result -> {
            List<DataListener<NetworkData>> listeners;
            synchronized (NetworkData.this) {
                response = result.data();
                state = result.success() ? STATE_FULFILLED : STATE_IDLE;
                listeners = new ArrayList<>(waiters);
                waiters.clear();
            }
            for (DataListener<NetworkData> waiter : listeners) {
                waiter.onFinished(result.code(), result.success() ? "SUCCESS" : result.message(), this);
            }
        });
    }

    /**
     * Answers when the pending load ends, or at once when the data is there.
     */
    public void waitFor(DataListener<NetworkData> listener) {
        synchronized (this) {
            if (state == STATE_LOADING) {
                waiters.add(listener);
                return;
            }
        }
        listener.onFinished(fulfilled() ? 0 : 3, fulfilled() ? "SUCCESS" : "NetworkData not loaded", this);
    }

    public <T> T interpret(Class<T> type) {
        return response == null ? null : response.interpret(type).data();
    }
}

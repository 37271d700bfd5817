package com.mivaria.operate.support.network;

import com.mivaria.operate.support.AlListener;

/**
 * Runs a {@link Request} through the queue and hands the listener the reply judged by the model.
 */
public class VolleyModelRequest {

    public <T extends ResponseModel> void request(Request request, Class<T> type, AlListener<T> listener) {
        new VolleyRawRequest().request(request, result -> listener.onFinished(result.data().interpret(type)));
    }
}

/*
 * request logs the Request and queues a QueueRequest. Volley then calls getHeaders,
 * getBodyContentType and getBody on its worker thread, then parseNetworkResponse on the reply, and
 * finally deliverResponse or deliverError with the outcome. A reply passes through the decrypt and
 * after middleware before becoming a Response with code 0. A failure becomes a Response holding
 * only a code and a status, and it is also reported to domain recovery.
 */
package com.mivaria.operate.support.network;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.NoConnectionError;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.mivaria.operate.support.AlListener;
import com.mivaria.operate.support.AlLog;
import com.mivaria.operate.support.AlResult;
import com.mivaria.operate.support.Res;

import java.io.UnsupportedEncodingException;
import java.net.UnknownHostException;
import java.util.Map;

/**
 * Runs a {@link Request} through the Volley queue of {@link NetworkContext}: the same url, method,
 * headers and encrypted body as {@link URLExecutor}, the same error codes, and the listener called
 * on the main thread with the raw {@link Response}.
 */
public class VolleyRawRequest {

    public void request(Request request, AlListener<Response> listener) {
        request.print();
        NetworkContext.addRequest(new QueueRequest(request, listener));
    }

    static class QueueRequest extends com.android.volley.Request<Response> {

        final Request request;
        final AlListener<Response> listener;

        QueueRequest(Request request, AlListener<Response> listener) {
            // Volley's own error listener is null; failures reach the listener through the
            // overridden deliverError instead.
            super(request.method(), request.url(), null);
            this.request = request;
            this.listener = listener;
            setShouldCache(false);
        }

        @Override
        public Map<String, String> getHeaders() {
            return request.headers();
        }

        @Override
        public String getBodyContentType() {
            return request.getContentType();
        }

        @Override
        public byte[] getBody() throws AuthFailureError {
            Map<String, String> params = request.body();
            // No params means an empty body, and the encrypt middleware is skipped.
            if (params == null || params.isEmpty()) {
                return new byte[0];
            }
            try {
                byte[] bytes = com.mivaria.operate.support.network.Method.encodeParameters(params).getBytes("UTF-8");
                // The form-encoded UTF-8 bytes pass through the encrypt middleware for this url
                // before they are sent.
                return NetworkContext.applyEncryptMiddleware(request.url, bytes);
            } catch (UnsupportedEncodingException e) {
                // UTF-8 is a standard charset, so this branch only turns the checked exception
                // into one Volley's signature allows.
                throw new AuthFailureError(e.getMessage());
            }
        }

        @Override
        protected com.android.volley.Response<Response> parseNetworkResponse(NetworkResponse response) {
            String contentType = response.headers == null ? null : response.headers.get("Content-Type");
            // A Content-Type containing xcrypt=1 tells the decrypt middleware that the reply is
            // encrypted.
            boolean encryptTag = contentType != null && contentType.contains("xcrypt=1");
            byte[] bytes = NetworkContext.applyDecryptMiddleware(getUrl(), encryptTag, response.data);
            NetworkContext.applyAfterMiddleware(getUrl(), request.body(), bytes);
            // Any status Volley hands to this method counts as arrived, so code is 0 and success
            // is true. Judging the status is left to Response.interpret.
            Response ro = new Response().code(0).success(true).status(response.statusCode)
                    .headers(response.headers).body(bytes, bytes == null ? 0 : bytes.length);
            ro.print();
            // A null cache entry matches setShouldCache(false).
            return com.android.volley.Response.success(ro, null);
        }

        @Override
        protected void deliverResponse(Response response) {
            listener.onFinished(new AlResult<>(0, true, "", response));
        }

        @Override
        public void deliverError(VolleyError error) {
            int status;
            int code;
            // A reply with a status maps through URLExecutor.toErrorCode. Without a status, a
            // timeout becomes 187 with status 408, an unknown host becomes 184 with 400, and
            // anything else becomes 185 with 400.
            if (error.networkResponse != null) {
                status = error.networkResponse.statusCode;
                code = URLExecutor.toErrorCode(status);
            } else if (error instanceof TimeoutError) {
                status = 408;
                code = 187;
            } else if (error instanceof NoConnectionError && error.getCause() instanceof UnknownHostException) {
                status = 400;
                code = 184;
            } else {
                status = 400;
                code = 185;
            }
            AlLog.e(error, "volley request failed: %s, code: %s, status: %s", getUrl(), code, status);
            NetworkContext.recovery().reportHttp(getUrl(), status);
            Response ro = new Response().code(code).status(status);
            listener.onFinished(new AlResult<>(code, false, Res.string("thee_network_error_normal"), ro));
        }
    }
}

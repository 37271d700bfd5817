/*
 * Runs a Request on the calling thread with HttpURLConnection and turns the outcome into a
 * Response. It opens the connection through the request's Method, maps the HTTP status to an
 * internal code, and copies the first value of each header. It reads the body unless the method or
 * status rules one out, then passes the bytes through NetworkContext's decryption. Failure paths
 * and the no-body success path report a status to domain recovery; a successful body read does
 * not.
 */
package com.mivaria.operate.support.network;

import com.mivaria.operate.support.AlLog;
import com.mivaria.operate.support.Misc;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

class URLExecutor {

    public static final int MIN_STATUS = 100;

    public URLExecutor() {
    }

    /**
     * http get and post
     *
     * @param request Request
     */
    public Response execute(Request request) {

        // print() calls request.url(), so domain-recovery lookup can already rewrite the URL
        // before it is captured on the next line.
        request.print();

        // This URL, with query string, is the one used in every log message and recovery report
        // below.
        String url = request.url();
        HttpURLConnection connection = null;

        try {
            connection = request.httpMethod.openConnection(request);
        } catch (Exception e) {
            AlLog.e(e, "openConnection failed on io error: %s, %s", url, e.getMessage());
        }

        if (connection == null) {
            // A failure to open the connection gives code 184 with no HTTP status, and recovery
            // sees it as a 400.
            NetworkContext.recovery().reportHttp(url, 400);
            return new Response().code(184);
        }

        Response ro = new Response();

        InputStream inputStream = null;

        try {

            // This call also performs the exchange. For POST the body has already been written
            // during openConnection.
            int statusCode = connection.getResponseCode();
            int errorCode = toErrorCode(statusCode);
            if (errorCode != 0) {
                NetworkContext.recovery().reportHttp(url, statusCode);
                return ro.code(errorCode).status(statusCode);
            }

            final Map<String, String> headers = new HashMap<>();
            Set<Map.Entry<String, List<String>>> rhs = connection.getHeaderFields().entrySet();
            for (Map.Entry<String, List<String>> entry : rhs) {
                if (entry.getKey() != null) {
                    // Only the first value of a multi-valued header is kept. The status-line entry
                    // has a null key and is skipped.
                    headers.put(entry.getKey(), entry.getValue().get(0));
                }
            }

            ro.headers(headers).status(statusCode);
            // HEAD requests and 1xx, 204 and 304 responses count as success with headers and
            // status but no body.
            if (!hasResponseBody(request.method(), statusCode)) { // head or 204, 304
                ro.code(0).success(true);
                ro.print();
                NetworkContext.recovery().reportHttp(url, statusCode);
                return ro;
            }

            inputStream = openStream(connection);

            // openStream falls back to the error stream, which can also be null.
            if (inputStream == null) {
                NetworkContext.recovery().reportHttp(url, 503); // service not available
                return ro.code(183);
            }

            final byte[] bytes = Misc.getBytesFromStream(inputStream);

            //计算数据的真实长度
            int contentLength = connection.getContentLength();

            // The response is treated as encrypted only when its Content-Type contains "xcrypt=1".
            boolean encryptTag = headers.containsKey("Content-Type")
                    && String.valueOf(headers.get("Content-Type")).contains("xcrypt=1");
            ro.body(NetworkContext.applyDecryptMiddleware(url, encryptTag, bytes), contentLength)
                    .success(true);

        } catch (UnknownHostException e) {
            ro.code(184);
            AlLog.e(e, "execute url failed on host error: %s, %s", url, e.getMessage());
            NetworkContext.recovery().reportHttp(url, 400);
        } catch (SocketTimeoutException e) {
            ro.code(187);
            AlLog.e(e, "execute url failed on timeout error: %s, %s", url, e.getMessage());
            NetworkContext.recovery().reportHttp(url, 408);
        } catch (IOException e) {
            ro.code(185);
            AlLog.e(e, "execute url failed on io error: %s, %s", url, e.getMessage());
            NetworkContext.recovery().reportHttp(url, 400);
        } finally {
            // Runs on the early returns above as well, so every path disconnects and closes the
            // stream.
            connection.disconnect();
            Misc.close(inputStream);
        }

        ro.print();
        return ro;
    }

    /**
     * With GET, a 200 returns true; 150, 204 and 304 return false, and HEAD returns false for any
     * status.
     */
    public static boolean hasResponseBody(int method, int statusCode) {
        return method != Method.HEAD.value()
                && !(MIN_STATUS <= statusCode && statusCode < HttpURLConnection.HTTP_OK)
                && statusCode != HttpURLConnection.HTTP_NO_CONTENT
                && statusCode != HttpURLConnection.HTTP_NOT_MODIFIED;
    }

    /**
     * Maps a status to an internal code, where 0 means go on. For example 200 and 302 give 0, 401
     * and 403 give 181, 404 gives 182, and 418 and 503 also give 182 through the default range
     * checks. A status of -1 gives 183.
     */
    public static int toErrorCode(int statusCode) {
        int errorCode = 0;
        switch (statusCode) {
            case -1: // no valid HTTP status
                errorCode = 183;
                break;
            case HttpURLConnection.HTTP_UNAUTHORIZED:
            case HttpURLConnection.HTTP_FORBIDDEN:
                errorCode = 181;
                break;
            case HttpURLConnection.HTTP_BAD_REQUEST:
            case HttpURLConnection.HTTP_NOT_FOUND:
            case HttpURLConnection.HTTP_BAD_METHOD:
            case HttpURLConnection.HTTP_NOT_ACCEPTABLE:
            case HttpURLConnection.HTTP_PROXY_AUTH:
            case HttpURLConnection.HTTP_CLIENT_TIMEOUT:
            case HttpURLConnection.HTTP_CONFLICT:
            case HttpURLConnection.HTTP_GONE:
            case HttpURLConnection.HTTP_LENGTH_REQUIRED:
            case HttpURLConnection.HTTP_PRECON_FAILED:
            case HttpURLConnection.HTTP_REQ_TOO_LONG:
            case HttpURLConnection.HTTP_UNSUPPORTED_TYPE:
                errorCode = 182;
                break;
            default:
                if (statusCode >= 400 && statusCode <= 499)
                    errorCode = 182;
                else if (statusCode >= 500 && statusCode <= 599)
                    errorCode = 182;
                break;
        }

        return errorCode;
    }

    /**
     * When getInputStream throws, the error stream is used instead, so a body sent with an error
     * status can still be read.
     */
    public final InputStream openStream(HttpURLConnection connection) {
        InputStream inputStream;

        try {
            inputStream = connection.getInputStream();
        } catch (IOException e) {
            e.printStackTrace();
            inputStream = connection.getErrorStream();
        }
        return inputStream;
    }

}

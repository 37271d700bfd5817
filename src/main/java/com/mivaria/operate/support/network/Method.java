/*
 * Builds a ready-to-use HttpURLConnection for each supported HTTP verb. Every constant goes
 * through the shared openConnection(URL, Map). That method maps the host through
 * NetworkContext.dns and keeps certificate checks and the Host header on the original host. It
 * also sets the method, timeouts and caching. POST also form-encodes its body parameters, runs
 * them through the encryption middleware and writes them before returning the connection. value()
 * gives each verb a number that Request.method() and URLExecutor compare against, for example to
 * skip reading a body for HEAD.
 */
package com.mivaria.operate.support.network;

import android.text.TextUtils;

import com.mivaria.operate.support.AlLog;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;

public enum Method {
    GET("GET") {
        @Override
        public HttpURLConnection openConnection(Request request) throws IOException {
            return openConnectionWith(request);
        }

        @Override
        public int value() {
            return 0;
        }
    },
    HEAD("HEAD") {
        @Override
        public HttpURLConnection openConnection(Request request) throws IOException {
            return openConnectionWith(request);
        }

        @Override
        public int value() {
            return 4;
        }
    },
    POST("POST") {
        @Override
        public HttpURLConnection openConnection(Request request) throws IOException {

            // Uses the same DNS, header and timeout setup as GET and HEAD, then writes the body.
            // Calling request.url() here may rewrite the request's stored URL through domain
            // recovery.
            HttpURLConnection connection = openConnection(new URL(request.url()), request.requestHeaders.toMap());
            byte[] bytes = getBody(request);
            addBody(connection, request.getContentType(), bytes);
            return connection;
        }

        /**
         * Gets the body content from a request.
         *
         * @param request request
         * @return byte[] [UTF-8编码] 若无body参数则返回 0byte
         * @throws UnsupportedEncodingException
         */
        public byte[] getBody(Request request) throws UnsupportedEncodingException {

            Map<String, String> params = request.bodyParams;

            // An empty array is returned when there are no parameters, so addBody still enables
            // output and writes zero bytes instead of receiving null.
            byte[] bytes = new byte[0];

            if (params != null && !params.isEmpty()) {

                bytes = encodeParameters(params).getBytes("UTF-8");
                // Only a non-empty body reaches the encryption middleware. With no middleware set,
                // or a URL it does not accept, the plain UTF-8 form bytes come back unchanged.
                return NetworkContext.applyEncryptMiddleware(request.url, bytes);

            } else {
                // return 空body = 0byte
                return bytes;
            }
        }

        // setDoOutput has to come before getOutputStream. The try-with-resources closes the stream
        // once the bytes are written, before URLExecutor asks for the response code.
        public void addBody(HttpURLConnection connection, String contentType, byte[] bytes) throws IOException {

            connection.setDoOutput(true);

            // A Content-Type already copied in from the request headers wins over the default form
            // type from Request.getContentType().
            if (!connection.getRequestProperties().containsKey("Content-Type")) {

                connection.setRequestProperty("Content-Type", contentType);

            }

            try (DataOutputStream outputStream = new DataOutputStream(connection.getOutputStream())) {

                outputStream.write(bytes);

            }
        }

        @Override
        public int value() {
            return 1;
        }
    };

    final String name;

    /**
     * Joins entries as key=value pairs separated by '&', in the map's iteration order. For example
     * {"a":"1 2","b":null} gives "a=1+2": URLEncoder turns a space into '+', and entries with a
     * null key or value are dropped.
     */
    public static String encodeParameters(Map<String, String> params) {
        StringBuilder encodedParams = new StringBuilder();

        for (Map.Entry<String, String> entry : params.entrySet()) {
            String key = entry.getKey();
            String value = entry.getValue();
            if (key == null || value == null) {
                continue;
            }
            // The separator is added only before a kept entry, so skipped null entries never leave
            // a leading or doubled '&'.
            if (encodedParams.length() != 0) {
                encodedParams.append('&');
            }
            try {
                encodedParams.append(URLEncoder.encode(key, "UTF-8"));
                encodedParams.append('=');
                encodedParams.append(URLEncoder.encode(value, "UTF-8"));
            } catch (UnsupportedEncodingException e) {
                encodedParams.append(key);
                encodedParams.append("=");
                encodedParams.append(value);
            }
        }
        return encodedParams.toString();
    }

    public static String joinParams(String url, Map<String, String> params) {
        StringBuilder sb = new StringBuilder(TextUtils.isEmpty(url) ? "" : url);
        if (params == null || params.isEmpty()) {
            return sb.toString();
        }
        if (url.indexOf('?') == -1) { // 完全不带参数
            sb.append("?");
            // 添加第一个参数，前面有"?"
            sb.append(encodeParameters(params));
        } else {
            if (url.endsWith("&")) {
                sb.append(encodeParameters(params));
            } else {
                sb.append("&");
                sb.append(encodeParameters(params));
            }
        }
        return sb.toString();
    }

    /**
     * NetworkContext.dns is read directly instead of through dnsService(), so it has to be
     * assigned before any connection is opened.
     */
    public HttpURLConnection openConnection(URL url, Map<String, String> requestHeaders) throws IOException {
        HttpURLConnection connection;
        // http -> ip
        URL resolveUrl = NetworkContext.dns.resolveURL(url);
        AlLog.v("[HTTP-DNS] origin: %s, resolved: %s", url, resolveUrl);
        // ssl处理
        if (resolveUrl.getProtocol().equalsIgnoreCase("https")) {
            HttpsURLConnection httpsConnection = (HttpsURLConnection) resolveUrl.openConnection();
            connection = httpsConnection;
            final String originHost = url.getHost();
            // The host name passed to verify is ignored. The session is checked against the
            // original host with the platform's default verifier, so a certificate issued for the
            // original domain matches even when the connection went to a resolved address.
            httpsConnection.setHostnameVerifier(new HostnameVerifier() {
                @Override
                public boolean verify(String s, SSLSession sslSession) {
                    return HttpsURLConnection.getDefaultHostnameVerifier().verify(originHost, sslSession);
                }
            });
        } else {
            // Only this plain-HTTP branch copies the global follow-redirects setting onto the
            // connection.
            connection = createConnection(resolveUrl);
        }

        if (requestHeaders != null && !requestHeaders.isEmpty()) {
            for (Map.Entry<String, String> entry : requestHeaders.entrySet()) {
                // Headers with an empty name are skipped; their values are passed through as
                // given.
                if (!TextUtils.isEmpty(entry.getKey())) {
                    connection.setRequestProperty(entry.getKey(), entry.getValue());
                }
            }
        }
        // Set after the caller's headers, so it overrides any Host header the request carried.
        connection.setRequestProperty("Host", url.getHost());
        //Gzip 使用明文 identity 关闭
        connection.setRequestProperty("Accept-Encoding", "identity");
        // Uses the enum's own name field, for example "POST", as the request method.
        connection.setRequestMethod(name);
        connection.setConnectTimeout(Request.TIMEOUT_CONNECTION);
        connection.setReadTimeout(Request.TIMEOUT_READ_STREAM);
        connection.setUseCaches(false);
        connection.setDoInput(true);
        return connection;
    }

    public HttpURLConnection openConnectionWith(Request request) throws IOException {
        return openConnection(new URL(request.url()), request.requestHeaders.toMap());
    }

    private HttpURLConnection createConnection(URL url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        connection.setInstanceFollowRedirects(HttpURLConnection.getFollowRedirects());
        return connection;
    }

    Method(String name) {
        this.name = name;
    }

    public abstract HttpURLConnection openConnection(Request request) throws IOException;

    public abstract int value();

}

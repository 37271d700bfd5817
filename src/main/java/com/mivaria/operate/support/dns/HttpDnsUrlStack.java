package com.mivaria.operate.support.dns;

import com.android.volley.toolbox.HurlStack;
import com.mivaria.operate.support.network.Method;
import com.mivaria.operate.support.network.NetworkContext;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Volley's stack with the connections that {@link Method} opens: through the DNS service, keeping
 * the original host for the Host header and the certificate check.
 */
public class HttpDnsUrlStack extends HurlStack {

    public HttpDnsUrlStack() {
        NetworkContext.dnsService();
    }

    @Override
    protected HttpURLConnection createConnection(URL url) throws IOException {
        return Method.GET.openConnection(url, null);
    }
}

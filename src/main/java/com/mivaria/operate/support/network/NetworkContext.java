/*
 * Holds the process-wide network state in static fields: the Volley queue and network, the DNS
 * service, the crypto and after-response middlewares, the shared retry policy and the
 * domain-recovery helper. init creates the queue once and installs a default TLS socket factory.
 * addRequest adds straight to queue, so init must run first. Request bodies and responses pass
 * through applyEncryptMiddleware and applyDecryptMiddleware, which return their input untouched
 * unless a CryptMiddleware is set and accepts the URL. The restore interval starts at one hour and
 * can be replaced from server config through updateRestoreMs.
 */
package com.mivaria.operate.support.network;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.ExecutorDelivery;
import com.android.volley.Network;
import com.android.volley.RequestQueue;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.BasicNetwork;
import com.android.volley.toolbox.DiskBasedCache;
import com.mivaria.operate.support.AlContext;
import com.mivaria.operate.support.AlLog;
import com.mivaria.operate.support.dns.DnsService;
import com.mivaria.operate.support.dns.HttpDnsUrlStack;
import com.mivaria.operate.support.network.toolbox.DomainRecovery;

import java.io.File;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

public class NetworkContext {

    /**
     * In seconds; 3600 * 1000 gives the default restoreIntervalMs of 3,600,000 ms.
     */
    public static final long DEFAULT_RESTORE_SECS = 3600L;
    // thread pool size
    public static final int POOL_SIZE = 4;

    public static RequestQueue queue;
    public static Network network;
    public static DnsService dns;
    /**
     * Held in milliseconds; read through restoreMs().
     */
    public static long restoreIntervalMs = DEFAULT_RESTORE_SECS * 1000;
    // 网络加密中间件
    public static CryptMiddleware cryptMiddleware;
    // 网络后置中间件
    public static List<AfterMiddleware> afterMiddlewares;
    public static DefaultRetryPolicy retryPolicy;
    //域名恢复中间件
    public static final DomainRecovery domainRecovery;

    static {
        afterMiddlewares = new ArrayList<>();
        // Every request added through addRequest shares this one policy, with a 15000 ms initial
        // timeout, a backoff multiplier of 1.0 and a maximum retry count of -1.
        retryPolicy = new FixedRetryPolicy(15000, -1, 1.0f);
        //域名恢复中间件
        domainRecovery = new DomainRecovery();
    }

    /**
     * The queue is built only on the first call; the TLS socket factory is installed again on
     * every call.
     */
    public static void init(Context context) {
        if (queue == null) {
            queue = createQueue(context);
        }
        trustHttpsHost();
    }

    /**
     * Domain lists and fallback IPs are registered with recovery only after the queue exists.
     */
    public static void init(Context context, String[][] domainLists, String[] ips, String tag, DomainRecovery.Listener analytics) {
        init(context);
        domainRecovery.register(domainLists, ips, tag, analytics);
    }

    public static void setCryptMiddleware(CryptMiddleware cryptMiddleware) {
        NetworkContext.cryptMiddleware = cryptMiddleware;
    }

    public static void addAfterMiddleware(AfterMiddleware afterMiddleware) {
        afterMiddlewares.add(afterMiddleware);
    }

    /**
     * Converts seconds with long arithmetic, so a value of 1800 becomes 1,800,000 ms without int
     * overflow.
     */
    public static void updateRestoreMs(long second) {
        AlLog.v("[DomainRecovery] update restore time from server config: %s(secs)", second);
        restoreIntervalMs = second * 1000;
    }

    public static long restoreMs() {
        return restoreIntervalMs;
    }

    /**
     * Tags every request with its class name, so all requests of one class share a tag. Any retry
     * policy already set on the request is replaced with the shared one.
     */
    public static void addRequest(com.android.volley.Request<?> req) {
        req.setTag(req.getClass().getName());
        req.setRetryPolicy(retryPolicy);
        queue.add(req);
    }

    /**
     * Created and registered with the main directory on the first call, then reused for later
     * calls.
     */
    public static DnsService dnsService() {
        if (dns == null) {
            dns = new DnsService();
            dns.registerResolver(AlContext.options().mainDir());
        }
        return dns;
    }

    public static Network network() {
        return network;
    }

    public static DomainRecovery recovery() {
        return domainRecovery;
    }

    /**
     * 解密中间件，对加密的数据报文进行解密
     *
     * @param url             请求地址 for 解密模式的支持性判断依据
     * @param hasEncryptedTag 根据 http headers 判断是否通过加密
     * @param bytes           原始数据
     * @return decrypt(bytes); 如果不可解密或者未加密则返回原数据
     */
    public static byte[] applyDecryptMiddleware(String url, boolean hasEncryptedTag, byte[] bytes) {
        if (cryptMiddleware == null || bytes == null
                || !cryptMiddleware.acceptable(url)) {
            return bytes;
        }
        CryptMiddleware middleware = cryptMiddleware;
        if (hasEncryptedTag) {
            // When the parameters are reported as expired, onParamsExpired is called, but the same
            // bytes are still passed to decrypt afterwards.
            if (middleware.isParamsExpired(bytes)) {
                middleware.onParamsExpired();
            }
            byte[] newBytes = middleware.decrypt(bytes);
            AlLog.v("[Crypt] encrypt url: %s, raw length: %s, decrypt length: %s", url, bytes.length, newBytes == null ? 0 : newBytes.length);
            // The result of decrypt is returned as is and may be null; the log then reports a
            // length of 0.
            return newBytes;
        }
        return bytes;
    }

    /**
     * 加密中间件, 对需要计算MAC或加密传输的数据报文统一进行加密
     *
     * @param url   请求地址 for 加密模式的支持性判断依据
     * @param bytes 原始数据
     * @return encrypt(bytes); 如果不可加密则返回原数据
     */
    public static byte[] applyEncryptMiddleware(String url, byte[] bytes) {
        if (cryptMiddleware == null || bytes == null) {
            return bytes;
        }
        byte[] output = bytes;
        // Only URLs the middleware accepts are encrypted; any other URL gets its bytes back
        // unchanged.
        if (cryptMiddleware.acceptable(url)) { // 判断是否需要加密
            output = cryptMiddleware.encrypt(bytes); // 加密
            AlLog.v("[Crypt] encrypt url: %s, raw length: %s, cipher length: %s", url, bytes.length, output.length);
        }
        return output;
    }

    /**
     * 后置中间件，对已解析好的原始参数做最终处理。
     *
     * @param url   请求地址
     * @param parms 解密后的参数信息
     * @param bytes 解密后的返回内容
     */
    public static void applyAfterMiddleware(String url, Map<String, String> parms, byte[] bytes) {
        // Handlers run in the order they were added. An exception from one stops the later ones
        // and propagates to the caller.
        for (AfterMiddleware middleware : afterMiddlewares) {
            middleware.handle(url, parms, bytes);
        }
    }

    /**
     * Also assigns the static network field as a side effect. The cache directory is resolved only
     * on the cache's first get() and then reused. The queue starts with POOL_SIZE dispatcher
     * threads.
     */
    public static RequestQueue createQueue(Context context) {
        final Context appContext = context;
        DiskBasedCache cache = new DiskBasedCache(new DiskBasedCache.FileSupplier() {
            File cachedFile = null;

            @Override
            public File get() {
                if (cachedFile == null) {
                    cachedFile = new File(appContext.getCacheDir(), "volley");
                }
                return cachedFile;
            }
        });
        network = new BasicNetwork(new HttpDnsUrlStack());
        ExecutorDelivery safeDelivery = new SafeExecutorDelivery();
        RequestQueue queue = new RequestQueue(cache, network, POOL_SIZE, safeDelivery);
        queue.start();
        return queue;
    }

    public static void trustHttpsHost() {
        try {
            SSLContext sc = SSLContext.getInstance("TLS");
            // Null key and trust managers make SSLContext use the platform defaults. The resulting
            // factory becomes the default for every HttpsURLConnection opened afterwards,
            // including those from Method. Any failure is only logged.
            sc.init(null, null, new SecureRandom());
            HttpsURLConnection.setDefaultSSLSocketFactory(sc.getSocketFactory());
        } catch (Throwable e) {
            AlLog.e(e, "set network context error");
        }
    }

    /**
     * Delivers results on the main looper. If posting a response throws synchronously, the error
     * is turned into a VolleyError and sent through postError instead of reaching the dispatcher.
     */
    public static class SafeExecutorDelivery extends ExecutorDelivery {

        public SafeExecutorDelivery() {
            super(new Handler(Looper.getMainLooper()));
        }

        @Override
        public void postResponse(com.android.volley.Request<?> request, com.android.volley.Response<?> response, Runnable runnable) {
            try {
                super.postResponse(request, response, runnable);
            } catch (Throwable e) {
                super.postError(request, new VolleyError(e));
            }
        }
    }

    public static class FixedRetryPolicy extends DefaultRetryPolicy {

        public FixedRetryPolicy(int initialTimeoutMs, int maxNumRetries, float backoffMultFactor) {
            super(initialTimeoutMs, maxNumRetries, backoffMultFactor);
        }

        @Override
        public int getCurrentTimeout() {
            // Any timeout below 0 or above 0x10000 is replaced with 150000. The default 15000 is
            // returned unchanged.
            int s = super.getCurrentTimeout();
            if (s < 0 || s > 0x10000) {
                return 150000;
            }
            return s;
        }
    }

}

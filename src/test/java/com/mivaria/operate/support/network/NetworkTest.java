/*
 * Exercises the network layer against the local Backend routes. Request builds and sends calls,
 * URLExecutor maps HTTP statuses and failures to codes, ResponseModel classes parse results, and
 * NetworkDataProvider caches loads by URL. It also covers the crypt and after-middlewares held
 * statically in NetworkContext, domain switching in DomainRecovery and DnsService's saved
 * addresses. Tests that change NetworkContext statics set them back at the end, since later tests
 * share them.
 */
package com.mivaria.operate.support.network;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.mivaria.operate.support.AlResult;
import com.mivaria.operate.support.network.toolbox.DomainRecovery;
import com.mivaria.operate.testing.Sdk;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import backend.Backend;

@RunWith(RobolectricTestRunner.class)
public class NetworkTest {

    /** A model of the echo route's result. */
    public static class Echo implements ResponseModel {
        public String name;
        public String page;

        @Override
        public boolean isSuccess(int httpCode, JSONObject response) {
            return httpCode == 200 && response.optInt("code", -1) == 0;
        }

        @Override
        public void parse(JSONObject result) {
            name = result.optString("name");
            page = result.optString("page");
        }
    }

    @Before
    public void setUp() {
        Sdk.app();
        // echo returns the name from the body and the page from the query, so a test can see where
        // each parameter went.
        Backend.routes.put("echo", call -> Backend.ok(new JSONObject()
                .put("name", call.param("name")).put("page", call.query.get("page"))));
        Backend.routes.put("denied", call -> new Backend.Reply(403, "text/plain", "denied".getBytes()));
        Backend.routes.put("missing", call -> new Backend.Reply(404, "text/plain", "missing".getBytes()));
        // Cleared directly so a middleware left by another test cannot change bodies here.
        NetworkContext.cryptMiddleware = null;
    }

    @Test
    public void syncPostCarriesBodyAndQueryAndIsParsedByTheModel() {
        AlResult<Echo> result = Request.post().api(Backend.url("echo")).params("page", "2")
                .body("name", "阿明 x").header("X-A", "1").execute(Echo.class);

        assertTrue(result.success());
        assertEquals("阿明 x", result.data().name);
        assertEquals("2", result.data().page);
        assertEquals("1", Backend.callsTo("echo").get(Backend.callsTo("echo").size() - 1).header("X-A"));
    }

    @Test
    public void asyncRequestAnswersOnTheMainThroughTheQueue() {
        AtomicReference<AlResult<Echo>> out = new AtomicReference<>();
        Request.post().api(Backend.url("echo")).body("name", "q").execute(Echo.class, out::set);
        // The callback is posted to the main looper, so the test waits instead of reading at once.
        Sdk.await(() -> out.get() != null);
        assertEquals("q", out.get().data().name);

        AtomicReference<AlResult<Response>> raw = new AtomicReference<>();
        Request.get().api(Backend.url("missing")).execute(raw::set);
        Sdk.await(() -> raw.get() != null);
        // A 404 maps to 182 and counts as a network error.
        assertEquals(182, raw.get().code());
        assertTrue(raw.get().isNetworkError());
    }

    @Test
    public void registryAnswersAwaitsAndFetches() {
        String url = Backend.url("echo") + "?page=7";
        assertNull(NetworkDataProvider.provide(url, Echo.class));
        List<String> pages = new ArrayList<>();
        NetworkDataProvider.provide(url, Echo.class, (code, msg, data) -> pages.add(code + ":" + data));
        // With nothing registered, the callback answers at once with code 3 and no data.
        assertEquals("3:null", pages.get(0));

        // Registering starts the load, so the next provide finds it still loading.
        NetworkDataProvider.register(url, new NetworkData(Request.get().api(url)));
        // loading: joins the load
        NetworkDataProvider.provide(url, Echo.class, (code, msg, data) -> pages.add(data.page));
        Sdk.await(() -> pages.size() == 2);
        assertEquals("7", pages.get(1));
        // fulfilled: answered from memory at once
        assertEquals("7", NetworkDataProvider.provide(url, Echo.class).page);
        NetworkDataProvider.provide(url, Echo.class, (code, msg, data) -> pages.add(code + data.page));
        // Code 0 followed by page 7.
        assertEquals("07", pages.get(2));

        String failing = Backend.url("missing");
        NetworkData failed = new NetworkData(Request.get().api(failing));
        NetworkDataProvider.register(failing, failed);
        // State reads 1 once the load has failed.
        Sdk.await(() -> failed.state() == 1);
        // failed: fetched again
        NetworkDataProvider.provide(failing, (code, msg, data) -> pages.add("again" + code));
        // Providing a failed entry starts a new fetch at once; state is 2 while it runs.
        assertEquals(2, failed.state());
        Sdk.await(() -> pages.size() == 4);
        assertEquals("again182", pages.get(3));
    }

    @Test
    public void executorMapsStatusesAndFailures() {
        // 403 maps to 181, 404 to 182, a refused connection to 185 and a malformed URL to 184. -1
        // maps to 183, 503 to 182 and a 3xx to 0.
        assertEquals(181, Request.get().api(Backend.url("denied")).execute().code());
        assertEquals(182, Request.get().api(Backend.url("missing")).execute().code());
        assertEquals(185, Request.get().api("http://127.0.0.1:1/x").execute().code());
        assertEquals(184, Request.get().api("notaurl").execute().code());
        assertEquals(183, URLExecutor.toErrorCode(-1));
        assertEquals(182, URLExecutor.toErrorCode(503));
        assertEquals(0, URLExecutor.toErrorCode(302));

        // Bodies are expected except for HEAD and for 204, 304 and 1xx statuses.
        assertTrue(URLExecutor.hasResponseBody(Method.GET.value(), 200));
        assertFalse(URLExecutor.hasResponseBody(Method.HEAD.value(), 200));
        assertFalse(URLExecutor.hasResponseBody(Method.POST.value(), 204));
        assertFalse(URLExecutor.hasResponseBody(Method.GET.value(), 304));
        assertFalse(URLExecutor.hasResponseBody(Method.GET.value(), 101));
        // a success without a body keeps its domain in use
        NetworkContext.recovery().register(new String[][]{{"127.0.0.1", "localhost"}}, null, "api", null);
        Response head = Request.head().api(Backend.url("echo")).execute();
        // The lookup still returns the first host, because an empty body is not a failure.
        assertEquals(Backend.url("echo"), NetworkContext.recovery().lookup(Backend.url("echo")));
        // Registering nulls removes the list, so other tests see plain URLs.
        NetworkContext.recovery().register(null, null, null, null);
        assertEquals(0, head.code());
        assertEquals(0, head.body().length);
    }

    @Test
    public void parametersAndJsonBody() {
        Map<String, String> params = new LinkedHashMap<>();
        params.put("a", "1");
        params.put(null, "x");
        params.put("b", "x y&");
        params.put("c", null);
        // Null keys and null values are dropped, and values are form-encoded: the space becomes +
        // and & becomes %26.
        assertEquals("a=1&b=x+y%26", Method.encodeParameters(params));
        assertEquals("u?a=1&b=x+y%26", Method.joinParams("u", params));
        assertEquals("u?k=v&a=1&b=x+y%26", Method.joinParams("u?k=v", params));
        // joinParams adds ? or &, and does not double a trailing &.
        assertEquals("u?k=v&a=1&b=x+y%26", Method.joinParams("u?k=v&", params));
        assertEquals("u", Method.joinParams("u", null));

        // Null body values are dropped, and a numeric string becomes a JSON number, while ab and
        // the empty string stay strings.
        assertEquals("{\"id\":42}", Request.toJsonBody(Request.post().body("id", "42").body("z", null)));
        assertEquals("{\"n\":\"ab\"}", Request.toJsonBody(Request.post().body("n", "ab")));
        // Query params are not part of the JSON body.
        assertEquals("{\"e\":\"\"}", Request.toJsonBody(Request.post().params("q", "1").body("e", "")));
        assertEquals("{}", Request.toJsonBody(Request.post()));
    }

    @Test
    public void cryptMiddlewareAppliesOnlyToAcceptedUrls() {
        NetworkContext.setCryptMiddleware(new CryptMiddleware() {
            @Override public boolean acceptable(String url) { return url.contains("secure"); }
            @Override public byte[] encrypt(byte[] bytes) { return ("E" + new String(bytes)).getBytes(); }
            @Override public byte[] decrypt(byte[] bytes) { return new String(bytes).substring(1).getBytes(); }
            @Override public boolean isParamsExpired(byte[] bytes) { return bytes.length == 1; }
            @Override public void onParamsExpired() { NetworkContext.restoreIntervalMs = -7; }
        });
        byte[] plain = "a=1".getBytes(StandardCharsets.UTF_8);
        assertArrayEquals("Ea=1".getBytes(), NetworkContext.applyEncryptMiddleware("https://h/secure", plain));
        assertArrayEquals(plain, NetworkContext.applyEncryptMiddleware("https://h/open", plain));
        // Decrypt runs only when the flag is true; with false the bytes come back unchanged.
        assertArrayEquals(plain, NetworkContext.applyDecryptMiddleware("https://h/secure", true, "Ea=1".getBytes()));
        assertArrayEquals("Ea=1".getBytes(), NetworkContext.applyDecryptMiddleware("https://h/secure", false, "Ea=1".getBytes()));
        // A one-byte reply counts as expired in this middleware, so decrypting it calls
        // onParamsExpired, which sets the restore interval read back below.
        NetworkContext.applyDecryptMiddleware("https://h/secure", true, "E".getBytes());
        assertEquals(-7, NetworkContext.restoreMs());
        // Puts the default restore interval back for later tests.
        NetworkContext.updateRestoreMs(NetworkContext.DEFAULT_RESTORE_SECS);

        List<String> seen = new ArrayList<>();
        NetworkContext.addAfterMiddleware((url, params, bytes) -> seen.add(params.get("name") + new String(bytes)));
        // The content-type flag marks the reply for decryption, and the route echoes the body it
        // got with one more E in front.
        Backend.routes.put("secure", call -> new Backend.Reply(200, "text/plain; xcrypt=1",
                ("E" + new String(call.body)).getBytes()));
        AtomicReference<AlResult<Response>> out = new AtomicReference<>();
        Request.post().api(Backend.url("secure")).body("name", "n").execute(out::set);
        Sdk.await(() -> out.get() != null);
        // the body went encrypted, the reply came back decrypted twice over: once by the server's E
        assertEquals("Ename=n", out.get().data().string());
        // The after-middleware sees the request params and the reply bytes after decryption: n,
        // then Ename=n.
        assertEquals("nEname=n", seen.get(0));
        NetworkContext.afterMiddlewares.clear();
    }

    @Test
    public void domainsSwitchOnFailureAndRestore() {
        DomainRecovery recovery = new DomainRecovery();
        List<String> changes = new ArrayList<>();
        recovery.register(new String[][]{{"a.example", "b.example"}}, new String[]{"10.0.0.9"}, "api",
                (tag, from, to) -> changes.add(tag + ":" + from + ">" + to));
        // The first domain maps to itself until it fails, and other hosts pass through.
        assertEquals("https://a.example/p?x=1", recovery.lookup("https://a.example/p?x=1"));
        assertEquals("https://other/p", recovery.lookup("https://other/p"));

        recovery.reportHttp("https://a.example/p", 200);
        // A 503 after a 200 moves the list on, keeping scheme, port and path.
        recovery.reportHttp("https://a.example/p", 503);
        assertEquals("https://b.example:8/p", recovery.lookup("https://a.example:8/p"));
        // a late failure of the old domain does not move the list again
        recovery.reportHttp("https://a.example/p", 503);
        // A 408 on the current domain moves on again, to the IP.
        recovery.reportHttp("https://b.example/p", 408);
        assertEquals("https://10.0.0.9/p", recovery.lookup("https://a.example/p"));
        assertEquals("[api:a.example>b.example, api:b.example>10.0.0.9]", changes.toString());

        // With a zero restore interval, lookup goes straight back to the first domain.
        NetworkContext.updateRestoreMs(0);
        assertEquals("https://a.example/p", recovery.lookup("https://b.example/p"));
        NetworkContext.updateRestoreMs(NetworkContext.DEFAULT_RESTORE_SECS);
    }

    @Test
    public void dnsFallsBackToTheLastGoodAddressAndRetryTimeoutIsBounded() throws Exception {
        java.io.File dir = java.nio.file.Files.createTempDirectory("dns").toFile();
        com.mivaria.operate.support.dns.DnsService dns = new com.mivaria.operate.support.dns.DnsService();
        dns.registerResolver(dir);
        java.net.URL local = new java.net.URL("http://localhost:81/a?b=1");
        // A resolvable host is returned unchanged, and its address is saved under dns/ named by
        // host.
        assertEquals(local, dns.resolveURL(local));
        java.io.File saved = new java.io.File(dir, "dns/localhost");
        assertTrue(saved.isFile());
        assertTrue(saved.renameTo(new java.io.File(dir, "dns/nohost.invalid")));
        assertEquals("http://127.0.0.1:81/a?b=1", dns.resolveURL(new java.net.URL("http://nohost.invalid:81/a?b=1")).toString());
        assertEquals("http://other.invalid/", dns.resolveURL(new java.net.URL("http://other.invalid/")).toString());

        assertEquals(15000, NetworkContext.retryPolicy.getCurrentTimeout());
        assertEquals(150000, new NetworkContext.FixedRetryPolicy(70000, 0, 1f).getCurrentTimeout());
    }
}

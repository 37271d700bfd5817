package com.mivaria.operate.provider.security;

import com.mivaria.operate.support.AlLog;
import com.mivaria.operate.support.network.CryptMiddleware;

import java.util.ArrayList;
import java.util.List;

/**
 * AES with the key and iv from the crypt token, on the uris the backend lists.
 */
public class TheeCryptMiddleware implements CryptMiddleware {

    private String key;
    private String iv;
    private final List<String> uris = new ArrayList<>();

    public TheeCryptMiddleware setKey(String key, String iv) {
        this.key = key;
        this.iv = iv;
        return this;
    }

    public TheeCryptMiddleware setUris(List<String> encryptUris, List<String> decryptUris) {
        uris.clear();
        uris.addAll(encryptUris);
        uris.addAll(decryptUris);
        return this;
    }

    /**
     * A url whose path ends with a listed uri.
     */
    @Override
    public boolean acceptable(String url) {
        if (url == null) {
            return false;
        }
        int query = url.indexOf('?');
        String path = query < 0 ? url : url.substring(0, query);
        for (String uri : uris) {
            if (path.endsWith("/" + uri)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public byte[] encrypt(byte[] bytes) {
        return TheeCryptProvider.encrypt(bytes, key, iv);
    }

    @Override
    public byte[] decrypt(byte[] bytes) {
        return TheeCryptProvider.decrypt(bytes, key, iv);
    }

    /**
     * A plain JSON reply where a cipher was due: the backend no longer takes this key.
     */
    @Override
    public boolean isParamsExpired(byte[] bytes) {
        return bytes.length > 0 && bytes[0] == '{';
    }

    /**
     * Fetches new crypt params; on success they replace this middleware.
     */
    @Override
    public void onParamsExpired() {
        new TheeCryptProvider().initCrypt((code, msg) -> AlLog.v("[Crypt] params renewed: %s, %s", code, msg));
    }

    @Override
    public String toString() {
        return "TheeCryptMiddleware{uris=" + uris + '}';
    }
}

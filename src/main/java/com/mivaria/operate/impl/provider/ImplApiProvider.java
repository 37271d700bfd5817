package com.mivaria.operate.impl.provider;

import com.mivaria.operate.provider.ApiProvider;
import com.mivaria.operate.provider.OperateProvider;

import java.util.Map;

/**
 * The game tool's backend: its urls, and the params its calls and events carry.
 */
public class ImplApiProvider {

    public static String url(String path) {
        return ApiProvider.buildUrl(path);
    }

    /**
     * The SDK's common params with the implementation's version.
     */
    public Map<String, String> params() {
        return OperateProvider.getInstance().commonParams().chain("dll_version", com.mivaria.operate.dll.DLLImplApk.VERSION_SYMBOL);
    }
}

package com.mivaria.operate.provider;

/**
 * The backend's address. The host comes from the system property thee.api.host, else the
 * built-in default.
 */
public class ApiProvider {

    public static final String API_HOST = System.getProperty("thee.api.host", "https://sdk-api.example");

    public static final String baseUrl = API_HOST + "/stk/pc/v1.0/";

    public static String buildUrl(String path) {
        return baseUrl + path;
    }
}

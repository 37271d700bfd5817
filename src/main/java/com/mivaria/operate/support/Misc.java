/*
 * Utility helpers that read a whole stream into bytes, turn an Intent into JSON for reports such
 * as OpeExpReport.intent, and close a Closeable quietly.
 */
package com.mivaria.operate.support;

import android.content.Intent;
import android.os.Bundle;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;

public class Misc {

    /**
     * Reads in 8 KB chunks until end of stream; the stream is left open, so the caller closes it,
     * for example with close below.
     */
    public static byte[] getBytesFromStream(InputStream inputStream) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int len;
        while ((len = inputStream.read(buffer)) != -1) {
            out.write(buffer, 0, len);
        }
        return out.toByteArray();
    }

    /**
     * An intent as JSON for logs and reports: action, package, data and extras.
     */
    public static JSONObject toJSONObject(Intent intent) {
        JSONObject json = new JSONObject();
        // A null intent gives an empty object, not null.
        if (intent == null) {
            return json;
        }
        try {
            // A null action, package or data removes that key, so absent fields are left out.
            json.put("action", intent.getAction()).put("package", intent.getPackage()).put("data", intent.getDataString());
            JSONObject extras = new JSONObject();
            Bundle bundle = intent.getExtras();
            if (bundle != null) {
                for (String key : bundle.keySet()) {
                    // Each extra is stored as its String.valueOf text, so a nested bundle becomes
                    // its toString and a null extra becomes "null".
                    extras.put(key, String.valueOf(bundle.get(key)));
                }
            }
            json.put("extras", extras);
        } catch (JSONException ignored) {
        }
        return json;
    }

    public static void close(Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException ignored) {
            }
        }
    }
}

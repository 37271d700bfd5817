/*
 * Asks the backend's conf-uris endpoint which API uris must be encrypted and which decrypted,
 * sending the common parameters, and parses the answer into UriModel for the listener. A list is
 * null when its array is absent from the result, and isValid reports that case.
 */
package com.mivaria.operate.provider.security;

import com.mivaria.operate.provider.ApiProvider;
import com.mivaria.operate.provider.OperateProvider;
import com.mivaria.operate.support.AlListener;
import com.mivaria.operate.support.network.Request;
import com.mivaria.operate.support.network.ResultModel;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Which API uris travel encrypted, from the backend.
 */
public class UrisProvider {

    public void fetchUris(AlListener<UriModel> listener) {
        Request.post().api(ApiProvider.buildUrl("conf-uris"))
                .body(OperateProvider.getInstance().commonParams())
                .execute(UriModel.class, listener);
    }

    public static class UriModel extends ResultModel {

        public List<String> encryptUris;
        public List<String> decryptUris;

        public boolean isValid() {
            return encryptUris != null && decryptUris != null;
        }

        @Override
        public void parse(JSONObject result) {
            // A missing key gives null rather than an empty list, so isValid can tell an absent
            // list from an empty one.
            encryptUris = list(result.optJSONArray("encrypt"));
            decryptUris = list(result.optJSONArray("decrypt"));
        }

        private static List<String> list(JSONArray array) {
            if (array == null) {
                return null;
            }
            List<String> out = new ArrayList<>();
            for (int i = 0; i < array.length(); i++) {
                // optString turns each entry into text rather than failing on a non-string entry.
                out.add(array.optString(i));
            }
            return out;
        }
    }
}

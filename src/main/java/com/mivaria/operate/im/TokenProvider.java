/*
 * Asks the backend's im-token api for a user's IM token by posting the common params plus the
 * given uid and token, then hands the parsed TokenModel to the listener.
 */
package com.mivaria.operate.im;

import com.mivaria.operate.provider.ApiProvider;
import com.mivaria.operate.provider.OperateProvider;
import com.mivaria.operate.support.AlListener;
import com.mivaria.operate.support.network.Request;
import com.mivaria.operate.support.network.ResultModel;

import org.json.JSONObject;

/**
 * The IM token of a user, from the backend.
 */
public class TokenProvider {

    public static void requestToken(String uid, String token, AlListener<TokenModel> listener) {
        Request.post().api(ApiProvider.buildUrl("im-token"))
                .body(OperateProvider.getInstance().commonParams())
                .body("uid", uid).body("token", token)
                .execute(TokenModel.class, listener);
    }

    public static class TokenModel extends ResultModel {

        public String uid;
        public String token;

        @Override
        public void parse(JSONObject result) {
            uid = result.optString("uid");
            token = result.optString("token");
        }

        @Override
        public String toString() {
            // Only uid is printed; the token is kept out of the string form.
            return "TokenModel{uid=" + uid + '}';
        }
    }
}

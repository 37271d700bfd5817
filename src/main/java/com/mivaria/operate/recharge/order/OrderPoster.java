/*
 * Posts an order to the pay-order endpoint with the common params, the order's own params, the
 * user's token and any extra params, in that order. PostModel decides success from the HTTP code
 * and the body code. post passes the body code on, so the caller can tell a normal order from one
 * with nothing left to pay.
 */
package com.mivaria.operate.recharge.order;

import android.app.Activity;

import com.mivaria.operate.account.userinfo.UserInfoEntity;
import com.mivaria.operate.provider.ApiProvider;
import com.mivaria.operate.provider.OperateProvider;
import com.mivaria.operate.support.AlListener;
import com.mivaria.operate.support.AlResult;
import com.mivaria.operate.support.network.Request;
import com.mivaria.operate.support.network.ResponseModel;

import org.json.JSONObject;

import java.util.Map;

/**
 * Posts an order to the backend. Its answer (code 0, or -3088 when nothing is left to pay)
 * reaches the listener as a success with the order's JSON.
 */
public class OrderPoster {

    public static class PostModel implements ResponseModel {

        public JSONObject order;
        public int code;

        @Override
        public boolean isSuccess(int httpCode, JSONObject response) {
            // -1 when the body has no code. It is kept on the model even when the check below
            // fails.
            code = response.optInt("code", -1);
            // All three must hold: HTTP 200, a body code of 0 or -3088, and a result object. For
            // example, code 0 without a result object is a failure.
            return httpCode == 200 && (code == 0 || code == -3088) && response.optJSONObject("result") != null;
        }

        @Override
        public void parse(JSONObject result) {
            // Keeps the result object, which the listener receives as the order JSON.
            order = result;
        }
    }

    public void post(Activity activity, OrderModel order, Map<String, String> extraParams, AlListener<JSONObject> listener) {
        // With no user logged in, the token is sent empty rather than the post being skipped.
        UserInfoEntity user = OperateProvider.getInstance().getUserProvider().getUserInfo();
        Request.post().api(ApiProvider.buildUrl("pay-order"))
                .body(OperateProvider.getInstance().commonParams())
                .body(order.toParams())
                .body("token", user == null ? "" : user.getToken())
                .body(extraParams)
                .execute(PostModel.class, result -> {
                    if (!result.success()) {
                        listener.onFinished(new AlResult<>(result));
                        return;
                    }
                    // The body code, 0 or -3088, becomes the result code, so the listener can tell
                    // the two success cases apart.
                    listener.onFinished(new AlResult<>(result.data().code, true, result.message(), result.data().order));
                });
    }
}

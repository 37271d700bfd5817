package com.mivaria.operate.account.dialog;

import com.mivaria.operate.provider.ApiProvider;
import com.mivaria.operate.provider.OperateProvider;
import com.mivaria.operate.support.AlListener;
import com.mivaria.operate.support.network.Request;

/**
 * The account calls to the backend.
 */
public class LoginModel {

    /**
     * Signs in with a code of the given type (1: the vending app's auth code).
     */
    public void login(String type, String code, String source, AlListener<LoginEntity> listener) {
        Request.post().api(ApiProvider.buildUrl("user-login"))
                .body(OperateProvider.getInstance().commonParams())
                .body("type", type).body("auth_code", code).body("source", source)
                .execute(LoginEntity.class, listener);
    }

    /**
     * Signs in again with a stored login token.
     */
    public void tokenLogin(String token, AlListener<LoginEntity> listener) {
        Request.post().api(ApiProvider.buildUrl("user-tokenLogin"))
                .body(OperateProvider.getInstance().commonParams())
                .body("token", token)
                .execute(LoginEntity.class, listener);
    }
}
